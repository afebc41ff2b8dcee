/*
 * Process-wide static map from an id to a ChallengeCallback, so code that knows only the id can
 * find the callback. All three methods lock on the Registry class.
 */
package ru.lorvimex.tds.sdk.challenge2;

import java.util.HashMap;
import java.util.Map;

public class Registry {

    /**
     * Registering an id twice replaces the earlier callback, and get returns null for an id never
     * registered or already removed.
     */
    public static final Map<String, ChallengeCallback> instances = new HashMap<>();

    public static synchronized void register(final String id, final ChallengeCallback callback) {
        instances.put(id, callback);
    }

    public static synchronized void unregister(final String id) {
        instances.remove(id);
    }

    public static synchronized ChallengeCallback get(final String id) {
        return instances.get(id);
    }
}
