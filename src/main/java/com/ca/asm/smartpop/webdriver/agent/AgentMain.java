/*
 * Starts the agent in one of two modes, chosen by whether the first argument is "-b". Settings
 * start from default.properties on the classpath, and a custom properties file named on the
 * command line can override them. In CLI mode the arguments give the browser, an optional step
 * flag "-s", the input XML file read fully into memory and an optional properties file, and one
 * WebDriverCli run follows. Otherwise args[0] goes to a WebDriverExecutor, and control passes to
 * DefaultMain.main with the read-only properties.
 */
package com.ca.asm.smartpop.webdriver.agent;

import com.ca.asm.smartpop.agent.DefaultMain;
import com.ca.asm.smartpop.logging.LogFormatter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Main entrypoint for the agent application.
 *
 */
public class AgentMain extends DefaultMain
{
    private static final String USAGE = "Usage: java -jar "
            + "webdriver-agent.jar -b (chrome|firefox|ie) [-s] input.xml"
            + " [custom.properties]";

    public static void main(String[] args)
    {
        //Load default properties
        Properties defaults = new Properties();
        try
        {
            // A missing or unreadable resource ends the process with exit code 1 and a logged
            // error.
            defaults.load(AgentMain.class.getClassLoader()
                    .getResourceAsStream("default.properties"));
        }
        catch (IOException ex)
        {
            Logger.getLogger(AgentMain.class.getName())
                    .log(Level.SEVERE, "Could not load default propeties.", ex);
            System.exit(1);
        }
        // Copies the defaults into a mutable map so that putAll from a custom file overrides keys
        // with the same name.
        Map<String, String> properties
                = defaults.stringPropertyNames().stream()
                .collect(Collectors.toMap(Function.identity(),
                        defaults::getProperty));

        //No arguments
        if(args.length < 1)
        {
            System.out.println(USAGE);
            System.exit(0);
        }

        //CLI mode?
        boolean cliMode = false;
        if(args.length >= 1)
            cliMode = "-b".equals(args[0]);

        //Load custom properties in server mode
        if(!cliMode && args.length > 1)
            properties.putAll(loadProperties(Paths.get(args[1])));

        //If we are in CLI mode, get the input XML and optionally custom
        //properties.
        byte[] input = null;
        boolean doStep = false;
        // CLI mode needs at least "-b", a browser and an input file, so fewer than three arguments
        // only print the usage.
        if(cliMode && args.length < 3)
        {
            System.out.println(USAGE);
            System.exit(0);
        }
        else if(cliMode)
        {
            // Index of the input file. For "-b chrome -s in.xml custom.properties", "-s" moves i
            // to 3, the input is args[3], and since the length 5 is at least i+2 the custom file
            // is args[4].
            int i = 2;
            if("-s".equals(args[2]))
            {
                if(args.length < 4)
                {
                    System.out.println(USAGE);
                    System.exit(0);
                }

                doStep = true;
                i++;
            }

            try
            {
                // Any read failure prints the exception to stderr and exits with code 1.
                input = Files.readAllBytes(Paths.get(args[i]));
            }
            catch (IOException ex)
            {
                System.err.println(ex);
                System.exit(1);
            }

            //Check for custom properties file
            if(args.length >= i+2)
                properties.putAll(loadProperties(Paths.get(args[i+1])));

            // "ie" is rewritten in place, so WebDriverCli receives "internet explorer" as the
            // browser name.
            if("ie".equals(args[1]))
                args[1] = "internet explorer";
        }

        //Make properties read-only
        properties = Collections.unmodifiableMap(properties);

        //Set log format
        setLogFormatter(new LogFormatter());

        //Run the CLI once, or hand over to the server main.
        if(cliMode)
            new WebDriverCli(properties, args[1], input, doStep).run();
        else
            DefaultMain.main(args, new WebDriverExecutor(properties, args[0]),
                    properties);
    }
}
