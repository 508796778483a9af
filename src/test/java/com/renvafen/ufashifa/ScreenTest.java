/*
 * Checks screen behavior of Audio438760: the go-to-current-track toast, starting the cache
 * service, the up arrow, the refresh spinner surviving recreation, and at-once building of a list
 * that can't change. open() calls Host.bindServices() before building the activity and keeps the
 * controller so a test can recreate the screen. Two subclasses change the screen only as far as a
 * test needs: StartingScreen records started services, and AssetScreen has a class name with no
 * track types.
 */
package com.renvafen.ufashifa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Kept by open() so a test can recreate the same activity.
     */
    private ActivityController<Audio438760> controller;

    private Audio438760 open() throws Exception {
        Host.bindServices();
        controller = Robolectric.buildActivity(Audio438760.class).setup();
        Host.pump();
        return controller.get();
    }

    @Test
    public void goToCurrentTrackSaysItsToast() throws Exception {
        Audio438760 screen = open();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    /** Keeps the services the screen starts, apart from those it only binds. */
    public static class StartingScreen extends Audio438760 {
        /**
         * Only intents passed to startService are recorded; bound services never appear here.
         */
        final List<Intent> started = new ArrayList<>();

        @Override public ComponentName startService(Intent service) {
            started.add(service);
            // Still calls through, so the screen behaves as it normally would.
            return super.startService(service);
        }
    }

    @Test
    public void cacheServiceIsStartedSoItsDownloadsOutliveTheScreen() throws Exception {
        Host.bindServices();
        boolean started = false;
        // Counts only an intent aimed at AudioCacheService with its START action.
        for (Intent intent : Robolectric.buildActivity(StartingScreen.class).setup().get().started)
            started |= intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                && "com.renvafen.ufashifa.AudioCache.action.START".equals(intent.getAction());
        assertTrue(started);
    }

    @Test
    public void upArrowClosesTheScreen() throws Exception {
        Audio438760 screen = open();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshSpinsOnAcrossRecreationUntilExpanded() throws Exception {
        Audio438760 screen = open();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The manager has begun expanding when the screen turns
        screen.getSharedPreferences("com.renvafen.ufashifa.Audio438760.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        // The recreated screen reads EXPANDING from the manager's preferences and shows the
        // spinner again; it clears once the pump lets expansion finish.
        screen = controller.recreate().get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        Host.pump();
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    /** A screen with no track types under its own class name: its list can't change. */
    public static class AssetScreen extends Audio438760 { }

    @Test
    public void aPlaylistThatCantChangeIsBuiltAtOnce() throws Exception {
        Host.bindServices();
        Audio438760 screen = Robolectric.buildActivity(AssetScreen.class).setup().get();
        // No service has run: the rows are there without the playlist manager
        assertEquals(4, ((ViewGroup)((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(0)).getChildCount());
    }
}
