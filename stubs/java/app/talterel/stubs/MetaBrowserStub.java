// Stand-in for the device browser in Meta's login (Instagram, Facebook Page, Threads): a browser package
// listed by Robolectric's package manager, and the step the user does there (log in, allow, be redirected back).
package app.talterel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import app.talterel.android.SocialReturnActivity;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class MetaBrowserStub {
    public static final String BROWSER = "org.example.browser";
    /** The accounts/Pages {id, name} the Meta code reports. */
    public static String[][] accounts = {{"17841400000000001", "Test Profile One"}, {"17841400000000002", "Test Profile Two"}};

    /** Lists the browser (launcher, https handler, Custom Tabs service). Call before each run or test. */
    public static void install() throws Exception {
        var packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        var main = new ComponentName(BROWSER, BROWSER + ".Main");
        packages.addActivityIfNotPresent(main);
        var launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.addCategory(Intent.CATEGORY_APP_BROWSER);
        packages.addIntentFilterForActivity(main, launch);
        var view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packages.addIntentFilterForActivity(main, view);
        var tabs = new ComponentName(BROWSER, BROWSER + ".Tabs");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /**
     * Takes the started browser intent, sends its state with a code to the server stand-in's callback
     * (talterel.apiOrigin + the redirect_uri's path), and returns the talterel://social/... link it redirects to.
     */
    public static Intent redirect() throws Exception {
        var app = shadowOf(RuntimeEnvironment.getApplication());
        Intent opened;
        do {
            opened = app.getNextStartedActivity();
            if (opened == null) throw new IllegalStateException("no browser intent was started");
        } while (!BROWSER.equals(opened.getPackage()));
        Uri login = opened.getData();
        String code = GoogleSignInStub.token(new JSONObject().put("client_id", login.getQueryParameter("client_id"))
                .put("accounts", GoogleSignInStub.accounts(accounts)));
        String origin = System.getProperty("talterel.apiOrigin", "https://127.0.0.1:18443");
        var connection = (HttpsURLConnection) new URL(origin + Uri.parse(login.getQueryParameter("redirect_uri")).getPath()
                + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                + "&state=" + URLEncoder.encode(login.getQueryParameter("state"), StandardCharsets.UTF_8)).openConnection();
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location == null) throw new IllegalStateException("callback answered " + status + " without Location");
        return new Intent(Intent.ACTION_VIEW, Uri.parse(location));
    }

    /** redirect(), then opens SocialReturnActivity with that link; returns the intent it starts (deliver it with newIntent). */
    public static Intent complete() throws Exception {
        Robolectric.buildActivity(SocialReturnActivity.class, redirect()).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
