package com.renvafen.ufashifa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private ActivityController<Audio438760> controller;

    private Audio438760 open() throws Exception {
        Host.bindServices();
        controller = Robolectric.buildActivity(Audio438760.class).setup();
        Host.pump();
        return controller.get();
    }

    private static RoboMenuItem item(int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void opensWithTheTracksOfTheArraysAndNoTrack() throws Exception {
        Audio438760 screen = open();
        String[] titles = screen.getResources().getStringArray(R.array.Audio438760_track_titles);
        ViewGroup rows = (ViewGroup)((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView)((ViewGroup)rows.getChildAt(i)).getChildAt(0)).getText().toString());
        assertEquals("No track", ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView)screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView)screen.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void sharesATrackFromItsContextMenu() throws Exception {
        Audio438760 screen = open();
        assertTrue(screen.onContextItemSelected(item(4, 2)));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening https://example.com/audio/evening.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysItsToast() throws Exception {
        Audio438760 screen = open();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshSpinsOnAcrossRecreationUntilExpanded() throws Exception {
        Audio438760 screen = open();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The manager has begun expanding when the screen turns
        screen.getSharedPreferences("com.renvafen.ufashifa.Audio438760.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        screen = controller.recreate().get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        Host.pump();
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }
}
