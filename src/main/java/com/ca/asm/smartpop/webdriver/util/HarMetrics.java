/*
 * Derives page metrics from a HAR capture: the request count, the total response bytes, and the
 * time spent in the resolve, connect, processing and download phases. Each entry's phases are
 * placed on a shared timeline as intervals. Overlapping or touching intervals are merged, so
 * requests running in parallel count their common time only once. A missing log or entry list
 * yields empty Metrics, and entries without a start time or timings still add to the download
 * size.
 */
package com.ca.asm.smartpop.webdriver.util;

import com.browserup.harreader.model.Har;
import com.browserup.harreader.model.HarEntry;
import com.browserup.harreader.model.HarLog;
import com.browserup.harreader.model.HarResponse;
import com.browserup.harreader.model.HarTiming;
import com.ca.asm.smartpop.job.Metrics;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public class HarMetrics {
    public static Metrics get(Har har) {
        Metrics m = new Metrics();
        HarLog log = har.getLog();
        if (log == null) {
            return m;
        }
        List<HarEntry> entries = log.getEntries();
        if (entries == null) {
            return m;
        }
        // The request count includes null entries and entries that are skipped further down.
        m.put(Metrics.REQUEST_COUNT, (long) entries.size());
        long dsize = 0;
        Intervals rtime = new Intervals();
        Intervals ctime = new Intervals();
        Intervals ptime = new Intervals();
        Intervals dtime = new Intervals();
        for (HarEntry e: entries) {
            if (e == null) {
                continue;
            }
            HarResponse r = e.getResponse();
            if (r != null) {
                // HAR uses -1 for an unknown size, so negative sizes count as zero.
                dsize += Math.max(r.getHeadersSize(), 0L) + Math.max(r.getBodySize(), 0L);
            }
            Date startTime = e.getStartedDateTime();
            if (startTime == null) {
                continue;
            }
            Instant start = startTime.toInstant();
            HarTiming t = e.getTimings();
            if (t == null) {
                continue;
            }
            long blocked = t.getBlocked() != -1L ? t.getBlocked() : 0L;
            long dns = t.getDns() != -1L ? t.getDns() : 0L;
            long connect = t.getConnect() != -1 ? t.getConnect() : 0L;
            long send = t.getSend() != -1 ? t.getSend() : 0L;
            long wait = t.getWait() != -1 ? t.getWait() : 0L;
            long receive = t.getReceive() != -1 ? t.getReceive() : 0L;
            // The phases are laid end to end. For start 0, blocked 5, dns 10, connect 20, send 5,
            // wait 100 and receive 50, the intervals are: resolve 0 to 15, connect 15 to 40,
            // processing 40 to 140, and download 40 to 190, because download also spans the wait.
            Instant rtimeEnd = start.plusMillis(blocked + dns);
            Instant ctimeEnd = rtimeEnd.plusMillis(connect + send);
            Instant ptimeEnd = ctimeEnd.plusMillis(wait);
            Instant dtimeEnd = ctimeEnd.plusMillis(wait + receive);
            rtime.add(start, rtimeEnd);
            ctime.add(rtimeEnd, ctimeEnd);
            ptime.add(ctimeEnd, ptimeEnd);
            dtime.add(ctimeEnd, dtimeEnd);
        }
        m.put(Metrics.DOWNLOAD_SIZE, dsize);
        m.put(Metrics.RESOLVE_TIME, rtime.getDuration().toMillis());
        m.put(Metrics.CONNECT_TIME, ctime.getDuration().toMillis());
        m.put(Metrics.PROCESSING_TIME, ptime.getDuration().toMillis());
        m.put(Metrics.DOWNLOAD_TIME, dtime.getDuration().toMillis());
        return m;
    }

    // Union of time intervals, kept as sorted bounds; overlapping intervals are merged.
    private static class Intervals {
        private final TreeSet<Bound> timeline = new TreeSet<>();

        /**
         * Empty or reversed intervals are ignored. A start bound is stored only when no interval
         * already covers the start, and an end bound only when no interval already covers the end.
         * All bounds strictly between the two are then removed. For example, with 0 to 10 stored,
         * adding 5 to 20 keeps the lower bound at 0, adds the upper bound at 20 and removes the
         * upper bound at 10, which leaves 0 to 20.
         */
        public void add(Instant start, Instant end) {
            if (start.isAfter(end) || start.equals(end)) {
                return;
            }
            Bound startBound = new Bound(start, true);
            Bound endBound = new Bound(end, false);
            Bound lower = timeline.lower(startBound);
            Bound higher = timeline.higher(endBound);
            if (lower == null || lower.isUpper()) {
                timeline.add(startBound);
            }
            if (higher == null || higher.isLower()) {
                timeline.add(endBound);
            }
            timeline.subSet(startBound, false, endBound, false).clear();
        }

        /**
         * The stored bounds alternate between lower and upper, so each upper bound closes the most
         * recent lower bound, and the sum of these pairs is the total covered time.
         */
        public Duration getDuration() {
            Duration d = Duration.ZERO;
            Bound lower = null;
            for (Bound b: timeline) {
                if (b.isLower()) {
                    lower = b;
                } else {
                    d = d.plus(Duration.between(lower.getInstant(), b.getInstant()));
                }
            }
            return d;
        }
    }

    private static class Bound implements Comparable<Bound> {
        private final Instant instant;
        private final boolean isLower;

        public Bound(Instant instant, boolean isLower) {
            this.instant = instant;
            this.isLower = isLower;
        }

        public Instant getInstant() {
            return instant;
        }

        public boolean isLower() {
            return isLower;
        }

        public boolean isUpper() {
            return !isLower;
        }

        /**
         * At the same instant a lower bound sorts before an upper bound, so an interval that
         * starts where another ends falls inside it and the two merge. For example, 0 to 10 plus
         * 10 to 20 gives 0 to 20.
         */
        @Override
        public int compareTo(Bound t) {
            int cmp = instant.compareTo(t.getInstant());
            if (cmp != 0) {
                return cmp;
            }
            if (isLower() == t.isLower()) {
                return 0;
            }
            return isLower ? -1 : 1;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Bound other = (Bound) obj;
            if (!Objects.equals(this.instant, other.instant)) {
                return false;
            }
            return this.isLower == other.isLower;
        }
    }
}
