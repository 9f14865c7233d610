/*
 * Guice builds this factory; create supplies Agent's @Assisted name, and the other arguments are
 * injected.
 */
package com.ca.asm.smartpop.agent;

interface AgentFactory {

    Agent create(String name);
}
