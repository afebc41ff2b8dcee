/*
 * Severity of a log line handed to the LoggerFacade, from DEBUG up to ERROR.
 */
package ru.lorvimex.tds.sdk.log;

public enum LogLevel {
    DEBUG, INFO, WARNING, ERROR
}
