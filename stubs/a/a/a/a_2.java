package a.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stand-in for the rate-this-app library: shows a rate dialog once enough days and launches have
 * passed since install, again after the reminder interval, and never after the user declines.
 */
public final class a_2 {

    private static final long DAY = 86400000L;
    private static a_2 instance;

    public final Context a_5;
    public final b b_3 = new b();
    /** Days after install. */
    public int c = 10;
    /** Launches. */
    public int d = 10;
    /** Reminder interval in days. */
    public int e_3 = 1;

    private a_2(Context context) {
        a_5 = context.getApplicationContext();
    }

    /**
     * The instance of the context's application (a new application, as in each Robolectric test,
     * gets a new one).
     */
    public static synchronized a_2 a(Context context) {
        if (instance == null || instance.a_5 != context.getApplicationContext()) {
            instance = new a_2(context);
        }
        return instance;
    }

    /**
     * Shows the rate dialog on the activity when the conditions hold.
     *
     * @return true if the dialog was shown
     */
    public boolean b(final Activity activity) {
        SharedPreferences prefs = e.prefs(a_5);
        final long now = System.currentTimeMillis();
        if (!prefs.getBoolean("android_rate_is_agree_show_dialog", true) || e.c(a_5) < d
                || now - prefs.getLong("android_rate_install_date", now) < c * DAY
                || now - prefs.getLong("android_rate_remind_interval", 0L) < e_3 * DAY) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage(b_3.g_3)
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        e.a(a_5).putBoolean("android_rate_is_agree_show_dialog", false).apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + a_5.getPackageName())));
                        } catch (ActivityNotFoundException ignored) {
                            // no store on this device
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        e.a(a_5).putLong("android_rate_remind_interval", now).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        e.a(a_5).putBoolean("android_rate_is_agree_show_dialog", false).apply();
                    }
                })
                .show();
        return true;
    }
}
