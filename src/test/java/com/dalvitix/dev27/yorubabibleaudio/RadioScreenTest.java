/*
 * Drives the Radio32505 screen from app start through AppHarness: the play, pause and stop
 * buttons, the context menu of its single stream row, and the track info dialog. The dialog shows
 * server metadata only while a StandInServer runs on port 8765, the port the stream address uses.
 * Every tap is followed by harness.runServices, because the audio service handles requests only
 * when the harness runs it. Tests that start a server stop it in a finally block, so the port is
 * free for the next test whether or not the assertions pass.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer;

/** Jobs of the radio screen (Radio32505), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * Uses the same host and port that StandInServer.start(8765) listens on, so the started server
     * is the one the row's stream and metadata point at.
     */
    private static final String STREAM = "http://localhost:8765/stream";
    private final AppHarness harness = new AppHarness();

    private Activity openRadio() throws Exception {
        Activity radio = harness.openFromDrawer(harness.startApp(), "Radio32505");
        assertEquals(Arrays.asList("Stand-in Radio"), AppHarness.rows(radio));
        return radio;
    }

    @Test
    public void playPauseAndStopDriveTheStream() throws Exception {
        Activity radio = openRadio();
        AudioService service = harness.audioService;

        AppHarness.tap(radio, R.id.play);
        // Without this run, the service would still report its earlier state.
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertEquals(3, service.playerType);
        // The buttons swap with the state: after play the pause button shows, and after pause the
        // play button shows again.
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());

        AppHarness.tap(radio, R.id.pause);
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());

        AppHarness.tap(radio, R.id.stop);
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void liveStreamOffersNoDownloadOrRingtone() throws Exception {
        Activity radio = openRadio();
        // A real context menu is built from the first row and its group ids are collected; the set
        // must equal {6, 4} exactly, so any entry in another group fails the test.
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        Set<Integer> groups = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        assertEquals(new HashSet<>(Arrays.asList(6, 4)), groups); // track info, share
    }

    @Test
    public void trackInfoShowsTheSongAndListenersOnAir() throws Exception {
        // The server is started and given its song and max listener count before the screen opens,
        // so the first metadata request already sees these values.
        StandInServer server = StandInServer.start(8765);
        try {
            server.setSong("Morning Hymn, verse 2");
            server.setMaxListeners(50);
            Activity radio = openRadio();
            // The menu is skipped: selecting a group-6 item with id 0 acts on row 0 directly.
            radio.onContextItemSelected(contextItem(6));
            Dialog dialog = AppHarness.awaitTrackInfo();

            String sep = System.getProperty("line.separator");
            // The title view holds the entry name, two line separators and then the song; using
            // the system line separator keeps the expected text matching on any platform.
            assertEquals("Stand-in Radio" + sep + sep + "Morning Hymn, verse 2", text(dialog, R.id.title_text));
            String shoutcast = text(dialog, R.id.shoutcast_text);
            assertTrue(shoutcast.startsWith(radio.getString(R.string.metadata_status_online)));
            // Listener counts are read from the server itself, so the check follows whatever
            // numbers it reports instead of fixed values.
            assertTrue(shoutcast.contains(radio.getString(R.string.metadata_current_listeners, server.currentListeners(), server.uniqueListeners())));
            assertTrue(shoutcast.contains(radio.getString(R.string.metadata_max_listeners, 50)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void stoppedServerShowsTheEntryAndIsNotAskedAgain() throws Exception {
        // No server is running here, so the dialog falls back to the entry's own title and
        // description and hides the metadata view.
        Activity radio = openRadio();
        radio.onContextItemSelected(contextItem(6));
        Dialog dialog = AppHarness.awaitTrackInfo();
        assertEquals("Stand-in Radio", text(dialog, R.id.title_text));
        assertEquals("The live stream of the local stand-in server.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show.
        radio.removeDialog(2);

        // A server is now running, yet the metadata view must stay hidden: once a server failed
        // for this entry, the screen does not ask it again.
        StandInServer server = StandInServer.start(8765);
        try {
            radio.onContextItemSelected(contextItem(6));
            dialog = AppHarness.awaitTrackInfo();
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            server.stop();
        }
    }

    /**
     * Builds a context menu item for row 0 in the given group, so tests can select an entry
     * without opening the menu.
     */
    private static MenuItem contextItem(int group) {
        RoboMenuItem item = new RoboMenuItem(0); // item id = row position
        item.setGroupId(group);
        return item;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
