package com.qq.navi;

/**
 * Unchecked failure of the framework; raise always throws, so callers declare nothing.
 */
public class Exception extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public Exception(String message) {
        super(message);
    }

    public Exception(Throwable cause) {
        super(cause);
    }

    /**
     * A RuntimeException or Error is rethrown as it is, anything else is wrapped.
     */
    public static void raise(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        // Checked throwables are wrapped with the original as cause, so it stays reachable through
        // getCause.
        throw new Exception(t);
    }

    public static void raise(String message) {
        // Declared void, yet it never returns normally.
        throw new Exception(message);
    }
}
