package com.norlavan.chinesemusicinstrumental;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate lets the screen set its content view, shows Up on the
 * platform action bar when a parent screen exists, applies the default toolbar colours (-1 = no
 * swatch) and posts the delayed ad load.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the screen's own layout hook, not the platform method. It runs before the action
        // bar is read so the screen's window is set up first.
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // -1 for both colours means no swatch, so the theme's toolbar colours stay.
        onToolbarSwatchReady(-1, -1);

        // Posting to the main looper runs the ad load only after onCreate and the rest of the
        // current message have returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Up goes back to the first parent screen, clearing the screens above it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            // With no parent names, Up falls through to the platform's default handling.
            if (parents.length > 0) {
                Intent intent = new Intent().setClassName(this, parents[0]);
                // CLEAR_TOP brings an existing parent instance forward and drops the screens above
                // it. finish() removes this screen even when the parent was not in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform hook forwards to the custom one, so screens override that instead. Its
        // result is what getLastNonConfigurationInstance returns after the change.
        return onRetainCustomNonConfigurationInstance();
    }

    /** Object kept across a configuration change; the base keeps nothing. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Hook that sets the screen's layout; called by onCreate right after super.onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Class names of the parent screens, for Up. */
    public abstract String[] getParentClassNamesArray();

    /** Called once after onCreate has returned; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    /** Toolbar colours of the screen; -1 means no colour, so the theme colours stay. */
    protected void onToolbarSwatchReady(int primaryColor, int darkColor) {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Final step of the screens' onCreateOptionsMenu (they pass false); adds no items, shows the menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    /** Tells whether a parent screen named by getParentClassNamesArray() exists in this app. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /** The name (a theme name, e.g. "material") does not change the answer. */
        boolean isReachable(Activity activity, String name) {
            PackageManager packageManager = activity.getPackageManager();
            // The activity must be an AndromoActivity, or this cast throws ClassCastException.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // getActivityInfo throws NameNotFoundException for a component that is not
                    // declared in this app. The first declared name is enough.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app; try the next name
                }
            }
            // An empty parent array, or no declared parent, gives false.
            return false;
        }
    }
}
