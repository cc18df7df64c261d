// Stand-in for Google Play services' authorization (Identity.getAuthorizationClient): a Robolectric shadow of
// Identity whose client grants the requested scopes at once, with a server auth code and no consent PendingIntent.
package app.talterel.stubs;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = Identity.class, isInAndroidSdk = false)
public class GoogleAuthorizationStub {
    /** The YouTube channels {id, name} the server auth code reports. */
    public static String[][] accounts;

    static { reset(); }

    @Resetter public static void reset() {
        accounts = new String[][] {{"UCstub0000000000000000a1", "Test Channel One"}, {"UCstub0000000000000000b2", "Test Channel Two"}};
    }

    @Implementation protected static AuthorizationClient getAuthorizationClient(Activity activity) { return client(); }

    @Implementation protected static AuthorizationClient getAuthorizationClient(Context context) { return client(); }

    private static AuthorizationClient client() {
        return (AuthorizationClient) Proxy.newProxyInstance(AuthorizationClient.class.getClassLoader(),
                new Class<?>[] {AuthorizationClient.class}, (proxy, method, args) -> {
                    // Only authorize is answered here. Any other call, including
                    // getAuthorizationResultFromIntent, which the real client offers, throws
                    // UnsupportedOperationException.
                    if (!method.getName().equals("authorize")) throw new UnsupportedOperationException(method.getName());
                    return Tasks.forResult(authorize((AuthorizationRequest) args[0]));
                });
    }

    static AuthorizationResult authorize(AuthorizationRequest request) throws Exception {
        List<String> scopes = new ArrayList<>();
        for (Scope scope : request.getRequestedScopes()) scopes.add(scope.getScopeUri());
        String code = GoogleSignInStub.token(new JSONObject().put("aud", request.getServerClientId())
                .put("scopes", new JSONArray(scopes)).put("accounts", GoogleSignInStub.accounts(accounts)));
        // The access token is always the fixed "stub-access-token", not one Google issues.
        return new AuthorizationResult(code, "stub-access-token", null, scopes, null, null);
    }
}
