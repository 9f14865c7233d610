/*
 * Thrown by Agent when a queued job id has no Redis hash; mainLoop skips that job.
 */
package com.ca.asm.smartpop.agent;

import java.io.IOException;

@SuppressWarnings({"CustomExceptionWithoutSerialVersionUID", "serial"})
public class EmptyJobReferenceException extends IOException {

    private static final long serialVersionUID = -2007331593093531002L;

}
