package com.ca.asm.webdriver.context;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The variables a script stores, put in place of ${name} in later steps.
 */
public class ScriptStorage {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)}");

    private final Map<String, String> variables = new HashMap<>();

    public void storeVariable(String name, String value) {
        variables.put(name, value);
    }

    /**
     * Each ${name} of a stored variable becomes its value; any other ${...}, such as
     * ${KEY_ENTER}, stays as it is. Null stays null.
     */
    public String replaceVariables(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = variables.containsKey(m.group(1)) ? variables.get(m.group(1)) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
        }
        return m.appendTail(sb).toString();
    }
}
