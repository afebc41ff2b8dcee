/*
 * Holds one subscription: a code, a permission list, a match mode, a callback that takes a
 * Subscription, and a mutable value slot.
 */
package ru.lorvimex.tds.sdk.device;

/**
 * matchMode defaults to ALL when the three-argument constructor is used; value stays null until
 * set.
 */
public final class Subscription {

    public final String code;
    /**
     * The array is kept as passed, so later changes the caller makes to it show through here.
     */
    public final String[] permissions;
    public final Action callback;
    public MatchMode matchMode = MatchMode.ALL;
    public String value;

    public Subscription(
            final String code, final String[] permissions, final Action callback) {
        this.code = code;
        this.permissions = permissions;
        this.callback = callback;
    }

    /**
     * Takes matchMode from the argument, which replaces the ALL default with whatever is passed.
     */
    public Subscription(
            final String code,
            final String[] permissions,
            final MatchMode matchMode, final Action callback) {
        this.code = code;
        this.permissions = permissions;
        this.matchMode = matchMode;
        this.callback = callback;
    }

    public enum MatchMode {
        ALL, ANY
    }

    public interface Action {
        /**
         * Receives a Subscription, so a callback can read its code, permissions and value.
         */
        void call(Subscription subscription);
    }
}
