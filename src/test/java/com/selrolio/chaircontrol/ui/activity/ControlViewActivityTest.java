/*
 * Opens ControlViewActivity against StandInChair and checks its tabs, the naming dialog,
 * disconnecting, a dropped link and the help menu.
 */
package com.selrolio.chaircontrol.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selrolio.chaircontrol.ChairTest;
import com.selrolio.chaircontrol.R;
import com.selrolio.chaircontrol.libs.PreferenceSaver;
import com.selrolio.chaircontrol.ui.fragment.NameReclinerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInChair;

public class ControlViewActivityTest extends ChairTest {

    /**
     * Runs pending transactions first, so a dialog just shown or dismissed is found or gone; null
     * means no naming dialog is up.
     */
    private DialogFragment nameDialog() {
        FragmentManager fragments = activity.getFragmentManager();
        fragments.executePendingTransactions();
        return (DialogFragment) fragments.findFragmentByTag("NameReclinerFragment");
    }

    @Test
    public void connectingShowsOneTabPerKnownServiceAndEachPagesControls() {
        open(new StandInChair(), true);

        // The chair's Generic Access service comes first in discovery and is skipped.
        String[] titles = {"Recline", "Cup Holder", "Massage", "Heat"};
        // One tab for each of the four known services, in discovery order.
        assertEquals(titles.length, tabs().getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs().getTabAt(i).getText().toString());
        }
        assertTrue(view(R.id.recline_open_button).isShown());
        assertTrue(view(R.id.button_home_power).isShown());
        // The cup holder page's views are not in the hierarchy while the Recline tab is selected;
        // they appear once its own tab is.
        assertNull(view(R.id.cooling_icon));

        selectTab(1);
        assertTrue(view(R.id.cooling_icon).isShown());
        assertTrue(view(R.id.top).isShown());
    }

    @Test
    public void anUnknownChairIsNamedAndRenamed() {
        // The chair is not saved, so the screen opens the naming dialog at once.
        open(new StandInChair(), false);
        EditText name = nameDialog().getDialog().findViewById(R.id.recliner_name);

        // An empty name is refused with a toast, and nothing is saved.
        nameDialog().getDialog().findViewById(R.id.submit_new_name_button).performClick();
        assertEquals("You must name your device in-order to save it.", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceSaver.loadMap(app).isEmpty());

        name.setText(CHAIR_NAME);
        // A name is saved under the chair's address, closes the dialog and updates the header.
        nameDialog().getDialog().findViewById(R.id.submit_new_name_button).performClick();
        assertEquals(CHAIR_NAME, PreferenceSaver.loadMap(app).get(StandInChair.ADDRESS));
        assertNull(nameDialog());
        assertEquals(CHAIR_NAME, ((TextView) view(R.id.selected_device_name)).getText().toString());

        // Rename opens the dialog again, filled with the saved name.
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        EditText renamed = nameDialog().getDialog().findViewById(R.id.recliner_name);
        assertEquals(CHAIR_NAME, renamed.getText().toString());
    }

    @Test
    public void theDialogFromNewInstanceIsPrefilledWithTheName() {
        open(new StandInChair(), true);

        // Shown under the tag nameDialog looks for, with request code 0.
        NameReclinerFragment.newInstance(CHAIR_NAME, StandInChair.ADDRESS, 0).show(activity.getFragmentManager(), "NameReclinerFragment");

        EditText name = nameDialog().getDialog().findViewById(R.id.recliner_name);
        assertEquals(CHAIR_NAME, name.getText().toString());
    }

    @Test
    public void aSavedChairOpensWithItsNameAndNoDialog() {
        open(new StandInChair(), true);

        assertNull(nameDialog());
        assertEquals(CHAIR_NAME, ((TextView) view(R.id.selected_device_name)).getText().toString());
    }

    @Test
    public void disconnectClosesTheLinkAndTheScreen() {
        open(new StandInChair(), true);

        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        // Lets the disconnect callback run before the checks.
        idle();

        // A chosen disconnect closes the GATT client and finishes the screen without the alert
        // that a dropped link shows.
        assertTrue(shadowOf(gatt()).isClosed());
        assertFalse(shadowOf(gatt()).isConnected());
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDroppedLinkShowsTheDialogWhoseOkClosesTheScreen() {
        open(new StandInChair(), true);

        // The chair ends the link itself, so the screen shows an alert and stays open until OK is
        // pressed.
        chair.dropLink();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpOpensTheHelpPage() {
        open(new StandInChair(), true);

        shadowOf(activity).clickMenuItem(R.id.action_help_connected);

        // The help item starts HelpActivity; the check reads the next started intent, not a
        // running screen.
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
