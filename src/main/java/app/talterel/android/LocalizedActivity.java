package app.talterel.android;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen: the context is wrapped in the language that AppLanguage resolves, so the
 * chosen language shows after AppLanguage.choose recreates the activity.
 */
abstract class LocalizedActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppLanguage.wrap(base));
    }
}
