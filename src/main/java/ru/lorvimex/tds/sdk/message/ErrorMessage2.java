package ru.lorvimex.tds.sdk.message;

/**
 * The protocol's error message (messageType Erro), sent by the SDK or answered by the ACS.
 */
public class ErrorMessage2 {
    public String threeDSServerTransID;
    public String acsTransID;
    public String sdkTransID;
    public String messageType;
    public String messageVersion;
    public String errorCode;
    public String errorComponent;
    public String errorDescription;
    public String errorDetail;
    public String errorMessageType;
}
