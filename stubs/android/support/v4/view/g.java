// Stand-in for the support library's menu item helper (g, as the app calls it; not served as a
// jar): b starts the refresh item's progress animation, a ends it.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        ProgressBar spinner = new ProgressBar(ActivityThread.currentApplication());
        spinner.setIndeterminate(true);
        item.setActionView(spinner);
    }
}
