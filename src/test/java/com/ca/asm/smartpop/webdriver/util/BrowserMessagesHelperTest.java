/*
 * Checks that BrowserMessagesHelper turns a Firefox log file into browser messages. Of the eight
 * lines written, exactly the four timestamped console and JavaScript lines are expected back, in
 * file order, with their levels, text and timestamps.
 */
package com.ca.asm.smartpop.webdriver.util;

import static org.junit.Assert.assertEquals;

import com.ca.asm.smartpop.job.BrowserMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class BrowserMessagesHelperTest {

    @Test
    public void readsTheConsoleAndScriptErrorsOfAFirefoxLogFile() throws Exception {
        Path log = Files.createTempFile("session", ".log");
        // The first line has no leading timestamp, the second is too short, the Marionette line is
        // neither console nor script output, and one line is blank, so none of these may yield a
        // message.
        Files.write(log, List.of(
                "console.log: \"no timestamp on this line\"",
                "short",
                "2026-12-17T10:00:01.123 console.log: \"hello\"",
                "2026-12-17T10:00:02.000 1576240223942 Marionette INFO Listening on port 2828",
                "",
                "2026-12-17T10:00:03.000 JavaScript warning: http://site/a.js, line 1: unreachable code",
                "2026-12-17T10:00:04.000 JavaScript error: http://site/a.js, line 2: x is not defined",
                "2026-12-17T10:00:05.000 console.info: \"info\""));

        List<BrowserMessage> messages = BrowserMessagesHelper.getMessagesFromLogFile(log);
        assertEquals(List.of("INFO", "WARNING", "ERROR", "INFO"),
                messages.stream().map(BrowserMessage::getLevel).collect(Collectors.toList()));
        // Text after the "JavaScript error:" prefix is kept unchanged, leading space included.
        assertEquals(" http://site/a.js, line 2: x is not defined", messages.get(2).getMessage());
        // Timestamps are whole epoch seconds in the system zone, so the .123 fraction of the first
        // line is dropped.
        assertEquals(LocalDateTime.parse("2026-12-17T10:00:01").atZone(ZoneId.systemDefault()).toEpochSecond(),
                (long) messages.get(0).getTimestamp());
    }
}
