package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the rate library's preference store, the file "android_rate_pref_file".
 */
public final class e {

    private e() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor a(Context context) {
        return prefs(context).edit();
    }

    /**
     * The number of launches stored so far.
     */
    public static int c(Context context) {
        return prefs(context).getInt("android_rate_launch_times", 0);
    }
}
