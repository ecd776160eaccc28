package com.selrolio.chaircontrol.ui.adapter;

/**
 * Implemented by the activity that hosts the control pages, which send it their control changes
 * and ask it to query their service's characteristics.
 */
public interface OnFragmentInteractionListener {
    /**
     * @param fragment tag of the control that was used
     * @param message  value chosen on that control
     */
    void onFragmentMessage(String fragment, Object message);

    void onFragmentDetach(String tag);

    void onCharacteristicQuery(String service);
}
