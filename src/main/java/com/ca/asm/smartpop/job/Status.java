package com.ca.asm.smartpop.job;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * A job's state. The lowercase name is its text in the job hash, in events and in JSON.
 */
public enum Status {
    STARTED,
    FINISHED,
    FAILED;

    @JsonValue
    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
