package com.ca.asm.smartpop.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ports FROM to TO, both included, handed out in turn and starting over after the last.
 */
public class PortRange {

    private final int from;
    private final int size;
    private final AtomicInteger next = new AtomicInteger();

    private PortRange(int from, int to) {
        this.from = from;
        this.size = to - from + 1;
    }

    /**
     * Reads "FROM-TO", e.g. "9100-9199".
     */
    public static PortRange create(String range) {
        String[] bounds = range.trim().split("-", 2);
        return new PortRange(Integer.parseInt(bounds[0].trim()), Integer.parseInt(bounds[1].trim()));
    }

    public int takePort() {
        return from + next.getAndUpdate(i -> (i + 1) % size);
    }
}
