// Stand-in for Google Play services' Credential Manager provider (Sign in with Google): a Robolectric
// shadow of the framework android.credentials.CredentialManager, which androidx.credentials calls on API 34+.
package app.talterel.stubs;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class GoogleSignInStub {
    /** The Google user the next sign-in returns. */
    public static String subject, name, email;
    /** When set, the next sign-in answers "user cancelled" (then it clears itself). */
    public static boolean cancelNext;

    static { reset(); }

    @Resetter public static void reset() {
        subject = "100000000000000000001"; name = "Test User"; email = "test.user@example.com"; cancelNext = false;
    }

    /**
     * The CancellationSignal is ignored and no account picker is shown, unlike the framework call,
     * which can be cancelled.
     */
    @Implementation protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (cancelNext) {
            cancelNext = false;
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "cancelled")));
            return;
        }
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) continue;
            try {
                var google = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData());
                // The ID token is "stub." plus base64url JSON, not a JWT signed by Google.
                String token = token(new JSONObject().put("aud", google.getServerClientId()).put("sub", subject)
                        .put("nonce", google.getNonce()).put("name", name).put("email", email));
                var data = new GoogleIdTokenCredential(email, token, name, null, null, null, null).getData();
                var response = new GetCredentialResponse(new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
                executor.execute(() -> callback.onResult(response));
                return;
            } catch (Exception ignored) {
                // Not a Sign in with Google option: try the next one.
            }
        }
        executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no credential")));
    }

    @Implementation protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        // Always reports success at once without clearing anything, whereas the real call can fail
        // with ClearCredentialStateException.
        executor.execute(() -> callback.onResult(null));
    }

    /** "stub." + base64url (no padding) of the UTF-8 JSON, as the server stand-in expects. */
    static String token(JSONObject claims) {
        return "stub." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONArray accounts(String[][] list) throws Exception {
        JSONArray out = new JSONArray();
        for (String[] a : list) out.put(new JSONObject().put("id", a[0]).put("name", a[1]));
        return out;
    }
}
