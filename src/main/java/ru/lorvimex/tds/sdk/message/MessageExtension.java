/*
 * One message extension; data holds whatever JSON value Jackson reads for it.
 */
package ru.lorvimex.tds.sdk.message;

public class MessageExtension {
    public String id;
    public String name;
    public Boolean criticalityIndicator;
    public Object data;
}
