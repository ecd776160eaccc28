package com.selrolio.chaircontrol.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;

import com.selrolio.chaircontrol.ChairTest;
import com.selrolio.chaircontrol.R;

import org.junit.Test;

import standin.StandInChair;

public class CupHolderFragmentTest extends ChairTest {

    @Test
    public void coolingLightAndColourWriteTheirCodesAndTheIconsFollow() {
        open(new StandInChair(), true);
        selectTab(1);

        // Cooling toggles: the first click leaves 0x5A, the second brings back the resting code
        // 0x5F.
        click(R.id.cooling_icon);
        assertEquals(0x5A, chair.state("CUP_HOLDER_COOL_CHAR"));
        assertEquals(R.drawable.cupholder_cooling_on, background(view(R.id.cooling_icon)));
        click(R.id.cooling_icon);
        assertEquals(0x5F, chair.state("CUP_HOLDER_COOL_CHAR"));
        assertEquals(R.drawable.cupholder_cooling_off, background(view(R.id.cooling_icon)));

        // Each row pairs the code one light click should leave with the icon it shows. Three
        // clicks give the on codes 0x50, 0x5A and 0x5F, and the fourth returns to the resting 0x55
        // with the off icon.
        int[][] steps = {{0x50, R.drawable.cupholder_light_on}, {0x5A, R.drawable.cupholder_light_on},
                {0x5F, R.drawable.cupholder_light_on}, {0x55, R.drawable.cupholder_light_off}};
        for (int[] step : steps) {
            click(R.id.light_icon);
            assertEquals(step[0], chair.state("CUP_HOLDER_LIGHT_CHAR"));
            assertEquals(step[1], background(view(R.id.light_icon)));
        }

        // The picker starts at cyan: full brightness of it is 07 00 FF FF.
        View brightness = view(R.id.bottom);
        // Touching at x equal to the full width picks the right end of the brightness bar; idle
        // lets the queued write run, so the latest written bytes hold the colour.
        touch(brightness, MotionEvent.ACTION_DOWN, brightness.getWidth());
        idle();
        assertArrayEquals(new byte[]{0x07, 0x00, (byte) 0xFF, (byte) 0xFF}, shadowOf(gatt()).getLatestWrittenBytes());

        // The left end of the hues is red; halfway along the brightness is 07 80 00 00.
        touch(view(R.id.top), MotionEvent.ACTION_DOWN, 0);
        // x at half the width gives the expected brightness byte 0x80 for red.
        touch(brightness, MotionEvent.ACTION_DOWN, brightness.getWidth() / 2f);
        idle();
        assertArrayEquals(new byte[]{0x07, (byte) 0x80, 0x00, 0x00}, shadowOf(gatt()).getLatestWrittenBytes());
    }

    @Test
    public void withoutTheColourTheLightOnlySwitchesOnAndOff() {
        open(new StandInChair("CUP_HOLDER_RGB_CHAR"), true);
        selectTab(1);

        click(R.id.light_icon);
        assertEquals(0x50, chair.state("CUP_HOLDER_LIGHT_CHAR"));
        click(R.id.light_icon);
        assertEquals(0x55, chair.state("CUP_HOLDER_LIGHT_CHAR"));
        // No top view means the hue picker is never put on the page for this chair.
        assertNull(view(R.id.top));
    }

    @Test
    public void coolingAndLightComeBackFromCupHolderPrefsInANewPage() {
        open(new StandInChair(), true);
        selectTab(1);
        // After these clicks cooling is on and the light has had two clicks, so it is at 0x5A.
        click(R.id.cooling_icon);
        click(R.id.light_icon);
        click(R.id.light_icon);
        reopen();

        tabs().getTabAt(1).select();
        // The chair's readbacks are still on their way: only the prefs can show cooling on here.
        assertEquals(R.drawable.cupholder_cooling_on, background(view(R.id.cooling_icon)));
        view(R.id.light_icon).performClick();
        idle();
        // Starting from 0x5A, one more click must give the third on code, 0x5F; that shows the
        // page resumed the light cycle from the prefs rather than from the resting code.
        assertEquals(0x5F, chair.state("CUP_HOLDER_LIGHT_CHAR"));
    }
}
