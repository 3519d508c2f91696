package com.brameto.lagutasyarosmalaoffline;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    @Test
    public void launcherShowsTheTracksOfTheArrays() throws Exception {
        Audio597561 activity = new Host().<Audio597561>launch().get();
        Resources res = activity.getResources();
        String[] titles = res.getStringArray(R.array.Audio597561_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio597561_track_descriptions);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; ++i) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) list.getChildAt(i).findViewById(R.id.description)).getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
