package com.ca.asm.smartpop.utils;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Watches dir until the file appears in it: true as soon as it exists, false if it has not
     * appeared within the given seconds. fileName may be a bare name or a path in dir.
     */
    public static boolean fileExists(Path dir, String fileName, long seconds)
            throws IOException, InterruptedException {
        Path file = dir.resolve(Paths.get(fileName).getFileName());
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
            dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
            while (!Files.exists(file)) {
                WatchKey key = watcher.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (key == null) {
                    return Files.exists(file);
                }
                key.pollEvents();
                key.reset();
            }
            return true;
        }
    }
}
