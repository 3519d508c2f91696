package com.brameto.lagutasyarosmalaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAnalyticsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static int events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").size();
    }

    private static void tap(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
    }

    /** Opens Settings from the playlist screen's menu and taps the analytics switch. */
    private SwitchPreferenceCompat tapSwitch() throws Exception {
        Audio597561 screen = new Host().<Audio597561>launch().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndromoPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        AndromoPreferencesActivity settings = Robolectric.buildActivity(AndromoPreferencesActivity.class, intent).setup().get();
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        tap(fragment.getListView());
        return (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");
    }

    private boolean stored() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enable_analytics_fa", true);
    }

    @Test
    public void settingsSwitchTurnsAnalyticsOffAndOn() throws Exception {
        assertNotNull(AnalyticsHolder.firebaseAnalytics);
        SwitchPreferenceCompat analytics = tapSwitch();
        assertFalse(analytics.isChecked());
        assertFalse(stored());
        assertNull(AnalyticsHolder.firebaseAnalytics);
        AnalyticsHolder.logEvent("Audio", "Play", "Audio597561");
        assertEquals(0, events());
        analytics = tapSwitch();
        assertTrue(analytics.isChecked());
        assertTrue(stored());
        assertNotNull(AnalyticsHolder.firebaseAnalytics);
        AnalyticsHolder.logEvent("Audio", "Play", "Audio597561");
        assertEquals(1, events());
    }

    @Test
    public void restartKeepsTheChoice() throws Exception {
        tapSwitch();
        app.onCreate();
        assertNull(AnalyticsHolder.firebaseAnalytics);
        assertFalse(stored());
    }

    @Test
    public void playTapLogsOneEventOnlyWhileOn() throws Exception {
        Audio597561 screen = new Host().<Audio597561>launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        tap(list);
        assertEquals(1, events());
        AndromoApplication.configureAnalytics(true);
        tap(list);
        assertEquals(1, events());
    }
}
