package com.dalvitix.dev27.yorubabibleaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Test helper: starts the app as the launcher does, walks the drawer, and runs the services it starts. */
final class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final List<Service> services = new ArrayList<>();
    AudioService audioService;

    AppHarness() {
        // Every data source "plays" for 3 s; MediaPlayer does not decode audio under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audioService = bindService(AudioService.class);
    }

    /** Creates the real service and lets bindService calls for it reach its binder. */
    <T extends Service> T bindService(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        T service = controller.get();
        services.add(service);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
        return service;
    }

    /** The launcher activity of the manifest, started as the home screen starts it. */
    Activity startApp() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Taps the drawer entry whose title is the screen's title and starts the screen it asks for. */
    Activity openFromDrawer(Activity from, String entry) throws Exception {
        Intent next = tapDrawer(from, entry);
        return next == null ? null : start(next);
    }

    /** Taps the drawer entry whose title is the screen's title; returns the activity intent it sent, or null. */
    Intent tapDrawer(Activity from, String entry) {
        ListView list = from.findViewById(R.id.drawer_list);
        String title = from.getString(from.getResources().getIdentifier(entry + "_activity_title", "string", from.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return shadowOf(from).getNextStartedActivity();
            }
        }
        throw new AssertionError("no drawer entry " + entry);
    }

    /** Hands every intent the app started to the services it names, then runs the main looper. */
    void runServices() {
        idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            for (Service service : services) {
                if (service.getClass().getName().equals(intent.getComponent().getClassName())) {
                    service.onStartCommand(intent, 0, 1);
                }
            }
            idle();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    static void tapRow(Activity activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.getChildAt(index).performClick();
    }

    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }
}
