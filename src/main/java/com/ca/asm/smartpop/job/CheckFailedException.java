/*
 * Thrown when a check fails, carrying a numeric code and a flag telling whether the failure is
 * final. Constructors without the flag delegate to their counterparts with isFinal set to true.
 */
package com.ca.asm.smartpop.job;

/**
 * Signals that evaluating step has fail result
 */
public class CheckFailedException extends RuntimeException {

    /**
     * Failure code supplied by the thrower; this class attaches no meaning to it beyond returning
     * it from getCode.
     */
    private final int code;
    private final boolean isFinal;

    public CheckFailedException(int code, String message, boolean isFinal) {
        super(message);
        this.code = code;
        this.isFinal = isFinal;
    }

    public CheckFailedException(int code, Throwable cause, boolean isFinal) {
        super(cause);
        this.code = code;
        this.isFinal = isFinal;
    }

    public CheckFailedException(int code, String message, Throwable cause, boolean isFinal) {
        super(message, cause);
        this.code = code;
        this.isFinal = isFinal;
    }

    public CheckFailedException(int code, String message) {
        this(code, message, true);
    }

    public CheckFailedException(int code, Throwable cause) {
        this(code, cause, true);
    }

    public CheckFailedException(int code, String message, Throwable cause) {
        this(code, message, cause,true);
    }

    public int getCode() {
        return code;
    }

    public boolean isFinal() {return this.isFinal;}
}
