/*
 * Opens the control page on tab 2 and checks the massage controls. Power writes an intensity code,
 * swaps the power image and presses an intensity button. Each intensity and mode button writes its
 * code and becomes the pressed one of its group. Mode buttons are ignored while power is off, and
 * power still works on a chair without the mode characteristic. A reopened page takes its state
 * from the chair's readbacks, or before any readback, from saved prefs.
 */
package com.selrolio.chaircontrol.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import com.selrolio.chaircontrol.ChairTest;
import com.selrolio.chaircontrol.R;

import org.junit.Test;

import standin.StandInChair;

public class MassageFragmentTest extends ChairTest {
    /**
     * The order of both arrays sets the indexes that pressed() reports: 0 is pulse or low, 2 is
     * steady or high.
     */
    private static final int[] MODES = {R.id.button_massage_pulse, R.id.button_massage_wave, R.id.button_massage_steady};
    private static final int[] INTENSITIES = {R.id.button_massage_low, R.id.button_massage_medium, R.id.button_massage_high};

    /**
     * Returns the index of the last button in the group whose background is the pressed drawable,
     * or -1 when none is.
     */
    private int pressed(int[] group) {
        int pressed = -1;
        for (int i = 0; i < group.length; i++) {
            if (background(view(group[i])) == R.drawable.button_pressed) {
                pressed = i;
            }
        }
        return pressed;
    }

    /**
     * Reads which drawable resource the power button's image was created from.
     */
    private int powerImage() {
        return shadowOf(((ImageButton) view(R.id.massage_power_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void powerIntensityAndModeWriteTheirCodes() {
        open(new StandInChair(), true);
        selectTab(2);

        // Power on from off writes 0x36, the same code as high, and presses index 2, the high
        // button.
        click(R.id.massage_power_button);
        assertEquals(0x36, chair.state("MASSAGE_INTENSITY_CHAR"));
        assertEquals(R.drawable.power_button_on, powerImage());
        assertEquals(2, pressed(INTENSITIES));

        // Codes in INTENSITIES order: low 0x3A, medium 0x38, high 0x36.
        int[] intensityCodes = {0x3A, 0x38, 0x36};
        for (int i = 0; i < INTENSITIES.length; i++) {
            click(INTENSITIES[i]);
            assertEquals(intensityCodes[i], chair.state("MASSAGE_INTENSITY_CHAR"));
            assertEquals(i, pressed(INTENSITIES));
        }
        // Codes in MODES order: pulse 0x34, wave 0x30, steady 0x32. The loop runs backwards, so
        // pulse comes last and writes the resting 0x34 again; only its pressed index shows that it
        // took effect.
        int[] modeCodes = {0x34, 0x30, 0x32};
        for (int i = MODES.length - 1; i >= 0; i--) {
            click(MODES[i]);
            assertEquals(modeCodes[i], chair.state("MASSAGE_MODE_CHAR"));
            assertEquals(i, pressed(MODES));
        }

        click(R.id.massage_power_button);
        // Power off writes the resting 0x3C and leaves no intensity button pressed.
        assertEquals(0x3C, chair.state("MASSAGE_INTENSITY_CHAR"));
        assertEquals(R.drawable.power_button_off, powerImage());
        assertEquals(-1, pressed(INTENSITIES));
    }

    @Test
    public void modeButtonsDoNothingWhileOff() {
        open(new StandInChair(), true);
        selectTab(2);

        click(R.id.button_massage_wave);

        // The mode keeps its resting 0x34 and no mode button is pressed.
        assertEquals(0x34, chair.state("MASSAGE_MODE_CHAR"));
        assertEquals(-1, pressed(MODES));
    }

    @Test
    public void powerWorksOnAChairWithoutTheModeCharacteristic() {
        // This chair is built without MASSAGE_MODE_CHAR.
        open(new StandInChair("MASSAGE_MODE_CHAR"), true);
        selectTab(2);

        click(R.id.massage_power_button);

        assertEquals(0x36, chair.state("MASSAGE_INTENSITY_CHAR"));
        assertEquals(R.drawable.power_button_on, powerImage());
        assertEquals(2, pressed(INTENSITIES));
    }

    @Test
    public void aNewPageShowsTheChairsReadbacks() {
        open(new StandInChair(), true);
        selectTab(2);
        // Medium is pressed without a power click first; after reopening, the readbacks must show
        // power on, with medium and wave both at index 1.
        click(R.id.button_massage_medium);
        click(R.id.button_massage_wave);
        reopen();

        // The new page starts off; only the chair's readbacks turn it on.
        selectTab(2);
        assertEquals(R.drawable.power_button_on, powerImage());
        assertEquals(1, pressed(INTENSITIES));
        assertEquals(1, pressed(MODES));
    }

    @Test
    public void theModeComesBackFromMassagePrefsInANewPage() {
        open(new StandInChair(), true);
        selectTab(2);
        click(R.id.massage_power_button);
        click(R.id.button_massage_steady);
        reopen();

        tabs().getTabAt(2).select();
        // Before any readback, power on shows the mode that the new page took from the prefs.
        view(R.id.massage_power_button).performClick();
        // Steady is index 2 in MODES.
        assertEquals(2, pressed(MODES));
    }
}
