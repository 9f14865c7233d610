/*
 * Checked exception from header generators; AuthFiltersSource then continues without the header.
 */
package com.ca.asm.smartpop.webdriver.agent;

public class AuthorizationException extends Exception
{
    public AuthorizationException(String str)
    {
        super(str);
    }
}
