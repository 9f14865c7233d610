/*
 * Supplies Authorization values: authenticate before sending, where null means none, and generate
 * from a 401's WWW-Authenticate challenge for the replay.
 */
package com.ca.asm.smartpop.webdriver.agent;

import java.net.URI;

public interface AuthorizationHeaderGenerator
{
    public String generate(String id, String method, URI uri, String auth)
            throws AuthorizationException;

    public String authenticate(String id, String method, URI uri)
            throws AuthorizationException;
}
