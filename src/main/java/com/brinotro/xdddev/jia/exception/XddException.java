package com.brinotro.xdddev.jia.exception;

/**
 * An error with a code the screens switch on: an HTTP status (401, 403, 404...), a code the
 * server sent (e.g. 20024 wrong password), or one of the app's own (30000 unexpected failure,
 * 40000 missing asset, 50000 cancelled, 90001 file not saved, 10000-19999 network). Unchecked, so
 * it can leave code that declares nothing, like AbstractTask.checkCancel.
 */
public class XddException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    /** The server's own explanation, shown to the user in preference to a generic message. */
    private String vellaMessage;

    public XddException(int code) {
        super("code " + code);
        this.code = code;
    }

    public XddException(int code, String message) {
        super(message);
        this.code = code;
    }

    public XddException(int code, Throwable cause) {
        super("code " + code, cause);
        this.code = code;
    }

    public XddException(int code, String message, String vellaMessage) {
        super(message);
        this.code = code;
        this.vellaMessage = vellaMessage;
    }

    public int getCode() {
        return code;
    }

    /**
     * The message the server gave with the error, or null when it gave none.
     */
    public String getVellaMessage() {
        return vellaMessage;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + code + "]: " + getMessage();
    }
}
