package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: starts the launcher activity in Robolectric, the app's host here,
 * lets its playlist load and prints the track titles that the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        ActivityController<Audioplayer_1585225326_9fab5ccbca> screen =
                Robolectric.buildActivity(Audioplayer_1585225326_9fab5ccbca.class).setup();
        final RecyclerView list = screen.get().findViewById(R.id.track_list);
        // The rows appear only once the playlist has loaded; await starts the services that load
        // it and runs the main looper.
        host.await(() -> list.getChildCount() > 0);
        System.out.println(screen.get().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the rows laid out on screen are children, so a long playlist prints just its
            // visible part.
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
        // The screen goes before the host, so it shuts down while its services still run.
        screen.destroy();
        host.close();
    }
}
