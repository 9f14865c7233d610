/*
 * Check failure for a script that ran out of time at a step; its code is 5500 plus the command's
 * ordinal, so ordinal 3 gives 5503.
 */
package com.ca.asm.webdriver;

import com.ca.asm.smartpop.job.CheckFailedException;

public class ScriptTimeoutException extends CheckFailedException {
    private static final int TIMEOUT_ERROR = 500;

    public ScriptTimeoutException(Command command, int step, String stage) {
        super(Script.WEBDRIVER_ERROR + TIMEOUT_ERROR + command.ordinal(),
            stage == null
                ? String.format("Script timed out at step %d.", step)
                : String.format("Script timed out at stage %s, step %d.", stage, step),
                false);
    }
}
