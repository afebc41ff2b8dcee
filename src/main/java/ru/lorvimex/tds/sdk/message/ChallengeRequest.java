package ru.lorvimex.tds.sdk.message;

/**
 * Challenge request (CReq) sent to the ACS; null fields are left out of the JSON.
 */
public class ChallengeRequest {
    public String threeDSServerTransID;
    public String acsTransID;
    public String sdkTransID;
    public String messageType;
    public String messageVersion;
    public String sdkCounterStoA;
    public CancelReason challengeCancel;
    public String challengeDataEntry;
    public String challengeHTMLDataEntry;
    public String challengeNoEntry;
    public ResendChallengeOption resendChallenge;
    public Boolean oobContinue;
}
