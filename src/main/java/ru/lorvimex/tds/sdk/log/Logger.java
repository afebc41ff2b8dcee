package ru.lorvimex.tds.sdk.log;

/**
 * Logging utils class
 */
public final class Logger {
    /**
     * Defaults to a no-op so logging stays silent until a facade is set. Volatile makes a newly
     * set facade visible to all threads.
     */
    public static volatile LoggerFacade facade = new LoggerFacade() {
        @Override
        public void log(LogLevel level, String msg, Throwable t) {
        }
    };

    public static LoggerFacade getLoggerFacade() {
        return facade;
    }

    public static void setLoggerFacade(LoggerFacade facade) {
        Logger.facade = facade;
    }

    public static void log(LogLevel level, Throwable t) {
        log(level, null, t);
    }

    public static void log(LogLevel level, String msg) {
        log(level, msg, null);
    }

    public static void log(LogLevel level, String msg, Throwable t) {
        // A null facade turns logging off. The field is read once, so a facade set to null
        // meanwhile is not called.
        LoggerFacade current = facade;
        if (current != null) {
            current.log(level, msg, t);
        }
    }
}
