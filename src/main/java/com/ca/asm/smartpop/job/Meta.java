/*
 * Immutable timing and size details attached to an Asset: elapsed plus width and height, written
 * to and read from JSON under those three names.
 */
package com.ca.asm.smartpop.job;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Meta {

    private final long elapsed;
    private final int width;
    private final int height;

    /**
     * Jackson can build instances only through this constructor, since the class has neither
     * setters nor a no-arg constructor.
     */
    @JsonCreator
    public Meta(@JsonProperty("elapsed")  long elapsed,
                @JsonProperty("width") int width,
                @JsonProperty("height") int height) {
        this.elapsed = elapsed;
        this.width = width;
        this.height = height;
    }

    @JsonProperty("elapsed")
    public long getElapsed() {
        return elapsed;
    }

    @JsonProperty("width")
    public int getWidth() {
        return width;
    }

    @JsonProperty("height")
    public int getHeight() {
        return height;
    }
}
