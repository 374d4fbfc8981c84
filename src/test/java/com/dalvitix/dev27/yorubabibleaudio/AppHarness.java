/*
 * Test harness for Robolectric. The constructor clears static state left by earlier tests, then
 * builds the real AudioCacheService and AudioService and routes binds to their binders, so screens
 * opened through startApp or tapDrawer talk to those instances. Started services do not run by
 * themselves: runServices drains Robolectric's started-service queue into the matching instances,
 * idling the main looper after each one. runServicesUntil repeats that while IntentService work
 * finishes on other threads. The static helpers read and drive RecyclerView rows and context menus
 * the way a user would.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: starts the app as the launcher does, walks the drawer, and runs the services it starts. */
final class AppHarness {
    /**
     * The single application of the test; the shadow and all service wiring hang off it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Every service created here, in creation order; runServices matches intents against this list
     * by class name.
     */
    final List<Service> services = new ArrayList<>();
    /**
     * Set by the constructor; tests read the playback state straight from it.
     */
    AudioService audioService;
    AudioCacheService cacheService;

    AppHarness() {
        // Every data source "plays" for 3 s; MediaPlayer does not decode audio under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The cache map registry and the broadcast manager are static: the maps and receivers of an
        // earlier test's app must not take part in this one.
        AudioCacheService.registerCache("audio_cache.dat", null);
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            // Setting the static field to null makes the next getInstance build a fresh manager
            // with no receivers registered.
            broadcastManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field cannot be reached, the harness fails at once rather than running with
            // the previous test's receivers.
            throw new AssertionError(e);
        }
        // The cache service answers only binds made with its own intent; AudioService, registered
        // by component, answers the others.
        cacheService = bindServiceForIntent(AudioCacheService.class);
        audioService = bindService(AudioService.class);
    }

    /** Creates the real service and lets bindService calls (any intent) reach its binder. */
    <T extends Service> T bindService(Class<T> type) {
        T service = addService(type);
        // onBind is called once here, so every client of the component gets this one binder.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
        return service;
    }

    /** Creates the real service for binds with new Intent(context, type); other binds keep reaching the one above. */
    <T extends Service> T bindServiceForIntent(Class<T> type) {
        T service = addService(type);
        Intent intent = new Intent(app, type);
        // Keyed by this exact intent, so only binds made with new Intent(context, type) get this
        // binder.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Creates the real service; runServices hands it the intents the app starts for it. */
    <T extends Service> T addService(Class<T> type) {
        // Only create() runs here; onStartCommand comes later through runServices, and the service
        // is never destroyed by the harness.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        T service = controller.get();
        services.add(service);
        return service;
    }

    /** The launcher activity of the manifest, started as the home screen starts it. */
    Activity startApp() throws Exception {
        // Taken from the package manager, so the test follows the manifest's launcher entry rather
        // than a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    Activity start(Intent intent) throws Exception {
        // Needs an explicit component; an intent without one has no class name and fails here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the screen is laid out
        // before idle runs the work it posted.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Taps the drawer entry whose title is the screen's title and starts the screen it asks for. */
    Activity openFromDrawer(Activity from, String entry) throws Exception {
        Intent next = tapDrawer(from, entry);
        // Null when the tap started no activity.
        return next == null ? null : start(next);
    }

    /** Taps the drawer entry whose title is the screen's title; returns the activity intent it sent, or null. */
    Intent tapDrawer(Activity from, String entry) {
        ListView list = from.findViewById(R.id.drawer_list);
        // An entry name resolves to the string resource "<entry>_activity_title"; entry "x" looks
        // up x_activity_title.
        String title = from.getString(from.getResources().getIdentifier(entry + "_activity_title", "string", from.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i).toString())) {
                // Matched by the toString of the adapter item, so the drawer's items must print
                // their titles.
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                // getNextStartedActivity consumes the intent, so a second call for the same tap
                // returns null.
                return shadowOf(from).getNextStartedActivity();
            }
        }
        throw new AssertionError("no drawer entry " + entry);
    }

    /** Opens the screen from the app's start, checks its title and rows, and plays its second track. */
    Activity opensAndPlays(String screen) throws Exception {
        Activity activity = openFromDrawer(startApp(), screen);
        int titleId = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
        // The expected rows come from "<screen>_track_titles" and are compared, in order, with
        // what the RecyclerView shows.
        int tracksId = activity.getResources().getIdentifier(screen + "_track_titles", "array", activity.getPackageName());
        assertEquals(activity.getString(titleId), activity.getTitle().toString());
        // rows lists only attached children, so this check holds only when every track fits on
        // screen.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(tracksId)), rows(activity));

        // The second row, index 1, is tapped, so playback that merely defaults to track 0 cannot
        // pass the checks below.
        tapRow(activity, 1);
        // Delivers the service intents the tap produced; without this the state check below would
        // see no playback.
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        assertEquals(activity.getResources().getStringArray(tracksId)[1],
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        return activity;
    }

    /** Hands every intent the app started to the services it names, then runs the main looper. */
    void runServices() {
        idle();
        Intent intent;
        // The loop ends only when the queue is empty, so intents started while earlier ones are
        // handled are delivered in the same call.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            for (Service service : services) {
                // Robolectric lists binds among the started services; a plain service is only
                // started with an action, so an intent without one is a bind.
                if (intent.getAction() == null && !(service instanceof IntentService)) {
                    continue;
                }
                if (service.getClass().getName().equals(intent.getComponent().getClassName())) {
                    // Every intent is delivered with flags 0 and startId 1.
                    service.onStartCommand(intent, 0, 1);
                }
            }
            // Idles after each intent, so broadcasts and posted work land before the next intent
            // is handed over.
            idle();
        }
    }

    /** Runs the services until the condition holds; IntentServices work on threads of their own. */
    void runServicesUntil(BooleanSupplier condition) throws InterruptedException {
        // A 20-second cap, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        for (runServices(); !condition.getAsBoolean(); runServices()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the services");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the track-info dialog: the lookups run on AsyncTask's executor and report through the main looper. */
    static Dialog awaitTrackInfo() throws InterruptedException {
        // Up to 100 tries, 20 ms apart: about two seconds.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a support AlertDialog that is showing counts, so a dialog of another type, or
            // one not yet shown, is waited past.
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info dialog");
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Attached children, not adapter items, so rows scrolled off screen are left out.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    static void tapRow(Activity activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A child index, which equals the adapter position only while the list is scrolled to the
        // top.
        recycler.getChildAt(index).performClick();
    }

    /** Long-presses a row and picks the context menu entry with this title; false if there is none. */
    static boolean chooseFromContextMenu(Activity activity, int row, int titleRes) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // createContextMenu fills this builder through the row's listener, the same path a long
        // press takes, so the adapter's download entries are included.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                // Returns whatever the activity's handler returns, so false can also mean the
                // activity did not handle the entry.
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Throws NullPointerException if the id is not in the activity's layout.
        view.performClick();
    }
}
