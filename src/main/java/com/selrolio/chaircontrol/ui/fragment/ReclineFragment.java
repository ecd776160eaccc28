/*
 * Builds a control panel of press-and-hold recline, head rest, lumbar, home and memory buttons
 * whose sizes come from the screen. It shows only the button groups that a discovery callback
 * reports as available, and forwards presses to the host activity. onCreateView must run first: it
 * stores the root view and the button dimensions that setFunctions later applies.
 * onCharacteristicDiscovery copies flags into availableOptions and then calls setFunctions, which
 * binds the button fields and registers this fragment as their touch listener. onTouch turns each
 * press into a start message and each release or cancel into a stop message for the host listener,
 * while onActivityMessage mirrors state reported for a characteristic id by switching the same
 * buttons between pressed and normal backgrounds.
 */
package com.selrolio.chaircontrol.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selrolio.chaircontrol.R;
import com.selrolio.chaircontrol.data.ReclinerGattAttributes;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentInteractionListener;

/**
 * One instance acts as the touch listener for every bound button, so a single onTouch dispatches
 * on the view id. The host context must implement OnFragmentInteractionListener or attaching
 * fails.
 */
public class ReclineFragment extends Fragment implements View.OnTouchListener {

    /**
     * Serves as the log tag and also as the prefix of every message name sent to the listener, so
     * a name reads as the simple class name followed by a group such as HeadRest.
     */
    private static final String TAG = ReclineFragment.class.getSimpleName();
    /**
     * Availability flags indexed by feature as setFunctions reads them: 0 recline, 1 lumbar, 2
     * head rest, 3 home, 4 single memory set and go, 5 memory one and two. All start false, so no
     * group is bound until discovery reports.
     */
    private final boolean[] availableOptions = {false, false, false, false, false, false};
    /**
     * Side length in pixels of the square home button; the feature icons are sized at 35 percent
     * of it.
     */
    private int ImageButtonWidth;
    /**
     * Button fields stay null until setFunctions binds the group whose flag is true; onTouch and
     * onActivityMessage expect the field for the group they handle to be bound already.
     */
    private LinearLayout mMemorySetButton;
    private LinearLayout mMemoryTwoSetButton;
    private LinearLayout mMemoryTwoGoButton;
    private LinearLayout mMemoryOneSetButton;
    private LinearLayout mMemoryOneGoButton;
    private LinearLayout mMemoryGoButton;
    private ImageButton mHomeButton;
    private LinearLayout mReclineOpenButton;
    private LinearLayout mReclineCloseButton;
    private LinearLayout mHeadRestOpenButton;
    private LinearLayout mHeadRestCloseButton;
    private LinearLayout mLumbarOpenButton;
    private LinearLayout mLumbarCloseButton;
    /**
     * Root view inflated in onCreateView; setFunctions looks up every stub, label and button
     * inside it.
     */
    private View mMainView;
    /**
     * Host activity, set in onAttach and cleared in onDetach, which receives every button message.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Text button size in pixels, computed once in onCreateView and applied to every text button
     * in setFunctions.
     */
    private int recline_button_width;
    private int recline_button_height;
    /**
     * Display density, used to turn pixel widths into dp for fonts and to scale fixed offsets in
     * pixel sizes.
     */
    private float density;
    /**
     * Text size in dp applied to every button label and group title.
     */
    private int recline_button_font_size;

