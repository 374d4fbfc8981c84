/*
 * Gives every screen a shared frame. onCreate reads the ad flag, then calls the setContentLayout
 * hook; that hook's setContentView call swaps in the drawer shell and keeps the shell's views in
 * fields. Only when that has happened does setUpDrawer turn each name from getActivityClasses()
 * into a class by reflection, build the rows and wire the toggle. A row tap closes the drawer,
 * then either starts the chosen Activity or creates the chosen class and calls its
 * runIntent(Context). The toggle is synced in onPostCreate, and while a drawer exists the home
 * button and the back key go to it first.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the screens. It shows the window action bar and a navigation drawer that lists
 * the entries of getActivityClasses() and wraps the screen's own content. A screen sets its
 * content in setContentLayout(), which onCreate calls; setContentView puts that content inside
 * the drawer.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Log tag for failures to run a drawer entry.
     */
    private static final String TAG = "AndromoActivity";

    /**
     * Read once in onCreate from shouldShowAds(); refreshAds reloads ads only when it is true.
     */
    private boolean adsEnabled;

    /**
     * Set by installDrawer. All four stay null when the screen never calls setContentView, so
     * every drawer step checks drawerLayout or drawerToggle first.
     */
    private DrawerLayout drawerLayout;
    private View drawerPanel;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * The classes of the drawer rows, in list order. Entries whose class is not built are left
     * out.
     */
    private final List<Class<?>> drawerClasses = new ArrayList<Class<?>>();

    /**
     * Row of this screen in the drawer, or -1 if the list does not name it.
     */
    private int currentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adsEnabled = shouldShowAds();
        // setContentLayout must run before the drawer check, because its setContentView call is
        // what sets drawerLayout, and setUpDrawer needs drawerList from the same layout.
        setContentLayout();
        if (drawerLayout != null) {
            setUpDrawer();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle is null when no drawer was built. Calling syncState after restore lines the
        // indicator up with the drawer's open state.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        // The window action bar's colours are not known here: -1 lets the screen derive them
        // from its toolbar_theme style.
        applyToolbarColors(-1, -1);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The screen's layout is inflated straight into the drawer's content holder, attached so
        // that its root layout params apply, instead of becoming the window content.
        getLayoutInflater().inflate(layoutResID, installDrawer(), true);
    }

    @Override
    public void setContentView(View view) {
        // A view given directly fills the whole content holder.
        installDrawer().addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the drawer shell as the window content and returns the holder of the screen's content.
     */
    private ViewGroup installDrawer() {
        // The super call installs the shell; calling this class's own setContentView here would
        // recurse. Each call replaces the whole window content and finds the views again.
        super.setContentView(R.layout.andromo_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerPanel = findViewById(R.id.drawer_panel);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        return (ViewGroup) findViewById(R.id.drawer_content);
    }

    /**
     * Example: entries {"A", "Gone", "Audio29185"}, where no class Gone exists, give rows A and
     * Audio29185, and on the Audio29185 screen currentIndex becomes 1. Skipped entries never enter
     * drawerClasses or titles, so a row position indexes drawerClasses directly.
     */
    private void setUpDrawer() {
        List<String> titles = new ArrayList<String>();
        for (String entry : getActivityClasses()) {
            Class<?> entryClass;
            try {
                entryClass = Class.forName(getPackageName() + "." + entry);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (entryClass == getClass()) {
                // Read before the add, so it equals the position this class's row gets.
                currentIndex = drawerClasses.size();
            }
            drawerClasses.add(entryClass);
            // The row text comes from the string resource named entry + "_activity_title", for
            // example A_activity_title.
            titles.add(getString(getResources().getIdentifier(
                    entry + "_activity_title", "string", getPackageName())));
        }
        drawerList.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_activated_1, titles));
        // Single choice keeps one row highlighted: this screen's own row, when it is listed.
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (currentIndex != -1) {
            drawerList.setItemChecked(currentIndex, true);
        }
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed first, so the drawer does not stay open when the user comes back.
                drawerLayout.closeDrawer(drawerPanel);
                openDrawerEntry(drawerClasses.get(position));
                // The highlight stays on this screen's row.
                if (currentIndex != -1) {
                    drawerList.setItemChecked(currentIndex, true);
                }
            }
        });

        // The toggle listens to the drawer to update the home indicator, and home is shown as up
        // so that the indicator has a button.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Starts an Activity entry; a plain class entry (such as Email10198) is created and its
     * runIntent(Context) called.
     */
    private void openDrawerEntry(Class<?> entryClass) {
        // Tapping this screen's own row only closes the drawer.
        if (entryClass == getClass()) {
            return;
        }
        // Activity subclasses are started with an explicit intent. Any other class needs a public
        // no-argument constructor and a public runIntent(Context); a missing member or a thrown
        // exception is only logged.
        if (Activity.class.isAssignableFrom(entryClass)) {
            startActivity(new Intent(this, entryClass));
            return;
        }
        try {
            Object action = entryClass.getConstructor().newInstance();
            entryClass.getMethod("runIntent", Context.class).invoke(action, this);
        } catch (Exception e) {
            Log.e(TAG, "Cannot run " + entryClass.getName(), e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Subclasses add items through the createOptionsMenu hook, which receives the menu
        // inflater.
        return createOptionsMenu(getMenuInflater(), menu);
    }

    /**
     * Builds the options menu; the base adds no items of its own.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button presses to open or close the drawer; everything else
        // goes to the default handling.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and leaves the screen only when no drawer is open or
        // none exists.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerPanel)) {
            drawerLayout.closeDrawer(drawerPanel);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets the action bar title from a string resource.
     */
    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Reloads ads after onCreate, only on a page that shows ads. Screens call it first and then
     * reload their own ad container.
     */
    public void refreshAds() {
        if (adsEnabled) {
            AdManager.refresh();
        }
    }

    /**
     * @return the analytics category of this screen
     */
    protected String getActivityType() {
        return null;
    }

    protected String getActivityTitle() {
        return getTitle().toString();
    }

    /**
     * @return the class names, relative to the package, listed in the navigation drawer
     */
    public String[] getActivityClasses() {
        // An empty array leaves the drawer with no rows and currentIndex at -1.
        return new String[0];
    }

    /**
     * Sets the screen's content view; called from onCreate.
     */
    protected void setContentLayout() {
    }

    /**
     * Applies the toolbar's background and foreground colours (-1 when unknown) to the views that
     * match the toolbar.
     */
    protected void applyToolbarColors(int backgroundColor, int foregroundColor) {
    }

    /**
     * Whether this page shows ads.
     */
    protected boolean shouldShowAds() {
        // False by default, so refreshAds does nothing unless a screen overrides this.
        return false;
    }

    /**
     * Answers whether a page shows ads for its ad network key. Screens share one static instance.
     */
    public static class AdHelper {

        /**
         * @param adNetwork the page's ad network; "none" means the page shows no ads
         */
        public boolean isEnabled(Context context, String adNetwork) {
            // Example: null and "none" give false, while any other key, such as "x", gives true.
            return adNetwork != null && !"none".equals(adNetwork);
        }
    }
}
