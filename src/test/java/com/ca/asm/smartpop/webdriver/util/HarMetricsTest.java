/*
 * Checks that HarMetrics sums request count and response sizes over all entries, while each timing
 * phase is measured as the union of its intervals on a shared timeline, so overlap between
 * parallel requests counts once.
 */
package com.ca.asm.smartpop.webdriver.util;

import static org.junit.Assert.assertEquals;

import com.browserup.harreader.model.Har;
import com.browserup.harreader.model.HarEntry;
import com.browserup.harreader.model.HarLog;
import com.browserup.harreader.model.HarResponse;
import com.browserup.harreader.model.HarTiming;
import com.ca.asm.smartpop.job.Metrics;

import java.util.Date;

import org.junit.Test;

public class HarMetricsTest {

    /**
     * Every entry gets 100 header and 1000 body bytes, giving 3300 for three entries; durations
     * are milliseconds laid end to end from the start time.
     */
    private static HarEntry entry(long start, int blocked, int dns, int connect, int send, int wait, int receive) {
        HarTiming t = new HarTiming();
        t.setBlocked(blocked);
        t.setDns(dns);
        t.setConnect(connect);
        t.setSend(send);
        t.setWait(wait);
        t.setReceive(receive);
        HarResponse r = new HarResponse();
        r.setHeadersSize(100L);
        r.setBodySize(1000L);
        HarEntry e = new HarEntry();
        e.setStartedDateTime(new Date(start));
        e.setTimings(t);
        e.setResponse(r);
        return e;
    }

    @Test
    public void overlappingPhasesCountOnce() {
        Har har = new Har();
        har.setLog(new HarLog());
        // phases of the first: resolve 0-15, connect 15-40, wait 40-70, receive 70-80
        har.getLog().getEntries().add(entry(1000, 10, 5, 20, 5, 30, 10));
        // of the second: resolve 20-35, connect 35-60, wait 60-90, receive 90-100
        har.getLog().getEntries().add(entry(1020, 10, 5, 20, 5, 30, 10));
        // unknown (-1) phases count as none: resolve 200-210, wait 210-220
        har.getLog().getEntries().add(entry(1200, -1, 10, -1, -1, 10, -1));

        Metrics m = HarMetrics.get(har);
        assertEquals(3L, (long) m.get(Metrics.REQUEST_COUNT));
        assertEquals(3300L, (long) m.get(Metrics.DOWNLOAD_SIZE));
        // Resolve spans 0-15 and 20-35, which don't overlap, so 15+15, plus the third entry's 10.
        assertEquals(15 + 15 + 10, (long) m.get(Metrics.RESOLVE_TIME));
        // 15-40 and 35-60 merge into 15-60, 45 ms.
        assertEquals(45L, (long) m.get(Metrics.CONNECT_TIME));
        // Waits 40-70 and 60-90 merge into 40-90, 50 ms, plus 10.
        assertEquals(50 + 10, (long) m.get(Metrics.PROCESSING_TIME));
        // Download spans wait through receive: 40-80 and 60-100 merge into 60 ms, plus 10.
        assertEquals(60 + 10, (long) m.get(Metrics.DOWNLOAD_TIME));
        // Total is resolve plus connect plus download; processing lies inside download and isn't
        // added again.
        assertEquals(40 + 45 + 70, m.getTotalTime());
    }
}
