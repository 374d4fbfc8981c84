/*
 * Checks the first player screen, Audio29182, from the app's start. The tests cover the drawer's
 * entries and checked item, the shuffle and repeat toggles kept across a second start, seek bar
 * timing and seeking, and the track-info dialog fed by primed tags. They also cover auto-play from
 * a launch extra across a recreate, and the release of service bindings when the screen stops
 * early.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Jobs of the first player screen (Audio29182), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final AppHarness harness = new AppHarness();

    @Test
    public void drawerListsTheBuiltScreensAndMarksTheCurrentOne() throws Exception {
        Activity activity = harness.startApp();
        ListView list = activity.findViewById(R.id.drawer_list);
        // Counts the entries of activity_000_classes that load with Class.forName; the drawer must
        // hold exactly that many, so entries without a class are left out.
        int built = 0;
        for (String entry : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            try {
                Class.forName(activity.getPackageName() + "." + entry);
                built++;
            } catch (ClassNotFoundException notBuilt) {
                // entries not built are left out of the drawer
            }
        }
        assertEquals(built, list.getCount());
        // The checked drawer entry must read the same as the activity title, marking the current
        // screen.
        assertEquals(activity.getTitle().toString(), list.getItemAtPosition(list.getCheckedItemPosition()).toString());
    }

    @Test
    public void shuffleAndRepeatChangeAndAreKeptAcrossARestart() throws Exception {
        Activity activity = harness.startApp();
        AppHarness.tap(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Repeat cycles by tap, current song first and all songs second; each change shows a toast
        // read back through ShadowToast.
        AppHarness.tap(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        AppHarness.tap(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // A second startApp gives a fresh activity; shuffle turning off and repeat moving on to
        // off show that both settings were kept.
        Activity restarted = harness.startApp();
        AppHarness.tap(restarted, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        AppHarness.tap(restarted, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarAndTimesFollowPlaybackAndSeekingMovesIt() throws Exception {
        Activity activity = harness.startApp();
        AppHarness.tapRow(activity, 0);
        harness.runServices();
        // After 1100 ms of looper time the 3000 ms track shows total 0:03 and current 0:01, so
        // times are shown in whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        // The listener is called with fromUser true, as a drag would, and after idling the service
        // position must be at least 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        harness.idle();
        assertTrue(harness.audioService.getCurrentPosition() >= 2000);
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndTheTagsTheHostReports() throws Exception {
        String asset = "Audio29182/playlist_270504_214224_29182/chapter2.wav";
        long offset = harness.app.getAssets().openFd(asset).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader One");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Genesis");

        Activity activity = harness.startApp();
        // Item id 1 with group 6 asks for track info on the second row; title and description come
        // from the resource arrays, artist and album from the primed tags.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        Dialog dialog = AppHarness.awaitTrackInfo();
        assertEquals("Chapter 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The second chapter, read aloud.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Reader One", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Genesis", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
    }

    @Test
    public void aLaunchTrackPlaysOnceAndNotAgainAfterARotation() throws Exception {
        Intent launch = harness.app.getPackageManager().getLaunchIntentForPackage(harness.app.getPackageName());
        // AutoPlayTrack makes the screen start track 0 at launch; after track 1 is tapped and the
        // activity recreated, track 1 must still play, so the extra is not applied again.
        launch.putExtra("AutoPlayTrack", 0);
        ActivityController<Audio29182> controller = Robolectric.buildActivity(Audio29182.class, launch).setup();
        harness.runServices();
        assertEquals(0, harness.audioService.getPlaylist().getCurrentIndex());

        AppHarness.tapRow(controller.get(), 1);
        harness.runServices();
        controller.recreate();
        harness.runServices();
        assertEquals(1, harness.audioService.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, harness.audioService.getState());
    }

    @Test
    public void aScreenStoppedBeforeItsServicesConnectKeepsNoBinding() throws Exception {
        Intent launch = harness.app.getPackageManager().getLaunchIntentForPackage(harness.app.getPackageName());
        ActivityController<Audio29182> controller = Robolectric.buildActivity(Audio29182.class, launch).create().start();
        // Created and started but not yet idled, the screen holds two service bindings; stopping
        // it must leave none.
        assertEquals(2, harness.shadowApp.getBoundServiceConnections().size());
        controller.stop();
        assertTrue(harness.shadowApp.getBoundServiceConnections().isEmpty());
    }
}
