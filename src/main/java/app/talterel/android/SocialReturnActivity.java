/*
 * Accepts the sign-in return deep link and, for an exact match on one of three provider URIs,
 * brings SocialAccountActivity forward with that provider, then always closes itself.
 */
package app.talterel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public final class SocialReturnActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        String data = getIntent().getDataString();
        String provider = null;
        // Only an exact string match counts, so any query or extra path leaves provider null and
        // nothing is forwarded.
        for (String value : List.of("instagram", "facebook", "threads")) {
            if (("talterel://social/" + value).equals(data)) provider = value;
        }
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && provider != null) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing SocialAccountActivity in the task
            // instead of stacking a new one.
            startActivity(new Intent(this, SocialAccountActivity.class).putExtra("provider", provider)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }
}
