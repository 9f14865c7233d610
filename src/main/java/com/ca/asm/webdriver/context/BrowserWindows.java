package com.ca.asm.webdriver.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Aliases for the windows a script opens: the first window seen is "win_ser_local", later ones
 * "win_ser_1", "win_ser_2" and so on, in the order they are first seen.
 */
public class BrowserWindows {

    private static final String ALIAS_PREFIX = "win_ser_";

    private final Map<String, String> handlesByAlias = new HashMap<>();
    private final Map<String, String> aliasesByHandle = new HashMap<>();

    /**
     * Gives each handle seen for the first time the next alias.
     */
    public void syncWindows(Set<String> handles) {
        for (String handle : handles) {
            if (!aliasesByHandle.containsKey(handle)) {
                int count = aliasesByHandle.size();
                String alias = ALIAS_PREFIX + (count == 0 ? "local" : Integer.toString(count));
                aliasesByHandle.put(handle, alias);
                handlesByAlias.put(alias, handle);
            }
        }
    }

    /**
     * Null for an alias no window has.
     */
    public String getWindowHandleByAlias(String alias) {
        return handlesByAlias.get(alias);
    }
}
