/*
 * Supplies agent settings as string key-value pairs to MapToNamedModule, either the built-in
 * defaults alone or the defaults overlaid with values from the caller.
 */
package com.ca.asm.smartpop.agent;

import com.ca.asm.smartpop.utils.MapToNamedModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class PropertyModule extends MapToNamedModule {

    static final Map<String, String> DEFAULTS;
    static {
        final Map<String, String> m = new HashMap<>();
        m.put("exitOnTimeout", "true");
        m.put("asyncMode", "true");
        m.put("redisUrl", "redis://cache.example:6379/2");
        m.put("jobDefaultTimeout", "3600");
        m.put("jobGraceTimeout", "10");
        m.put("jobFinishTimeout", "300");
        m.put("jobEventsTtl", "3600");
        m.put("concurrentJobs", "10");
        DEFAULTS = Collections.unmodifiableMap(m);
    }

    public PropertyModule() {
        super(DEFAULTS);
    }

    PropertyModule(Map<String, String> props){
        super(merge(props));
    }

    /**
     * Copies the defaults first and then applies props, so a caller key replaces the default of
     * the same name and new keys are added. For example, {concurrentJobs=4} keeps every default
     * except concurrentJobs. The merged map is read-only.
     */
    private static Map<String, String> merge(Map<String, String> props){
        final Map<String, String> m = new HashMap<>(DEFAULTS);
        m.putAll(props);
        return Collections.unmodifiableMap(m);
    }

}
