/*
 * Base activity whose screen parts come from subclasses. onCreate asks the subclass for its
 * content view, then installs the layout's toolbar as the action bar when the subclass enables it,
 * shows the Up arrow when the parent is reachable, and lets AppRate decide on its dialog.
 * onPostCreate passes the theme's primary color to onToolbarSwatchReady. The menu helper adds a
 * Settings item, and onOptionsItemSelected opens the settings screen for it and closes the screen
 * on Up.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: content, toolbar, the Settings item and the rate prompt.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's content view.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be in place before findViewById below can find the toolbar in it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves whatever action bar the window theme provides.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // This is the toolbar set above or the theme's own bar, and null when there is neither, in
        // which case no Up arrow is shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Runs on every creation of every subclass screen, including re-creation after rotation;
        // AppRate's own conditions decide whether anything appears.
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Once the subclass has built the screen, hands it the toolbar's colors.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // colorPrimary is resolved from this activity's theme. The fixed -1 means overrides always
        // take the on-primary color from the theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Called with the toolbar's color and the color of items on it (-1: take it from the theme).
     */
    protected void onToolbarSwatchReady(int colorPrimary, int onPrimary) {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ads that wait for the screen to be ready load here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Adds the base items (Settings) to a subclass's options menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // CATEGORY_SECONDARY orders Settings after the items a subclass adds in the default
        // container category.
        menu.add(Menu.NONE, R.id.action_settings, Menu.CATEGORY_SECONDARY, R.string.settings);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // Opens a new settings screen on top of this one, which stays on the back stack.
            startActivity(new Intent(this, AndromoPreferencesActivity.class));
            return true;
        }
        // android.R.id.home is the Up arrow enabled in onCreate. Finishing closes this screen
        // instead of starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
