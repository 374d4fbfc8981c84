/*
 * Checks how Playlist turns four parallel resource arrays into tracks, how repeat and shuffle move
 * the current index, and how Audio29182_PlaylistManager saves a playlist to a file and reads it
 * back under an age limit. fromArrays builds the same three-track list for every test. The manager
 * keeps its current playlist and status in static state that the tests read and write directly, so
 * the round-trip test clears that playlist before each load. Each load can only pass after the
 * save, because it reads the file the save wrote.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/** The playlist rules the player screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Prefix of the manager's intent extra keys; the test appends FILENAME and MAX_AGE_MILLISECS
     * to it.
     */
    private static final String PM = "com.dalvitix.dev27.yorubabibleaudio.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The id and path set here come back as the playlist's folder, and the four array ids are read
     * in step, one entry per track; the first test shows they give three tracks.
     */
    private Playlist fromArrays() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio29182";
        builder.path = "Audio29182/playlist_270504_214224_29182";
        return builder.fromResources(app, R.array.Audio29182_track_files, R.array.Audio29182_track_titles,
                R.array.Audio29182_track_descriptions, R.array.Audio29182_track_types).build();
    }

    @Test
    public void theFourParallelArraysBecomeTracks() {
        Playlist playlist = fromArrays();
        assertEquals(3, playlist.size());
        // Index 1 is the second entry in each of the four arrays, so all four fields of one track
        // are checked together.
        AudioItem second = playlist.getItem(1);
        assertEquals("chapter2.wav", second.uri);
        assertEquals("Chapter 2", second.title);
        assertEquals("The second chapter, read aloud.", second.description);
        assertTrue(second.isAsset());
        assertEquals("Audio29182/playlist_270504_214224_29182", playlist.folder);
        // The type and file arrays call for no expansion step, so this list is used as built.
        assertFalse(Playlist.isExpandable(app, R.array.Audio29182_track_types, R.array.Audio29182_track_files));
    }

    @Test
    public void repeatDecidesWhatComesAfterTheEndsAndShuffleVisitsEveryTrackOnce() {
        Playlist playlist = fromArrays();
        // The repeat mode is never set before this point, so at the last index a manual next
        // leaves the index at 2 rather than wrapping.
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        // With ALL_TRACKS, next from index 2 wraps to 0, and previous from 0 wraps back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // Three manual steps under SHUFFLE must land on three different indexes, so one pass
        // reaches every track and repeats none, including the starting index 2.
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(3, seen.size());
    }

    /** Saved by the screen's manager, the file is read back while fresh and refused once stale. */
    @Test
    public void playlistFileRoundTripAndStaleness() throws Exception {
        // SAVE writes whatever playlist is current in the manager, so it is set first.
        Audio29182_PlaylistManager.setCurrentPlaylist(fromArrays());
        Intent save = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.action.SAVE");
        save.putExtra(PM + "FILENAME", "Audio29182_playlist.json");
        // Calling onHandleIntent directly runs the save on the test thread, and the file exists as
        // soon as it returns.
        Robolectric.buildIntentService(Audio29182_PlaylistManager.class).create().get().onHandleIntent(save);

        Intent load = new Intent("com.dalvitix.dev27.yorubabibleaudio.Audio29182.PlaylistManager.action.LOAD");
        load.putExtra(PM + "FILENAME", "Audio29182_playlist.json");
        // The limit is 60_000 ms; the file was written moments ago, so this load treats it as
        // fresh.
        load.putExtra(PM + "MAX_AGE_MILLISECS", 60_000L);
        // Cleared so that the checks below can only pass if LOAD set the playlist again.
        Audio29182_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildIntentService(Audio29182_PlaylistManager.class).create().get().onHandleIntent(load);
        Playlist loaded = Audio29182_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        assertEquals("Chapter 3", loaded.getItem(2).title);
        assertEquals(PlaylistStatus.FRESH, Audio29182_PlaylistManager.getStatus(app));

        // The saved JSON is read back and its timestamp is moved 120_000 ms into the past, twice
        // the 60_000 ms limit, so the next load must find it too old.
        org.json.JSONObject file = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                app.getFileStreamPath("Audio29182_playlist.json").toPath()), "UTF-8"));
        String old = file.put("timestamp", System.currentTimeMillis() - 120_000L).toString();
        // Mode 0 is Context.MODE_PRIVATE, which replaces the file's contents.
        try (OutputStream out = app.openFileOutput("Audio29182_playlist.json", 0)) {
            out.write(old.getBytes("UTF-8"));
        }
        Audio29182_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildIntentService(Audio29182_PlaylistManager.class).create().get().onHandleIntent(load);
        // A stale file is refused: the playlist stays null and the status becomes STALE instead of
        // FRESH.
        assertNull(Audio29182_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.STALE, Audio29182_PlaylistManager.getStatus(app));
    }
}
