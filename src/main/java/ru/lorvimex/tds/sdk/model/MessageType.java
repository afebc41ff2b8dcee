/*
 * Protocol messageType strings. exchange compares against ERRO's "Erro" to spot an ACS error.
 */
package ru.lorvimex.tds.sdk.model;

public enum MessageType {

    CREQ("CReq"),
    CRES("CRes"),
    ERRO("Erro");

    public final String strValue;

    MessageType(String strValue) {
        this.strValue = strValue;
    }
}