    public ReclineFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout without attaching it to the container, then derives all button
     * dimensions from the full display size, clamped to a 16:9 box.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_recline, container, false);

        // Display size in pixels, not the container's size, drives the layout, so the sizes are
        // known before any measure pass.
        WindowManager wm = (WindowManager) mMainView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        density = mMainView.getResources().getDisplayMetrics().density;
        // Worked example on a 1080 by 1920 screen at density 3: width = (int)(1080 / 4.7) = 229
        // and height = (int)(1920 / 14.25) = 134.
        recline_button_width = (int) (size.x / 4.7);

        recline_button_height = (int) (size.y / 14.25);

        // Clamps to 16:9: a width above 16/9 of the height is cut down, otherwise a height above
        // 9/16 of the width is cut. In the example 229 is not above (int)(16 * 134 / 9) = 238, but
        // 134 is above (int)(229 * 9 / 16) = 128, so the height becomes 128.
        if (recline_button_width > (int) (16 * recline_button_height / 9d)) {
            recline_button_width = (int) (16 * recline_button_height / 9d);
        } else if (recline_button_height > (int) (recline_button_width * 9 / 16d)) {
            recline_button_height = (int) (recline_button_width * 9 / 16d);
        }
        // Converts the pixel width to dp and takes a fifth, truncated: (int)(229 / 3 / 5) = 15 in
        // the example.
        recline_button_font_size = (int) ((double) recline_button_width / density / 5.0);
        // Linear mix of button width and density: 229 * 1.0034 + 3 * 16.055 - 0.89 = 277.05,
        // truncated to 277 in the example.
        ImageButtonWidth = (int) (recline_button_width * 1.0034 + density * 16.055 - .89);
        // No buttons are bound here; that waits for onCharacteristicDiscovery, which relies on
        // mMainView and the sizes set by this call.
        return mMainView;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the listener, since
        // every touch forwards to it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops the fragment from keeping the detached host reachable.
        mListener = null;
    }

    /**
     * Maps each bound button to a message group and value. A press sends a start value and shows
     * the pressed background; a lift or cancel sends the group's stop value and restores the
     * normal background. Returning true consumes the whole gesture, which is what lets ACTION_UP
     * and ACTION_CANCEL for the same view reach this listener.
     */
    @Override
    public boolean onTouch(final View bView, MotionEvent event) {
        // Compared without masking, so moves and pointer-specific actions match neither branch but
        // are still consumed by the final return.
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            Log.i(TAG, "handling the touch");
            switch (bView.getId()) {

                // Open and close send 0 and 1 for their group, and the release branch sends 2 for
                // either. For example, holding head rest open sends HeadRest 0 and then HeadRest
                // 2.
                case R.id.head_rest_open_button: {
                    // A drawable is fetched from resources with a null theme on every event rather
                    // than cached.
                    mHeadRestOpenButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mListener.onFragmentMessage(TAG + "HeadRest", 0);
                    break;
                }
                case R.id.head_rest_close_button: {
                    mHeadRestCloseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mListener.onFragmentMessage(TAG + "HeadRest", 1);
                    break;
                }
                case R.id.recline_open_button: {
                    mReclineOpenButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mListener.onFragmentMessage(TAG + "Recline", 0);
                    break;
                }
                case R.id.recline_close_button: {
                    mReclineCloseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mListener.onFragmentMessage(TAG + "Recline", 1);
                    break;
                }
                case R.id.lumbar_open_button: {
                    mLumbarOpenButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mListener.onFragmentMessage(TAG + "Lumbar", 0);
                    break;
                }
                case R.id.lumbar_close_button: {
                    mLumbarCloseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mListener.onFragmentMessage(TAG + "Lumbar", 1);
                    break;
                }
                // Memory values on press: set 0, go 1, memory one set 0, memory one go 1, memory
                // two set 2, memory two go 3. The single set and go pair and memory one send the
                // same values.
                case R.id.memory_set_button: {
                    mMemorySetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mListener.onFragmentMessage(TAG + "Memory", 0);
                    break;
                }
                case R.id.memory_go_button: {
                    mMemoryGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mListener.onFragmentMessage(TAG + "Memory", 1);
                    break;
                }
                case R.id.memory_one_set_button: {
                    mMemoryOneSetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mListener.onFragmentMessage(TAG + "Memory", 0);
                    break;
                }
                case R.id.memory_one_go_button: {
                    mMemoryOneGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mListener.onFragmentMessage(TAG + "Memory", 1);
                    break;
                }
                case R.id.memory_two_set_button: {
                    mMemoryTwoSetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mListener.onFragmentMessage(TAG + "Memory", 2);
                    break;
                }
                case R.id.memory_two_go_button: {
                    mMemoryTwoGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mListener.onFragmentMessage(TAG + "Memory", 3);
                    break;
                }
                // Home swaps the image resource instead of the background and sends 0 on press; as
                // the last case it needs no break.
                case R.id.button_home_power: {
                    mHomeButton.setImageResource(R.drawable.home_button_on);
                    mListener.onFragmentMessage(TAG + "Home", 0);
                }
            }
        } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            Log.i(TAG, "Touch end");
            switch (bView.getId()) {

                // Every recline, head rest and lumbar release sends 2 for its group, whichever
                // direction was held.
                case R.id.head_rest_open_button: {
                    mHeadRestOpenButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mListener.onFragmentMessage(TAG + "HeadRest", 2);
                    break;
                }
                case R.id.head_rest_close_button: {
                    mHeadRestCloseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mListener.onFragmentMessage(TAG + "HeadRest", 2);
                    break;
                }
                case R.id.recline_open_button: {
                    mReclineOpenButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mListener.onFragmentMessage(TAG + "Recline", 2);
                    break;
                }
                case R.id.recline_close_button: {
                    mReclineCloseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mListener.onFragmentMessage(TAG + "Recline", 2);
                    break;
                }
                case R.id.lumbar_open_button: {
                    mLumbarOpenButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mListener.onFragmentMessage(TAG + "Lumbar", 2);
                    break;
                }
                case R.id.lumbar_close_button: {
                    mLumbarCloseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mListener.onFragmentMessage(TAG + "Lumbar", 2);
                    break;
                }
                // All six memory buttons release with 4, so the release value alone does not say
                // which memory button ended.
                case R.id.memory_set_button: {
                    mMemorySetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mListener.onFragmentMessage(TAG + "Memory", 4);
                    break;
                }
                case R.id.memory_go_button: {
                    mMemoryGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mListener.onFragmentMessage(TAG + "Memory", 4);
                    break;
                }
                case R.id.memory_one_set_button: {
                    mMemoryOneSetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mListener.onFragmentMessage(TAG + "Memory", 4);
                    break;
                }
                case R.id.memory_one_go_button: {
                    mMemoryOneGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mListener.onFragmentMessage(TAG + "Memory", 4);
                    break;
                }
                case R.id.memory_two_set_button: {
                    mMemoryTwoSetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mListener.onFragmentMessage(TAG + "Memory", 4);
                    break;
                }
                case R.id.memory_two_go_button: {
                    mMemoryTwoGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mListener.onFragmentMessage(TAG + "Memory", 4);
                    break;
                }
                // Home release sends 1 and shows the off image, the same image onActivityMessage
                // shows for data 25 on the home characteristic.
                case R.id.button_home_power: {
                    mHomeButton.setImageResource(R.drawable.home_button_off);
                    mListener.onFragmentMessage(TAG + "Home", 1);
                }
            }
        }
        return true;
    }

    /**
     * Mirrors reported state onto the buttons. id selects the characteristic by comparing it with
     * the strings ReclinerGattAttributes returns for each name, and data picks which buttons turn
     * pressed or normal; unmatched ids or data change nothing.
     */
    public void onActivityMessage(String data, String id) {
        Log.i(TAG, data);
        // The lookups run on every call. A null lookup result only makes that branch never match,
        // since id.equals(null) is false.
        final String power_recline_char = ReclinerGattAttributes.lookupByName("POWER_RECLINE_CHAR");
        final String head_rest_char = ReclinerGattAttributes.lookupByName("HEAD_REST_CHAR");
        final String lumbar_char = ReclinerGattAttributes.lookupByName("LUMBAR_CHAR");
        final String recline_home_char = ReclinerGattAttributes.lookupByName("RECLINE_HOME_CHAR");
        final String recline_multiple_memory_char = ReclinerGattAttributes.lookupByName("RECLINE_MULTIPLE_MEMORY_CHAR");
        final String recline_single_memory_char = ReclinerGattAttributes.lookupByName("RECLINE_SINGLE_MEMORY_CHAR");

        // Recline, head rest and lumbar share one code set: 20 presses open, 25 presses close, and
        // 2A resets both. Each branch needs its buttons bound by setFunctions.
        if (id.equals(power_recline_char)) {
            // A switch on a String matches with equals, so case matters: 2a would not match the 2A
            // case.
            switch (data) {
                case "20": {
                    mReclineOpenButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    break;
                }
                case "25": {
                    mReclineCloseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    break;
                }
                case "2A": {
                    mReclineOpenButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mReclineCloseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                }
            }
        } else if (id.equals(head_rest_char)) {
            switch (data) {
                case "20": {
                    mHeadRestOpenButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    break;
                }
                case "25": {
                    mHeadRestCloseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    break;
                }
                case "2A": {
                    mHeadRestOpenButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mHeadRestCloseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                }
            }
        } else if (id.equals(lumbar_char)) {
            switch (data) {
                case "20": {
                    mLumbarOpenButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    break;
                }
                case "25": {
                    mLumbarCloseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    break;
                }
                case "2A": {
                    mLumbarOpenButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mLumbarCloseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                }
            }
        } else if (id.equals(recline_home_char)) {
            // Home has only on and off images: 20 shows on, 25 shows off, and there is no reset
            // code.
            switch (data) {
                case "20": {
                    mHomeButton.setImageResource(R.drawable.home_button_on);
                    break;
                }
                case "25": {
                    mHomeButton.setImageResource(R.drawable.home_button_off);
                    break;
                }
            }
        } else if (id.equals(recline_multiple_memory_char)) {
            // For memory one and two, 20, 25, 2A and 2F press set one, go one, set two and go two
            // in turn, each leaving the other three untouched; 30 resets all four.
            switch (data) {
                case "20": {
                    mMemoryOneSetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    break;
                }
                case "25": {
                    mMemoryOneGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    break;
                }
                case "2A": {
                    mMemoryTwoSetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    break;
                }
                case "2F": {
                    mMemoryTwoGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    break;

                }
                case "30": {
                    mMemoryOneGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mMemoryOneSetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mMemoryTwoGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mMemoryTwoSetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                }
            }
        } else if (id.equals(recline_single_memory_char)) {
            // Single memory keeps set and go exclusive: 20 presses set and clears go, 25 does the
            // reverse, and 30 clears both.
            switch (data) {
                case "20": {
                    mMemoryGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mMemorySetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    break;
                }
                case "25": {
                    mMemoryGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                    mMemorySetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    break;
                }
                case "30": {
                    mMemoryGoButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                    mMemorySetButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                }
            }
        }
    }

    /**
     * Reveals each available feature group by making its stub visible, binds its buttons, sizes
     * them and their labels, and registers this fragment for their touches. Flags are acted on
     * only when true, so a group shown once stays shown even if a later discovery reports it
     * false.
     */
    private void setFunctions() {
        if (availableOptions[0]) {
            // Labels use COMPLEX_UNIT_DIP, so recline_button_font_size is read as dp and scaled by
            // density again on screen.
            mMainView.findViewById(R.id.stub_motor_recline).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.button_recline_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);

            mReclineOpenButton = mMainView.findViewById(R.id.recline_open_button);
            // Fresh LinearLayout.LayoutParams replace any margins or weight from the layout file
            // with a fixed pixel size.
            mReclineOpenButton.setLayoutParams(new LinearLayout.LayoutParams(recline_button_width, recline_button_height));
            mReclineOpenButton.setOnTouchListener(this);
            ((TextView) mMainView.findViewById(R.id.button_recline_open_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);

            mReclineCloseButton = mMainView.findViewById(R.id.recline_close_button);
            mReclineCloseButton.setLayoutParams(new LinearLayout.LayoutParams(recline_button_width, recline_button_height));
            mReclineCloseButton.setOnTouchListener(this);
            ((TextView) mMainView.findViewById(R.id.button_recline_close_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            // Icons are square at 35 percent of ImageButtonWidth: (int)(277 * 0.35) = 96 px in the
            // example.
            mMainView.findViewById(R.id.iconRecline).setLayoutParams(new LinearLayout.LayoutParams((int) (ImageButtonWidth * .35), (int) (ImageButtonWidth * .35)));

        }
        // When lumbar is available its placeholder is removed. Otherwise, when head rest is
        // available, the placeholder is kept and given a fixed width and the button height.
        if (availableOptions[1]) {
            mMainView.findViewById(R.id.missing_motor_lumbar).setVisibility(View.GONE);
            mMainView.findViewById(R.id.stub_motor_lumbar).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.button_lumbar_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);

            mLumbarOpenButton = mMainView.findViewById(R.id.lumbar_open_button);
            mLumbarOpenButton.setLayoutParams(new LinearLayout.LayoutParams(recline_button_width, recline_button_height));
            mLumbarOpenButton.setOnTouchListener(this);
            ((TextView) mMainView.findViewById(R.id.button_lumbar_open_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);

            mLumbarCloseButton = mMainView.findViewById(R.id.lumbar_close_button);
            mLumbarCloseButton.setLayoutParams(new LinearLayout.LayoutParams(recline_button_width, recline_button_height));
            mLumbarCloseButton.setOnTouchListener(this);
            ((TextView) mMainView.findViewById(R.id.button_lumbar_close_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mMainView.findViewById(R.id.iconLumbar).setLayoutParams(new LinearLayout.LayoutParams((int) (ImageButtonWidth * .35), (int) (ImageButtonWidth * .35)));

        } else if (availableOptions[2]) {
            // Example: 229 * 0.7025 + 3 * 45.903 + 26.54 = 325.12, so the placeholder is 325 px
            // wide by 128 px high.
            int margin_width = (int) (recline_button_width * .7025 + density * 45.903 + 26.54);
            mMainView.findViewById(R.id.missing_motor_lumbar).setLayoutParams(new LinearLayout.LayoutParams(margin_width, recline_button_height));
        }
        if (availableOptions[2]) {
            mMainView.findViewById(R.id.stub_motor_headrest).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.button_headrest_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);

            mHeadRestOpenButton = mMainView.findViewById(R.id.head_rest_open_button);
            mHeadRestOpenButton.setLayoutParams(new LinearLayout.LayoutParams(recline_button_width, recline_button_height));
            mHeadRestOpenButton.setOnTouchListener(this);
            ((TextView) mMainView.findViewById(R.id.button_headrest_open_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);

            mHeadRestCloseButton = mMainView.findViewById(R.id.head_rest_close_button);
            mHeadRestCloseButton.setLayoutParams(new LinearLayout.LayoutParams(recline_button_width, recline_button_height));
            mHeadRestCloseButton.setOnTouchListener(this);
            ((TextView) mMainView.findViewById(R.id.button_headrest_close_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);

            mMainView.findViewById(R.id.iconHeadrest).setLayoutParams(new LinearLayout.LayoutParams((int) (ImageButtonWidth * .35), (int) (ImageButtonWidth * .35)));

        }
        // Home and both memory flags each make the shared memory container visible, so any one of
        // indices 3, 4 or 5 shows it.
        if (availableOptions[3]) {
            mMainView.findViewById(R.id.memory).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.stub_home_button).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.button_home_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);

            mHomeButton = mMainView.findViewById(R.id.button_home_power);
            // Home is square with ImageButtonWidth on each side, 277 px in the example, unlike the
            // rectangular text buttons.
            mHomeButton.setLayoutParams(new LinearLayout.LayoutParams(ImageButtonWidth, ImageButtonWidth));
            mHomeButton.setOnTouchListener(this);
        }
        // Index 4 binds the single set and go pair, which onTouch reports as Memory 0 and 1.
        if (availableOptions[4]) {
            mMainView.findViewById(R.id.memory).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.stub_memory_set).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.button_set_memory_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mMemorySetButton = mMainView.findViewById(R.id.memory_set_button);
            mMemorySetButton.setLayoutParams(new LinearLayout.LayoutParams(recline_button_width, recline_button_height));
            mMemorySetButton.setOnTouchListener(this);
            ((TextView) mMainView.findViewById(R.id.button_memory_set_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);

            mMainView.findViewById(R.id.stub_memory_go).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.button_go_memory_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mMemoryGoButton = mMainView.findViewById(R.id.memory_go_button);
            mMemoryGoButton.setLayoutParams(new LinearLayout.LayoutParams(recline_button_width, recline_button_height));
            mMemoryGoButton.setOnTouchListener(this);
            ((TextView) mMainView.findViewById(R.id.button_memory_go_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
        }
        // Index 5 binds both numbered rows together; no flag shows one row alone.
        if (availableOptions[5]) {
            mMainView.findViewById(R.id.memory).setVisibility(View.VISIBLE);
            mMainView.findViewById(R.id.stub_memory_one).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.button_memory_one_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mMemoryOneSetButton = mMainView.findViewById(R.id.memory_one_set_button);
            mMemoryOneSetButton.setLayoutParams(new LinearLayout.LayoutParams(recline_button_width, recline_button_height));
            mMemoryOneSetButton.setOnTouchListener(this);
            ((TextView) mMainView.findViewById(R.id.button_memory_one_set_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mMemoryOneGoButton = mMainView.findViewById(R.id.memory_one_go_button);
            mMemoryOneGoButton.setLayoutParams(new LinearLayout.LayoutParams(recline_button_width, recline_button_height));
            mMemoryOneGoButton.setOnTouchListener(this);
            ((TextView) mMainView.findViewById(R.id.button_memory_one_go_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);

            mMainView.findViewById(R.id.stub_memory_two).setVisibility(View.VISIBLE);
            ((TextView) mMainView.findViewById(R.id.button_memory_two_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mMemoryTwoSetButton = mMainView.findViewById(R.id.memory_two_set_button);
            mMemoryTwoSetButton.setLayoutParams(new LinearLayout.LayoutParams(recline_button_width, recline_button_height));
            mMemoryTwoSetButton.setOnTouchListener(this);
            ((TextView) mMainView.findViewById(R.id.button_memory_two_set_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
            mMemoryTwoGoButton = mMainView.findViewById(R.id.memory_two_go_button);
            mMemoryTwoGoButton.setLayoutParams(new LinearLayout.LayoutParams(recline_button_width, recline_button_height));
            mMemoryTwoGoButton.setOnTouchListener(this);
            ((TextView) mMainView.findViewById(R.id.button_memory_two_go_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, recline_button_font_size);
        }

    }

    /**
     * Copies each reported flag into availableOptions by key, then rebuilds the visible groups.
     * Keys must lie in 0 to 5 or the array store throws, and options absent from the array keep
     * their previous value.
     */
    public void onCharacteristicDiscovery(SparseBooleanArray sparseBooleanArray) {
        Log.i(TAG, "Characteristic call back" + sparseBooleanArray.size());
        for (int i = 0; i < sparseBooleanArray.size(); i++) {
            final int type = sparseBooleanArray.keyAt(i);
            availableOptions[type] = sparseBooleanArray.valueAt(i);
            Log.d(TAG, "Service Values:" + type + ": " + sparseBooleanArray.valueAt(i));
        }
        // Runs after every discovery, even for an empty array, and reapplies sizes and listeners
        // to groups already shown.
        setFunctions();
    }

    /**
     * Holds a message tag and an integer value, the same kind of name and value pair onTouch
     * passes to the listener. As a non-static inner class, each instance keeps a reference to its
     * enclosing fragment.
     */
    class command {
        String tag;
        int data;

        command(String tag, int data) {
            this.tag = tag;
            this.data = data;
        }
    }
}
