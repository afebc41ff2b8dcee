/*
 * Stores string parameters in named groups in a two-level map, and every spec method is
 * synchronized on the instance. A group is created on its first add and dropped when its last
 * parameter is removed, so no empty group stays in the map.
 */
package ru.lorvimex.tds.sdk.service;

import com.evbeno.sdk.spec.InvalidInputException;

import java.util.HashMap;
import java.util.Map;

public final class ConfigParameters implements com.evbeno.sdk.spec.ConfigParameters {

    /**
     * Outer key is the group name; each inner map holds parameter names to values.
     */
    public final Map<String, Map<String, String>> groups = new HashMap<>();

    @Override
    public synchronized void addParam(String group, String paramName, String paramValue) throws InvalidInputException {
        validateParam(group, paramName);

        // A null value is rejected, so a null from getParamValue only means the group or name is
        // absent.
        if (null != paramValue) {
            getGroup(group, true).put(paramName, paramValue);
        } else {
            throw new InvalidInputException("Parameter value can not be null");
        }
    }

    @Override
    public synchronized String getParamValue(String group, String paramName) throws InvalidInputException {
        validateParam(group, paramName);
        Map<String, String> paramGroup = getGroup(group, false);
        return paramGroup != null ? paramGroup.get(paramName) : null;
    }

    @Override
    public synchronized String removeParam(String group, String paramName) throws InvalidInputException {
        validateParam(group, paramName);
        Map<String, String> paramGroup = getGroup(group, false);

        if (paramGroup != null) {
            String paramValue = paramGroup.remove(paramName);
            // Removing the only parameter of a group, say "common", also removes the "common" key
            // itself.
            if (paramGroup.size() == 0) {
                groups.remove(group);
            }
            return paramValue;
        }
        return null;
    }

    /**
     * With create false an absent group gives null and leaves the map unchanged.
     */
    public final Map<String, String> getGroup(String group, boolean create) {
        Map<String, String> paramGroup;
        if (groups.containsKey(group)) {
            paramGroup = groups.get(group);
        } else if (create) {
            paramGroup = new HashMap<>();
            groups.put(group, paramGroup);
        } else {
            paramGroup = null;
        }
        return paramGroup;
    }

    /**
     * The group is checked first, so when both are null the group message is thrown.
     */
    public final void validateParam(String group, String paramName) {
        if (group == null) {
            throw new InvalidInputException("Group can not be null");
        }
        if (paramName == null) {
            throw new InvalidInputException("Parameter name can not be null");
        }
    }
}
