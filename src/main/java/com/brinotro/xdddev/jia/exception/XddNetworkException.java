package com.brinotro.xdddev.jia.exception;

/**
 * The server could not be reached or the connection broke, so there is no answer to act on.
 * Codes are in the network range 10000-19999 (10002 no connection, 10006 timed out), except where
 * a caller reports a network-level refusal such as 401.
 */
public class XddNetworkException extends XddException {

    private static final long serialVersionUID = 1L;

    public XddNetworkException(int code, Throwable cause) {
        super(code, cause);
    }
}
