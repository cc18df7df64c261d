package app.talterel.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Test
    public void signInWithGoogleOpensPublications() {
        MainActivity home = AppFlow.signIn();
        AppFlow.until(() -> AppFlow.texts(home).contains("Публикации"));
        assertTrue(((PlumeApp) home.getApplication()).session.unlocked());
    }
}
