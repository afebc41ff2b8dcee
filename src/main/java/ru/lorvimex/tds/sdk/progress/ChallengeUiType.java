package ru.lorvimex.tds.sdk.progress;

/**
 * The challenge screen kinds, by the acsUiType value of a CRes.
 */
public enum ChallengeUiType {
    TEXT("01"),
    SINGLE_SELECT("02"),
    MULTI_SELECT("03"),
    OOB("04"),
    HTML("05");

    public final String jsonValue;

    ChallengeUiType(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    public static ChallengeUiType fromJsonValue(String jsonValue) throws IllegalArgumentException {
        for (ChallengeUiType type : values()) {
            if (type.jsonValue.equals(jsonValue)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown acsUiType: " + jsonValue);
    }

    /**
     * The UI type is fixed by the first CRes; a later CRes may not change it.
     */
    public boolean isCompatibleWith(ChallengeUiType other) {
        return this == other;
    }
}
