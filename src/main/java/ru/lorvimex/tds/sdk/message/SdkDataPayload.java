package ru.lorvimex.tds.sdk.message;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Device data for the directory server: the collected values (DD), the codes of the parameters
 * that could not be collected (DPNA) and the ids of the security warnings (SW).
 */
public class SdkDataPayload {
    @JsonProperty("DV")
    public final String version = "1.0";
    @JsonProperty("DD")
    public final Map<String, String> values;
    @JsonProperty("DPNA")
    public final Map<String, String> notAvailable;
    @JsonProperty("SW")
    public final List<String> warnings;

    public SdkDataPayload(Map<String, String> values, Map<String, String> notAvailable, List<String> warnings) {
        this.values = values;
        this.notAvailable = notAvailable;
        this.warnings = warnings;
    }
}
