/*
 * Guice bindings for an agent: one JedisPool on the given Redis URL, one ObjectMapper, and
 * AgentFactory. The factory fills Agent's named settings from the parent injector.
 */
package com.ca.asm.smartpop.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import redis.clients.jedis.JedisPool;

class AgentModule extends AbstractModule {

    private final String redisUrl;

    AgentModule(String redisUrl) {
        this.redisUrl = redisUrl;
    }
    
    @Override
    protected void configure() {
        bind(JedisPool.class).toInstance(new JedisPool(redisUrl));
        bind(ObjectMapper.class).toInstance(new ObjectMapper());
        
        install(new FactoryModuleBuilder().build(AgentFactory.class));
    }

}
