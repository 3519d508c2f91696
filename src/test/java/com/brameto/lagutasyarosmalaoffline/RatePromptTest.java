package com.brameto.lagutasyarosmalaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    @Test
    public void rateDialogShowsOnTheSecondDayNotTheFirst() throws Exception {
        Audio597561 screen = new Host().<Audio597561>launch().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SharedPreferences rate = screen.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        rate.edit().putLong("android_rate_install_date",
                rate.getLong("android_rate_install_date", 0) - DateUtils.DAY_IN_MILLIS).apply();
        RuntimeEnvironment.getApplication().onCreate();
        screen = new Host().<Audio597561>launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.rate_popup_text), shadowOf(dialog).getMessage().toString());
    }
}
