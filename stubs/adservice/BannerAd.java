package adservice;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner: a plain labelled box that counts its loads. It fetches
 * nothing.
 */
public class BannerAd extends TextView {

    private int loads;

    public BannerAd(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setPadding(0, 24, 0, 24);
        setBackgroundColor(0xFFFFF59D);
        setTextColor(Color.BLACK);
    }

    public void load() {
        loads++;
        setText("Ad banner (stand-in), load " + loads);
    }
}
