package com.brinotro.xdddev.jia.exception;

/**
 * Thrown where a cancelled task stops; TaskUtil reports it as code 50000 with no exception.
 */
public class XddProtocolAbortedException extends XddException {

    private static final long serialVersionUID = 1L;

    public XddProtocolAbortedException() {
        super(50000, "Aborted");
    }
}
