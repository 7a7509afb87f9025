package jp.ac.qualerio.nctrans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startShowsTheClosedScreenWithTheBaudListInTheBar() {
        start();
        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(2, bar.getNavigationItemCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertEquals("Closed", text(R.id.title));
        assertEquals("connect", text(R.id.bt_conn));
        assertEquals("File", text(R.id.fileload));
        assertEquals(View.INVISIBLE, visibility(R.id.bt_start));
        assertEquals(View.INVISIBLE, visibility(R.id.progressBar));
        assertEquals(0, ((ListView) activity.findViewById(R.id.src_list)).getCount());
    }

    @Test
    public void chosenBaudRateIsStoredHidesTransferAndIsSelectedOnTheNextStart() {
        start();
        activity.findViewById(R.id.bt_start).setVisibility(View.VISIBLE);
        activity.getActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", activity.getSharedPreferences("BaudrateData", Context.MODE_PRIVATE).getString("BAUD", null));
        assertEquals(View.INVISIBLE, visibility(R.id.bt_start));

        controller.pause().stop().destroy();
        start();
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
    }
}
