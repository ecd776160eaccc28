package com.selrolio.chaircontrol.ui.fragment;

import static org.junit.Assert.assertEquals;

import com.selrolio.chaircontrol.ChairTest;
import com.selrolio.chaircontrol.R;

import org.junit.Test;

import standin.StandInChair;

public class HeatFragmentTest extends ChairTest {
    private static final int[] BUTTONS = {R.id.button_heat_power, R.id.button_heat_low, R.id.button_heat_medium, R.id.button_heat_high};

    /** Checks that the button of this level, and only it, shows pressed. */
    private void assertLevelShown(int level) {
        for (int i = 0; i < BUTTONS.length; i++) {
            assertEquals(i == level ? R.drawable.button_pressed : R.drawable.button_normal, background(view(BUTTONS[i])));
        }
    }

    @Test
    public void eachLevelWritesItsCodeAndTheReadbackPressesItsButton() {
        open(new StandInChair(), true);
        selectTab(3);
        // The chair reads back its resting code 0x49: off.
        assertLevelShown(0);

        int[] codes = {0x49, 0x46, 0x43, 0x40};
        for (int level : new int[]{1, 2, 3, 0}) {
            click(BUTTONS[level]);
            assertEquals(codes[level], chair.state("HEAT_INTENSITY_CHAR"));
            assertLevelShown(level);
        }
    }

    @Test
    public void theLevelComesBackFromHeatPrefsInANewPage() {
        open(new StandInChair(), true);
        selectTab(3);
        click(R.id.button_heat_medium);
        reopen();

        tabs().getTabAt(3).select();
        // Before any readback, the new page shows the level it took from the prefs, and power
        // turns that heat off.
        assertLevelShown(2);
        click(R.id.button_heat_power);
        assertEquals(0x49, chair.state("HEAT_INTENSITY_CHAR"));
        assertLevelShown(0);
    }
}
