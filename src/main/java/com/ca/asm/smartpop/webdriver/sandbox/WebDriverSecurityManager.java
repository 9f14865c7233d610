/*
 * Security manager whose checks apply per thread: a thread opts in with enable(), and a thread
 * that never called it passes every check. For an enabled thread, a permission is first tested
 * against a static read-only collection holding AllPermission. Failures from the inherited check
 * are added to a per-thread log, readable through getLog(), before being rethrown. New threads
 * with no explicit group are placed in the topmost thread group, which is found once and cached.
 */
package com.ca.asm.smartpop.webdriver.sandbox;

import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class WebDriverSecurityManager extends SecurityManager {

    private static final PermissionCollection ALLOWED = new Permissions();
    private static final ThreadLocal<Boolean> ENABLED = new ThreadLocal<>();
    /**
     * Each thread gets its own fresh list on first access, so logged failures never mix between
     * threads.
     */
    private static final ThreadLocal<List<SecurityException>> LOG = new ThreadLocal<List<SecurityException>>() {
        @Override
        protected List<SecurityException> initialValue() {
            return new LinkedList<>();
        }
    };

    private static ThreadGroup root;

    static {
        ALLOWED.add(new AllPermission());
        ALLOWED.setReadOnly();
    }

    @Override
    public ThreadGroup getThreadGroup() {
        // The root group is computed on the first call and then reused for all later calls,
        // whichever thread asks.
        if (root != null) {
            return root;
        }
        ThreadGroup group = super.getThreadGroup();
        while (group.getParent() != null) {
            group = group.getParent();
        }
        root = group;
        return group;
    }

    public static void enable() {
        ENABLED.set(true);
    }

    public static List<SecurityException> getLog() {
        return Collections.unmodifiableList(LOG.get());
    }

    private static void cleanup() {
        ENABLED.remove();
        LOG.remove();
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        // A thread that never called enable() reads null here and is let through; remove() drops
        // the null entry that get() has just stored.
        if (ENABLED.get() == null) {
            ENABLED.remove();
            return;
        }
        if (ALLOWED.implies(perm)) {
            return;
        }
        try {
            if (context != null) {
                super.checkPermission(perm, context);
            } else {
                super.checkPermission(perm);
            }
        } catch (SecurityException ex) {
            LOG.get().add(ex);
            throw ex;
        }
    }

    @Override
    public void checkPermission(Permission perm) {
        checkPermission(perm, null);
    }
}
