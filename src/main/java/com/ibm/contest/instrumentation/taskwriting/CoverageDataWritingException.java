/*
 * Wraps an IOException from writing coverage tasks; getCause returns it as an IOException, since
 * the only constructor takes one.
 */
package com.ibm.contest.instrumentation.taskwriting;

import java.io.IOException;

/**
 * Coverage data (tasks) could not be written.
 */
@SuppressWarnings("serial")
public class CoverageDataWritingException extends Exception {
    public CoverageDataWritingException(IOException cause) {
        super(cause);
    }

    @Override
    public IOException getCause() {
        return (IOException) super.getCause();
    }
}
