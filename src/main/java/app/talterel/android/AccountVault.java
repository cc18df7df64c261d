/*
 * Keeps the signed-in session JSON (token, user and expiry, as the server confirmed them) in the
 * app's private preferences, so a later start can check it with the server instead of signing in
 * again. It is app-wide: the stored user tells which account it belongs to.
 */
package app.talterel.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountVault {
    private final SharedPreferences preferences;

    AccountVault(Context context) {
        preferences = context.getSharedPreferences("account-vault", Context.MODE_PRIVATE);
    }

    /** Returns null when no session is stored. */
    JSONObject read() throws JSONException {
        String saved = preferences.getString("session", null);
        return saved == null ? null : new JSONObject(saved);
    }

    void save(JSONObject session) throws IOException {
        if (!preferences.edit().putString("session", session.toString()).commit()) throw new IOException("Cannot save session");
    }

    void clear() { preferences.edit().remove("session").commit(); }
}
