/*
 * Launcher that a concrete agent's main calls with its job executor and settings. It sets the root
 * logger's level and adds one console or rotating-file handler, then builds the injectors from the
 * properties and creates the Agent named by the first argument. It registers a shutdown hook that
 * stops the agent, then calls start on the calling thread, which blocks until the loop ends.
 * setLogFormatter only takes effect if it is called before main. loadProperties turns a properties
 * file into the map main expects.
 */
package com.ca.asm.smartpop.agent;

import com.ca.asm.smartpop.job.Job;
import com.ca.asm.smartpop.job.Status;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

public abstract class DefaultMain {

    private static Formatter formatter = new SimpleFormatter();
    
    public static void main(String[] args, BiConsumer<Job, Consumer<Status>> executor) {
        main(args, executor, Collections.emptyMap());
    }
    
    public static void main(String[] args, BiConsumer<Job, Consumer<Status>> executor, Map<String,String> properties) {
        
        // Without an agent name the process exits with 1.
        if (args.length < 1) System.exit(1);
        String agentName = args[0];
        
        try {
            Level logLevel = Level.INFO;
            if (properties.containsKey("logLevel")) {
                String s = properties.get("logLevel");
                if (s != null && !"".equals(s.trim())) {
                    try {
                        // An unparseable value is reported on stdout, and the level stays INFO.
                        logLevel = Level.parse(s);
                    } catch (Exception e) {
                        System.out.println("DefaultMain.main():: WARNING - unknown log level '" + s + "', using default " + logLevel);
                    }
                }
            }
            
            // The empty name is the root logger, so the level and handler apply to every logger.
            Logger logger = Logger.getLogger("");
            logger.setLevel(logLevel);
            
            boolean consoleLog;
            if (properties.containsKey("consoleLog")) {
                // parseBoolean yields true only for "true" in any case; anything else logs to a
                // file.
                consoleLog = Boolean.parseBoolean(properties.get("consoleLog"));
            } else {
                consoleLog = false;
            }
            
            Handler logHandler;
            if (consoleLog) {
                logHandler = new ConsoleHandler();
            } else {
                String logDir = "";
                if (properties.containsKey("logDir")) {
                    String s = properties.get("logDir");
                    if (s != null && !"".equals(s.trim())) {
                        // Example: logDir "logs", logFileSuffix "x" and agent "a1" give the
                        // pattern "logs/a1_x.log".
                        logDir = s.endsWith("/") ? s : (s += "/"); 
                    }
                }

                String logFileSuffix = "";
                if (properties.containsKey("logFileSuffix")) {
                    String s = properties.get("logFileSuffix");
                    if (s != null && !"".equals(s.trim())) {
                        logFileSuffix = "_" + s;
                    }
                }

                String pattern = logDir + agentName + logFileSuffix + ".log";
                // Rotates over 10 files of up to 100 MiB each, appending to existing files. With
                // more than one file and no %g in the pattern, FileHandler adds the generation
                // number after a dot.
                logHandler = new FileHandler(pattern, 100 * 1024 * 1024, 10, true);                
            }
            logHandler.setFormatter(formatter);
            logger.addHandler(logHandler);
        } catch (IOException | SecurityException ex) {
            Logger.getLogger(DefaultMain.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
        }
         
        // PropertyModule supplies the named settings, including redisUrl, which is read here to
        // build the child injector.
        Injector injector = Guice.createInjector(new PropertyModule(properties));
        Injector agentInjector = injector.createChildInjector(
                new AgentModule(injector.getInstance(Key.get(String.class, Names.named("redisUrl"))))
        );

        Agent agent = agentInjector.getInstance(AgentFactory.class).create(agentName);
        
        // Runs on JVM shutdown, such as SIGTERM, and requests a graceful stop.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Logger.getLogger(DefaultMain.class.getName()).log(Level.INFO, "Caught SIGTERM, shutting down.");
            agent.stop();
        }));
        
        agent.start(executor);
    }
    
    public static Map<String, String> loadProperties(Path file) {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file, StandardOpenOption.READ);) {
            properties.load(in);
        } catch (IOException ex) {
            Logger.getLogger(DefaultMain.class.getName()).log(Level.SEVERE, "Cannot load properties.", ex);
        }
        return properties.stringPropertyNames().stream()
                .collect(Collectors.toMap(Function.identity(), properties::getProperty));
    }
    
    public static void setLogFormatter(Formatter newFormatter) {
        formatter = newFormatter;
    }
}
