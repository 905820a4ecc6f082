package com.m.arrafifrajendra.kumpulanlagupopminang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The song list's column count on phones and tablets. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A list 2600 pixels wide, with at least two columns, once it is laid out; with reattach, once
     * it is taken off the screen and put back.
     */
    private static int laidOutSpanCount(boolean reattach) {
        // A fresh activity on each call, so the reattach run starts from a new layout manager and
        // not from the first run's count.
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layout);
        ViewGroup.LayoutParams size = new ViewGroup.LayoutParams(2600, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.setContentView(list, size);
        // The layout pass is posted to the main looper; without running it, the span count would
        // still be the constructor's 2.
        shadowOf(Looper.getMainLooper()).idle();
        if (reattach) {
            ViewGroup parent = (ViewGroup) list.getParent();
            parent.removeView(list);
            // Adding the list back with the same size attaches it again, which must not change the
            // count already chosen.
            parent.addView(list, size);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return layout.getSpanCount();
    }

    @Test
    public void phonesKeepTheGivenCount() {
        // Under the default qualifiers the device is not a tablet, so the given count stays.
        assertEquals(2, laidOutSpanCount(false));
    }

    /**
     * A 1280 pixel screen aims at 640 pixel columns: 2600 / 4 = 650 comes closest, and it stays
     * so when the list is attached again.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
    public void tabletsTakeTheCountWhoseColumnsComeClosestToTheTarget() {
        assertEquals(4, laidOutSpanCount(false));
        assertEquals(4, laidOutSpanCount(true));
    }
}
