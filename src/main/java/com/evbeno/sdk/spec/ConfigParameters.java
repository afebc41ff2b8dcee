/*
 * SDK configuration as string values keyed by group and parameter name, as in addParam("common",
 * "sdkAppId", ...).
 */
package com.evbeno.sdk.spec;

public interface ConfigParameters {

    void addParam(String group, String paramName, String paramValue) throws InvalidInputException;

    String getParamValue(String group, String paramName) throws InvalidInputException;

    String removeParam(String group, String paramName) throws InvalidInputException;
}
