/*
 * Builds a string resource name from the screen class at the index plus "_activity_title" and
 * returns that string. It falls back to the app's label when the context is not an
 * AndromoActivity, the index is out of range, or no such resource exists.
 */
package com.renvafen.ufashifa;

import android.content.Context;

/**
 * The title of one of the app's screens, by its index in the screen classes, or the app's name.
 */
final class AppTitles {
    private AppTitles() {
    }

    static String get(Context context, int activityIndex) {
        if (context instanceof AndromoActivity) {
            String[] classes = ((AndromoActivity)context).getActivityClasses();
            if (activityIndex >= 0 && activityIndex < classes.length) {
                int id = context.getResources().getIdentifier(
                    classes[activityIndex] + "_activity_title", "string", context.getPackageName());
                // getIdentifier returns 0 when no string resource has that name, which sends the
                // call to the fallback.
                if (id != 0)
                    return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
