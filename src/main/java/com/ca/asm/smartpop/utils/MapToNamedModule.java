package com.ca.asm.smartpop.utils;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.util.Map;

/**
 * Binds each entry of the map as a constant named by its key, so it can be injected with
 * {@code @Named(key)} as a String or converted to a primitive such as int or boolean.
 */
public class MapToNamedModule extends AbstractModule {

    private final Map<String, String> properties;

    public MapToNamedModule(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    protected void configure() {
        Names.bindProperties(binder(), properties);
    }
}
