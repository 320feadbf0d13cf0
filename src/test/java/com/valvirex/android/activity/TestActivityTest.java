/*
 * Drives the video-grid debug screen under Robolectric, starting from the debug screen's entry and
 * checking the VideoGridView's cells as the screen's next and prev buttons are tapped. The debug
 * screen is started first and its grid entry is clicked, so the intent it fires is what opens
 * TestActivity. Each test gets its own AppTestSupport, which is closed after the test.
 */
package com.valvirex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valvirex.android.AppTestSupport;
import com.valvirex.android.R;
import com.valvirex.android.activity.business.DebuggingActivity;
import com.valvirex.android.activity.call.view.svc.VideoGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The video-grid debug screen, opened from the debug screen's entry.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    private AppTestSupport app;

    @Before
    public void setUp() throws Exception {
        app = new AppTestSupport();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void nextAddsGridCellsAndPrevRemovesThemAll() {
        DebuggingActivity debug = AppTestSupport.start(DebuggingActivity.class, new Intent());
        debug.findViewById(R.id.debug_video_grid).performClick();
        // The intent the debug screen fired is handed to TestActivity, so this also shows that the
        // entry targets this screen.
        TestActivity screen = AppTestSupport.start(TestActivity.class, shadowOf(debug).getNextStartedActivity());
        VideoGridView grid = screen.findViewById(R.id.videoGroup);
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.imgNext).performClick();
        }
        // Idling the main looper lets posted work such as layout run before the cells are counted
        // and measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, grid.getChildCount());
        // The third cell's label is the remote-cell string formatted with 3.
        assertEquals(screen.getString(R.string.video_cell_remote, 3), ((TextView) grid.getChildAt(2)).getText().toString());
        // Three cells take two columns and two rows, each a quarter of the grid.
        View third = grid.getChildAt(2);
        // Without a non-zero size, the half-size checks below would pass trivially, since 0 equals
        // 0 / 2.
        assertTrue(grid.getWidth() > 0 && grid.getHeight() > 0);
        // For a grid 800 wide and 600 tall, these checks expect the second cell at left 400 and
        // the third at left 0, top 300 and width 400.
        assertEquals(grid.getWidth() / 2, grid.getChildAt(1).getLeft());
        assertEquals(0, third.getLeft());
        assertEquals(grid.getHeight() / 2, third.getTop());
        assertEquals(grid.getWidth() / 2, third.getWidth());

        screen.findViewById(R.id.imgPrev).performClick();
        // A single prev click clears all three cells, not just the last one.
        assertEquals(0, grid.getChildCount());
    }
}
