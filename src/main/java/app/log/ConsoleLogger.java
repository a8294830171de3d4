/*
 * Logger that writes warnings and errors to standard error. Warnings are suppressed in quiet mode,
 * while errors always print. Every class is given this same instance.
 */
package app.log;

import app.logging.Logger;

/**
 * Quick and dirty Logger implementation which just writes information to
 * standard error.
 * 
 * 
 */
public class ConsoleLogger extends Logger {

    @Override
    public void setQuiet(final boolean QUIET) {

        this.quiet = QUIET;
    }

    private boolean quiet = false;

    @Override
    public void warn(final Object message) {

        if (!this.quiet) {
            System.err.print("Warning:  ");
            System.err.println(message);
        }
    }

    @Override
    public void warn(final Object message, final Throwable throwable) {

        if (!this.quiet) {
            System.err.print("Warning:  ");
            System.err.println(message);

            // Needs a non-null throwable; its stack trace also goes to standard error.
            throwable.printStackTrace();
        }
    }

    @Override
    public void error(final Object message, final Throwable throwable) {

        System.err.print("Error: ");
        System.err.println(message);

        throwable.printStackTrace();
    }

    @Override
    protected Logger createLogger(
        @SuppressWarnings("rawtypes") 
        final Class clazz) {

        // One shared logger serves every class, so setQuiet affects all callers.
        return this;
    }
}
