/*
 * Maps short metric keys to Long values. The total time is never read from the map; it is always
 * computed from the resolve, connect and download times.
 */
package com.ca.asm.smartpop.job;

import java.util.HashMap;

public class Metrics extends HashMap<String, Long>{

    private static final long serialVersionUID = 1320888867293140104L;
    
    public static final String LATENCY_TIME   = "ltime";
    public static final String RESOLVE_TIME   = "rtime";
    public static final String PROCESSING_TIME = "ptime";
    public static final String DOWNLOAD_TIME  = "dtime";
    public static final String CONNECT_TIME   = "ctime";
    public static final String TOTAL_TIME   = "ttime";
    public static final String DOWNLOAD_SIZE  = "dsize";
    public static final String REQUEST_COUNT    = "user";

    
    public long getTotalTime() {
        return this.get(TOTAL_TIME);
    }

        @Override
        public Long get(Object o) {
            if (TOTAL_TIME.equals(o))
            {
                // All three parts must be present. For example, rtime 20, ctime 30 and dtime 150
                // give 200, whatever is stored under ttime.
                return super.get(RESOLVE_TIME) + super.get(CONNECT_TIME) + super.get(DOWNLOAD_TIME);
            }
            else
            {
                return super.get(o);
            }
        }

}
