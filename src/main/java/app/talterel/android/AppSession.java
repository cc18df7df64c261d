/*
 * Keeps the current login session in memory and checks it against two clocks. One is the server's
 * wall-clock expiry; the other is a deadline on elapsedRealtime, so moving the device clock
 * forward cannot extend the session. All methods are synchronized, and lock clears every field.
 */
package app.talterel.android;

import android.os.SystemClock;

import org.json.JSONObject;

final class AppSession {
    private long deadline;
    private long expiresAt;
    private String owner;

    synchronized void confirm(JSONObject session) throws Exception {
        long serverExpiresAt = session.getLong("expiresAt");
        long serverRemaining = serverExpiresAt - System.currentTimeMillis();
        // The token must be 43 characters of [A-Za-z0-9_-] and the user id 36 hex-or-dash
        // characters. The time left must be positive and at most 604860000 ms (seven days plus one
        // minute).
        if (!session.getString("token").matches("[A-Za-z0-9_-]{43}") || !session.getJSONObject("user").getString("id").matches("[0-9a-f-]{36}") || serverRemaining <= 0 || serverRemaining > 7L * 24 * 60 * 60 * 1000 + 60000) {
            throw new IllegalArgumentException("Invalid session");
        }
        owner = session.getJSONObject("user").getString("id");
        expiresAt = serverExpiresAt;
        deadline = SystemClock.elapsedRealtime() + serverRemaining;
    }

    synchronized boolean unlocked() {
        return deadline > SystemClock.elapsedRealtime() && expiresAt > System.currentTimeMillis();
    }

    synchronized long remaining() {
        // Returns the smaller of the two remaining times, or 0 once either clock has passed.
        return unlocked() ? Math.min(deadline - SystemClock.elapsedRealtime(), expiresAt - System.currentTimeMillis()) : 0;
    }

    synchronized String owner() { return unlocked() ? owner : null; }

    synchronized void lock() {
        deadline = 0;
        expiresAt = 0;
        owner = null;
    }
}
