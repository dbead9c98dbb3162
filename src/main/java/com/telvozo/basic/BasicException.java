package com.telvozo.basic;

/**
 * Error raised by the data layer and the formats.
 */
public class BasicException extends Exception {

    public BasicException() {
        super();
    }

    public BasicException(String message) {
        super(message);
    }

    public BasicException(Throwable cause) {
        super(cause);
    }

    public BasicException(String message, Throwable cause) {
        super(message, cause);
    }
}
