/*
 * Builds an executable list of command steps from a monitor's posted TestCase XML, substituting
 * placeholders in each step's target and value. First {username} and {password} are replaced with
 * the monitor's account and password, and then every script parameter is replaced by name. The
 * optional "scriptStages" JSON option assigns stage names to 1-based step numbers, and a stage
 * name carries forward until the next one is given. getStage() reads that mapping when a failure
 * is reported.
 */
package com.ca.asm.webdriver;

import com.ca.asm.smartpop.job.Monitor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;

public class Script {

    public static final int WEBDRIVER_ERROR = 5000;

    private final List<Item> items;
    private final Map<Integer, String> stages;

    public Script(Monitor monitor, ObjectMapper mapper) {
        try {
            Map<String, String> parameters = extractScriptParameters(monitor);
            // Command.valueOf throws IllegalArgumentException for a command name that is not in
            // the enum, and this is not caught here.
            items = ((TestCase) JAXBContext.newInstance(TestCase.class)
                    .createUnmarshaller()
                    .unmarshal(monitor.getPostStream()))
                    .getSelenese().stream()
                    .map(replacePlaceholder(monitor.getAccount(), "username"))
                    .map(replacePlaceholder(monitor.getPasswd(), "password"))
                    .map(replaceScriptParameters(parameters))
                    .map(s -> new Item(
                            Command.valueOf(s.getCommand()),
                            s.getTarget(),
                            s.getValue())
                    )
                    .collect(Collectors.toList());
            stages = new HashMap<>();
            String s = monitor.getOption("scriptStages");
            if (s != null) {
                // The JSON keys are 1-based step numbers. For example, {"1":"login","4":"search"}
                // with five steps gives steps 1 to 3 the stage login and steps 4 and 5 the stage
                // search; steps before the first key get null.
                Map<Integer, String> map = mapper.readValue(s, new TypeReference<Map<Integer, String>>() {
                });
                String stage = null;
                for (int i = 0; i < items.size(); i++) {
                    String stepStage = map.get(i + 1);
                    if (stepStage != null && stepStage != stage) {
                        stage = stepStage;
                    }
                    stages.put(i + 1, stage);
                }
            }
        } catch (JAXBException | IOException ex) {
            // XML and JSON failures surface as an unchecked RuntimeException, so a bad script
            // fails at construction.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Starts from fixed monitor fields and then adds the query-string pairs, so a query key such
     * as "host" overrides the base value of the same name.
     */
    private Map<String, String> extractScriptParameters(Monitor monitor) throws IOException {

        String parametersQuery = monitor.getParameters();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("uid", String.valueOf(monitor.getUid()));
        parameters.put("rid", String.valueOf(monitor.getId()));
        parameters.put("host", monitor.getHost());
        parameters.put("port", String.valueOf(monitor.getPort()));
        parameters.put("path", monitor.getPath());
        parameters.put("account", monitor.getAccount());
        parameters.put("passwd", monitor.getPasswd());

        if (parametersQuery == null) {
            return parameters;
        }

        String[] pairs = parametersQuery.split("&");

        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // A pair without '=' becomes a key with an empty value: for "debug", idx is 5, and
            // substring from 6 yields "". Keys and values are URL-decoded, so "a%20b" and "a+b"
            // both become "a b".
            if (idx < 0) idx = pair.length();
            parameters.put(
                    URLDecoder.decode(StringUtils.substring(pair, 0, idx), "UTF-8"),
                    URLDecoder.decode(StringUtils.substring(pair, idx + 1), "UTF-8")
            );
        }
        return parameters;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Steps are numbered from 1. The result is null when no stage option was given or the step
     * comes before the first named stage.
     */
    public String getStage(int i) {
        return stages.get(i);
    }

    /**
     * The returned function changes the step in place. A null option replaces the token with an
     * empty string.
     */
    private static Function<TestCase.Selenese, TestCase.Selenese> replacePlaceholder(String option, String placeholder) {
        final String replacement = option == null ? "" : option;
        final String token = String.format("{%s}", placeholder);
        return s -> {
            if (s.getValue() != null) {
                s.setValue(s.getValue().replace(token, replacement));
            }
            if (s.getTarget() != null) {
                s.setTarget(s.getTarget().replace(token, replacement));
            }
            return s;
        };
    }

    /**
     * HashMap iteration order is unspecified, so whether a parameter value that itself contains a
     * {token} is expanded again depends on that order.
     */
    private static Function<TestCase.Selenese, TestCase.Selenese> replaceScriptParameters(Map<String, String> parameters) {
        return s -> {
            parameters.forEach((key, value) -> {
                replacePlaceholder(value, key).apply(s);
            });
            return s;
        };
    }

    /**
     * An immutable command step produced after all substitutions are done.
     */
    public static class Item {

        private final Command command;
        private final String target;
        private final String value;

        private Item(Command command, String target, String value) {
            this.command = command;
            this.target = target;
            this.value = value;
        }

        public Command getCommand() {
            return command;
        }

        public String getTarget() {
            return target;
        }

        public String getValue() {
            return value;
        }
    }
}
