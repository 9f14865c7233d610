package com.ca.asm.smartpop.job;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The outcome of a check: a code (0 is OK, negative is an internal error, 5000 and up a failed
 * check), its message, the HAR metrics and the output.
 */
public class Result {

    private int code;
    private String message;
    private Metrics metrics;
    private Output output;
    private boolean uselessThreadDetected;

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @JsonProperty("code")
    public int getStatus() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Takes the code and message of the failure.
     */
    public void setFailed(CheckFailedException ex) {
        this.code = ex.getCode();
        this.message = ex.getMessage();
    }

    @JsonIgnore
    public boolean isInternalError() {
        return code < 0;
    }

    @JsonIgnore
    public boolean isUselessThreadDetected() {
        return uselessThreadDetected;
    }

    @JsonProperty("metrics")
    public Metrics getMetrics() {
        return metrics;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    @JsonProperty("output")
    public Output getOutput() {
        return output;
    }

    public void setOutput(Output output) {
        this.output = output;
    }
}
