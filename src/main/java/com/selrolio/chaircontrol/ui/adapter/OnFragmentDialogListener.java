package com.selrolio.chaircontrol.ui.adapter;

import java.util.Map;

/**
 * Implemented by the activity that hosts a dialog fragment, which sends it what was entered.
 */
public interface OnFragmentDialogListener {
    /**
     * @param dTag       tag of the dialog sending the message
     * @param device     entry of device address and new name
     * @param request    request code of the dialog
     */
    void onDialogMessage(String dTag, Map.Entry<String, String> device, int request);
}
