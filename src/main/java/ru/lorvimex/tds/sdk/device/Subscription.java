package ru.lorvimex.tds.sdk.device;

/**
 * matchMode defaults to ALL when the three-argument constructor is used; label stays null until
 * set.
 */
public final class Subscription {

    public final String requestId;
    public final String[] objectTypes;
    public final Action callback;
    public MatchMode matchMode = MatchMode.ALL;
    public String label;

    public Subscription(
            final String requestId, final String[] objectTypes, final Action callback) {
        this.requestId = requestId;
        // The array is stored as given, so later changes to the caller's array are visible here.
        this.objectTypes = objectTypes;
        this.callback = callback;
    }

    public Subscription(
            final String requestId,
            final String[] objectTypes,
            final MatchMode matchMode, final Action callback) {
        this.requestId = requestId;
        this.objectTypes = objectTypes;
        this.matchMode = matchMode;
        this.callback = callback;
    }

    public enum MatchMode {
        ALL, ANY
    }

    public interface Action {
        void call(Subscription subscription);
    }
}
