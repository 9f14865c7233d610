/*
 * Extends ClassLoader without overriding anything; it only declares two allow lists, both fixed as
 * immutable empty lists.
 */
package com.ca.asm.smartpop.webdriver.sandbox;

import java.util.Collections;
import java.util.List;

public class WebDriverClassLoader extends ClassLoader {

    private static final List<String> ALLOWED_CLASSES = Collections.emptyList();

    private static final List<String> ALLOWED_PACKAGES = Collections.emptyList();
}
