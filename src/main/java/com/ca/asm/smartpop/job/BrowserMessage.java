/*
 * Carries one message captured from the browser in one of two shapes. One is an exception with
 * source, line, type and message; the other is a console log entry with level, timestamp and
 * message. Fields of the unused shape stay null and are left out of the JSON.
 */
package com.ca.asm.smartpop.job;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BrowserMessage {

    /**
     * Console log level
     */
    private String level;

    /**
     * Console log - unix timestamp
     */
    private Long timestamp;

    /**
     * Console log message
     */
    private String message;

    /**
     * Exception - line
     */
    private int line;

    /**
     * Exception - source of exception
     */
    private String source;

    /**
     * Exception - type of exception
     */
    private String type;

    public BrowserMessage(String source, int line, String type, String message) {
        this.source = source;
        this.line = line;
        this.type = type;
        this.message = message;
    }

    public BrowserMessage(String level, Long timestamp, String message) {
        this.level = level;
        this.timestamp = timestamp;
        this.message = message;
    }

    @JsonProperty("level")
    public String getLevel() {
        return level;
    }

    @JsonProperty("timestamp")
    public Long getTimestamp() {
        return timestamp;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("line")
    public int getLine() {
        return line;
    }

    @JsonProperty("source")
    public String getSource() {
        return source;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }
}
