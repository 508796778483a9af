/*
 * Runs a fixed sequence when a screen is created. The subclass inflates its layout, the title
 * comes from getActivityTitle, and onLayoutReady shows or hides the ad area according to
 * isAdEnabled. Later, onPostCreate passes the theme's colorPrimary to applyThemeColors, with -1 as
 * the foreground. Subclasses supply the layout, the title and the list of screen classes. The Up
 * arrow finishes the screen.
 */
package com.renvafen.ufashifa;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: sets the subclass's layout and title, hides the ad area when ads are
 * off, and hands the theme's colours to the subclass once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** What a screen class works out once per process. */
    static class SharedState {
        boolean adChecked;
        boolean adEnabled;
    }

    protected abstract void setContentLayout();

    protected abstract String getActivityTitle();

    /** The app's screen classes, relative to the package. */
    public abstract String[] getActivityClasses();

    /**
     * Off by default, so the ad area stays hidden unless a subclass overrides this to return true.
     */
    protected boolean isAdEnabled() {
        return false;
    }

    /**
     * @param backgroundColor the controls background, -1 for none
     * @param foregroundColor the icon and text colour, -1 to take it from the theme
     */
    protected void applyThemeColors(int backgroundColor, int foregroundColor) {
    }

    /** Called once the content layout is set. */
    public void onLayoutReady() {
        // A layout without contentAdLayout is skipped, so a screen does not need an ad area at
        // all.
        View adLayout = findViewById(R.id.contentAdLayout);
        if (adLayout != null)
            adLayout.setVisibility(isAdEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Ignores the inflater and falls back to the platform's default menu handling, which adds no
     * items of its own.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The Up arrow closes the screen, as Back does. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentLayout must run before onLayoutReady, because onLayoutReady looks up views in
        // the inflated layout and would find nothing without it.
        setContentLayout();
        setTitle(getActivityTitle());
        onLayoutReady();
    }

    /** The colours are applied after the subclass's onCreate has inflated its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyThemeColors(ThemeHelper.getColor(this, R.attr.colorPrimary), -1);
    }
}
