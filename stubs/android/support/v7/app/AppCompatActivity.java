// Stand-in for the support library's AppCompatActivity (not served as a jar): only the members the
// app calls, on the platform Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar != null ? new ActionBar(bar) : null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Returned unwrapped here; the support library wraps it.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
