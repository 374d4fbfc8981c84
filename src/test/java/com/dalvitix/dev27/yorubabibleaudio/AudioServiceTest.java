/*
 * Drives AudioService directly rather than through a screen. It gives the service a playlist built
 * from the Audio29182 resources, sends start commands with the play, pause and stop actions, and
 * idles the main looper so posted work completes. One test records each local broadcast as a short
 * string and checks their order; the other lets track 2 run to its end under each repeat mode and
 * checks the index and state that follow.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService's broadcasts and what it does when a track ends. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's broadcast actions and extra keys; cutting off it plus
     * "broadcast." leaves the bare event name.
     */
    private static final String P = "com.dalvitix.dev27.yorubabibleaudio.";
    private final AppHarness harness = new AppHarness();
    private final AudioService service = harness.audioService;
    /**
     * Events in arrival order, such as "STATE_CHANGED:Playing"; the asserts compare their
     * positions, so order matters.
     */
    private final List<String> heard = new ArrayList<>();

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent matches only when each category it carries is in the filter, so listing
        // CATEGORY_DEFAULT lets broadcasts carrying it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // State and now-playing events get their extra appended; position events record
                // only whether a seek position was sent.
                String name = intent.getAction().substring((P + "broadcast.").length());
                if (name.equals("STATE_CHANGED")) {
                    name += ":" + intent.getStringExtra(P + "extra.STATE");
                } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    name += ":" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                } else if (name.equals("POSITION_CHANGED")) {
                    name += ":" + intent.hasExtra(P + "extra.SEEK_POSITION");
                }
                heard.add(name);
            }
        }, filter);
    }

    private Playlist playlist(Playlist.RepeatMode repeat) {
        // Builds the playlist from the four parallel Audio29182 arrays of files, titles,
        // descriptions and types, with the asset folder and the chosen repeat mode.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(harness.app);
        builder.id = "Audio29182";
        builder.path = "Audio29182/playlist_270504_214224_29182";
        builder.repeatMode = repeat;
        return builder.fromResources(harness.app, R.array.Audio29182_track_files, R.array.Audio29182_track_titles,
                R.array.Audio29182_track_descriptions, R.array.Audio29182_track_types).build();
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, harness.app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // The last argument is the start id; idling afterwards runs the work the command posted
        // before the test checks state.
        service.onStartCommand(intent, 0, 1);
        harness.idle();
    }

    @Test
    public void playPauseAndStopAreBroadcastWithTheirState() {
        listen();
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        play(0);
        service.onStartCommand(new Intent(service.getPauseAction(), null, harness.app, AudioService.class), 0, 2);
        service.onStartCommand(new Intent(service.getStopAction(), null, harness.app, AudioService.class), 0, 3);
        harness.idle();
        assertTrue(heard.toString(), heard.contains("TRACK_CHANGED"));
        assertTrue(heard.toString(), heard.contains("NOW_PLAYING_TEXT_CHANGED:Chapter 1"));
        assertTrue(heard.toString(), heard.indexOf("STATE_CHANGED:Playing") < heard.indexOf("STATE_CHANGED:Paused"));
        // lastIndexOf lets any earlier Stopped event pass while still requiring one after the
        // pause.
        assertTrue(heard.toString(), heard.indexOf("STATE_CHANGED:Paused") < heard.lastIndexOf("STATE_CHANGED:Stopped"));
        assertTrue(heard.toString(), heard.contains("POSITION_CHANGED:true"));
    }

    @Test
    public void aTrackEndingFollowsTheRepeatMode() {
        service.setPlaylist(playlist(Playlist.RepeatMode.ONE_TRACK));
        play(2);
        // 3.5 seconds of looper time takes track 2 to its end; under ONE_TRACK the index stays 2
        // and the service keeps Playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // The mode is changed on the live playlist, so it applies at the next track end; with OFF
        // the service ends Stopped.
        service.getPlaylist().repeatMode = Playlist.RepeatMode.OFF;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        service.getPlaylist().repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // Under ALL_TRACKS the end of track 2 wraps to index 0 and playback continues.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
