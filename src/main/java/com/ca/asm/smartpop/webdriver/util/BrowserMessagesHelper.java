/*
 * Turns browser console output into BrowserMessage objects, either from Selenium's "browser" log
 * type or from a text log file. Each source is read in order, and a failure while reading is
 * logged as a warning; the messages gathered up to that point are still returned. File lines are
 * parsed by transformLineToMessage, which keeps only JavaScript warnings and errors and
 * console.info and console.log lines.
 */
package com.ca.asm.smartpop.webdriver.util;

import com.ca.asm.smartpop.job.BrowserMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.Logs;

public class BrowserMessagesHelper {

    private final static Logger LOGGER = Logger.getLogger(BrowserMessagesHelper.class.toString());

    public static List<BrowserMessage> getMessagesFromLogsCollector(Logs logs) {
        List<BrowserMessage> messages = new ArrayList<>();
        try {
            LogEntries logEntries = logs.get("browser");
            for (LogEntry l : logEntries) {
                // Selenium timestamps are in milliseconds and are truncated to whole seconds, so
                // 1500 becomes 1.
                long epochSeconds = l.getTimestamp() / 1000L;
                messages.add(new BrowserMessage(l.getLevel().getName(), epochSeconds, l.getMessage()));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Problem getting browser logs", ex);
        }
        return messages;
    }

    public static List<BrowserMessage> getMessagesFromLogFile (Path assetPath) {

        List<BrowserMessage> messages = new ArrayList<>();
        try (Stream<String> lines = Files.lines(assetPath)) {
            // forEachOrdered keeps the messages in the same order as the lines in the file.
            lines.forEachOrdered((line) -> {
                if (line.length()>0) {
                    try {
                        BrowserMessage message = transformLineToMessage(line);
                        if (message != null) {
                            messages.add(message);
                        }
                    } catch (RuntimeException ex) {
                        // a line without a timestamp is no message; the next lines still are
                    }
                }
            });

        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, String.format("Error reading asset log file: %s",assetPath), ex);
        }

        return messages;
    }

    private static BrowserMessage transformLineToMessage(String line) {

        // The first 19 characters must be an ISO local date-time such as 2020-01-31T08:15:00. A
        // shorter line or a different format throws a RuntimeException, and the caller skips that
        // line.
        String timeStamp = line.substring(0, 19);
        String message;
        String level;

        // The markers are tested in this order and the first match wins; the message is the text
        // after that marker's first occurrence.
        if (line.contains("JavaScript warning:")) {
            message = StringUtils.substringAfter(line, "JavaScript warning:");
            level = "WARNING";
        } else if (line.contains("JavaScript error:")) {
            message = StringUtils.substringAfter(line, "JavaScript error:");
            level = "ERROR";
        } else if (line.contains("console.info:")) {
            message = StringUtils.substringAfter(line, "console.info:");
            level = "INFO";
        } else if (line.contains("console.log:")) {
            message = StringUtils.substringAfter(line, "console.log:");
            level = "INFO";
        } else {
            // Lines with none of the four markers yield null, and the caller drops them.
            return null;
        }

        LocalDateTime localDateTime = LocalDateTime.parse(timeStamp);
        // The timestamp is read in the host's default zone, so the same file gives different epoch
        // seconds on hosts in different zones.
        Long epochSeconds = localDateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
        return new BrowserMessage(level,epochSeconds,message);
    }

}
