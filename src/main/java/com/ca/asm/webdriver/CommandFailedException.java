/*
 * Wraps a failure raised while one script command runs into a check failure, with a message naming
 * the step and, when it is known, the stage.
 */
package com.ca.asm.webdriver;

import com.ca.asm.smartpop.job.CheckFailedException;

public class CommandFailedException extends CheckFailedException {
    private static final int COMMAND_ERROR = 100;

    /**
     * A failed check, such as an assertion (5001) or a command that is not implemented (5099),
     * keeps its own code; any other failure gets 5100 plus the command's ordinal.
     */
    public CommandFailedException(Command command, String target, String value, Throwable ex, int step, String stage) {
        super(ex instanceof CheckFailedException ? ((CheckFailedException) ex).getCode()
                : Script.WEBDRIVER_ERROR + COMMAND_ERROR + command.ordinal(),
            getMessage(command, target, value, ex, step, stage),
            ex);
    }

    /**
     * For step 3, stage "login", target "id=x", an empty value and an exception with no message,
     * the result is "Script failed at stage login, step 3: " followed by the command and "(id=x)".
     * An exception message, when present, replaces the command text. The exception must not be
     * null.
     */
    private static String getMessage(Command command, String target, String value, Throwable ex, int step, String stage) {
        String param;
        if (value == null || value.isEmpty()) {
            param = String.format("(%s)", target);
        } else {
            param = String.format("(%s, %s)", target, value);
        }
        String stepName;
        if (stage == null) {
            stepName = String.format("step %d", step);
        } else {
            stepName = String.format("stage %s, step %d", stage, step);
        }
        if (ex.getMessage() == null || ex.getMessage().isEmpty()) {
            return String.format("Script failed at %s: %s%s", stepName, command, param);
        } else {
            return String.format("Script failed at %s: %s", stepName, ex.getMessage());
        }
    }
}
