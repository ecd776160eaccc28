package com.selrolio.chaircontrol.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.selrolio.chaircontrol.ChairTest;
import com.selrolio.chaircontrol.R;

import org.junit.Test;

import standin.StandInChair;

public class ReclineFragmentTest extends ChairTest {

    /**
     * Touch down at x=1, then idle, so the write and the chair's answers posted to the main looper
     * have run before any assertion.
     */
    private void press(int button) {
        touch(view(button), MotionEvent.ACTION_DOWN, 1);
        idle();
    }

    /**
     * The same for touch up, which makes the resting code be written.
     */
    private void release(int button) {
        touch(view(button), MotionEvent.ACTION_UP, 1);
        idle();
    }

    @Test
    public void holdingAMotorButtonMovesItUntilReleased() {
        open(new StandInChair(), true);
        // Rows of button, characteristic and press code: open buttons write 0x20, close buttons
        // 0x25, and releasing returns each characteristic to its resting 0x2A.
        Object[][] buttons = {
                {R.id.recline_open_button, "POWER_RECLINE_CHAR", 0x20},
                {R.id.recline_close_button, "POWER_RECLINE_CHAR", 0x25},
                {R.id.lumbar_open_button, "LUMBAR_CHAR", 0x20},
                {R.id.lumbar_close_button, "LUMBAR_CHAR", 0x25},
                {R.id.head_rest_open_button, "HEAD_REST_CHAR", 0x20},
                {R.id.head_rest_close_button, "HEAD_REST_CHAR", 0x25}};
        for (Object[] button : buttons) {
            int id = (Integer) button[0];
            String characteristic = (String) button[1];

            // The looper is not run here, so the pressed look set by the touch can be cleared
            // before the chair's answers arrive.
            touch(view(id), MotionEvent.ACTION_DOWN, 1);
            // Only the chair's echo of the press marks the button again.
            view(id).setBackground(null);
            // Runs the chair's queued answers, including the notification that should mark the
            // button pressed.
            idle();
            assertEquals(button[2], chair.state(characteristic));
            assertEquals(R.drawable.button_pressed, background(view(id)));

            release(id);
            assertEquals(0x2A, chair.state(characteristic));
            assertEquals(R.drawable.button_normal, background(view(id)));
        }

        // Home writes 0x20 on press and its resting 0x25 on release, and its image switches
        // between on and off.
        ImageButton home = (ImageButton) view(R.id.button_home_power);
        press(R.id.button_home_power);
        assertEquals(0x20, chair.state("RECLINE_HOME_CHAR"));
        assertEquals(R.drawable.home_button_on, shadowOf(home.getDrawable()).getCreatedFromResId());
        release(R.id.button_home_power);
        assertEquals(0x25, chair.state("RECLINE_HOME_CHAR"));
        assertEquals(R.drawable.home_button_off, shadowOf(home.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void memoryButtonsWriteBothMemoriesAndTheirEchoesMarkAndClearTheButtons() {
        open(new StandInChair(), true);
        // All six memory buttons; each must be back to normal after every release.
        int[] memoryButtons = {R.id.memory_set_button, R.id.memory_go_button, R.id.memory_one_set_button,
                R.id.memory_one_go_button, R.id.memory_two_set_button, R.id.memory_two_go_button};
        // button, single memory code, multiple memory code, the button that the echoes mark
        int[][] presses = {
                {R.id.memory_set_button, 0x20, 0x20, R.id.memory_one_set_button},
                {R.id.memory_go_button, 0x25, 0x25, R.id.memory_one_go_button},
                {R.id.memory_two_set_button, 0x30, 0x2A, R.id.memory_two_set_button},
                {R.id.memory_two_go_button, 0x30, 0x2F, R.id.memory_two_go_button}};
        // For example, the second row: memory_go writes 0x25 to both characteristics and the
        // echoes mark memory_one_go. memory_two_set instead writes 0x30 single and 0x2A multiple.
        // Each release writes 0x30 to both, which clears every memory button.
        for (int[] press : presses) {
            press(press[0]);
            assertEquals(press[1], chair.state("RECLINE_SINGLE_MEMORY_CHAR"));
            assertEquals(press[2], chair.state("RECLINE_MULTIPLE_MEMORY_CHAR"));
            assertEquals(R.drawable.button_pressed, background(view(press[3])));

            release(press[0]);
            assertEquals(0x30, chair.state("RECLINE_SINGLE_MEMORY_CHAR"));
            assertEquals(0x30, chair.state("RECLINE_MULTIPLE_MEMORY_CHAR"));
            for (int button : memoryButtons) {
                assertEquals(R.drawable.button_normal, background(view(button)));
            }
        }
    }

    @Test
    public void withoutLumbarTheHeadRestStillWorks() {
        // This chair is built without LUMBAR_CHAR.
        open(new StandInChair("LUMBAR_CHAR"), true);

        assertEquals(View.GONE, view(R.id.stub_motor_lumbar).getVisibility());
        press(R.id.head_rest_open_button);
        assertEquals(0x20, chair.state("HEAD_REST_CHAR"));
    }
}
