package ru.lorvimex.tds.sdk.log;

/**
 * Receives every log line of the SDK; set one with Logger.setLoggerFacade.
 */
public interface LoggerFacade {

    void log(LogLevel level, String msg, Throwable t);
}
