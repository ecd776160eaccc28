/*
 * A fragment for a chair's massage controls: a power button, three mode buttons (pulse, wave,
 * steady) and three intensity buttons. Intensity and mode are read from SharedPreferences in
 * onCreate and saved in onDetach. onCreateView sizes and wires only the power button. The mode and
 * intensity groups are sized and wired later by setFunctions, once onCharacteristicDiscovery has
 * marked them available in mOptionsAvailable. setButtons then draws only the available groups.
 * Taps report changes to the host through OnFragmentInteractionListener, while messages from the
 * activity update the display without reporting back.
 */
package com.selrolio.chaircontrol.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selrolio.chaircontrol.R;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentInteractionListener;

public class MassageFragment extends Fragment implements View.OnClickListener {

    private static final String PREFS_NAME = "MassagePrefs";
    /**
     * Prefixes outgoing message keys ("MassageFragmentIntensity", "MassageFragmentMode") and
     * identifies this fragment on detach.
     */
    private static final String TAG = MassageFragment.class.getSimpleName();
    private SharedPreferences preferences;

    /**
     * Not restored from preferences, so each new instance starts with power off whatever intensity
     * was saved.
     */
    private Boolean powerOn = false;
    /**
     * Ranges 0 to 3, indexing INTENSITY; 0 means off.
     */
    private Integer currentIntensity = 0;
    /**
     * Ranges 0 to 2, indexing FUNCTION.
     */
    private Integer currentFunction= 0;

    // Set up the UI widgets and buttons
    private ImageButton mPowerButton;
    private LinearLayout mWaveButton;
    private LinearLayout mPulseButton;
    private LinearLayout mSteadyButton;
    private LinearLayout mHighButton;
    private LinearLayout mMedButton;
    private LinearLayout mLowButton;

    /**
     * Kept so that setFunctions, called after discovery, can find the group buttons after
     * onCreateView has returned.
     */
    private View mMainView;

    // Set up sizing for buttons
    private int massage_button_width;
    /**
     * Computed in onCreateView and reused by setFunctions, so onCreateView must run before
     * discovery is handled.
     */
    private int massage_button_height;
    private int massage_button_font_size;

    // Set up listener for actions
    private OnFragmentInteractionListener mListener;

    // Intensity levels, indexed by currentIntensity
    private enum INTENSITY{
        OFF,
        LOW,
        MEDIUM,
        HIGH}

    // Massage modes, indexed by currentFunction
    private enum FUNCTION{
        PULSE,
        WAVE,
        STEADY}

    public MassageFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the shared preferences
        preferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Get the settings
        currentIntensity = preferences.getInt("intensity", 0);
        currentFunction = preferences.getInt("mode", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_massage, container, false);

        //Display size for device!
        Display display = ((WindowManager) mMainView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float scale = mMainView.getResources().getDisplayMetrics().density;

        //Calculated button width pixels (1/4 of width, constrained by h)
        massage_button_width = (int)(size.x / 4d);
        // Example on a 1080x1920 screen: width 270 and height 240. 240*3/2 = 360 is not exceeded,
        // but 240 > 270*2/3 = 180, so the height becomes (int)(180.0) = 180.
        massage_button_height = (int)(size.y / 8d);

        if (massage_button_width > massage_button_height *3/2) {
            massage_button_width = (int)(massage_button_height *3/2d);
        } else if (massage_button_height > massage_button_width *2/3) {
            massage_button_height = (int)(massage_button_width *2/3d);
        }

        // Scale the text size based on the button width
        massage_button_font_size = (int)((double)massage_button_width/scale/5d + 3);

        // Derived from the button width and the density. Example: width 270 at density 3.0 gives
        // 263.28 + 52.79 + 9.58 = 325.65, truncated to 325 px square.
        int powerButtonSize = (int)(massage_button_width*0.9751+scale *17.598+9.58);

        mPowerButton = mMainView.findViewById(R.id.massage_power_button);
        mPowerButton.setLayoutParams(new LinearLayout.LayoutParams(powerButtonSize, powerButtonSize));
        // Only the power button takes taps at this point; the group buttons stay unwired until
        // setFunctions runs.
        mPowerButton .setOnClickListener(this);

        return mMainView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Saves intensity and mode but not powerOn.
        super.onDetach();
        // Save the current settings as preference
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("intensity", currentIntensity);
        editor.putInt("mode", currentFunction);
        editor.apply();

        mListener.onFragmentDetach(TAG);
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The power button toggles between off (intensity 0) and full intensity (3). It does
            // not restore the previous intensity.
            case R.id.massage_power_button:
                if (powerOn) {
                    powerOn = false;
                    currentIntensity = 0;
                } else {
                    powerOn = true;
                    currentIntensity = 3;
                }
                setButtons();
                mListener.onFragmentMessage(TAG + "Intensity", currentIntensity);
                break;
            case R.id.button_massage_pulse:
                // Mode taps are ignored while power is off, and nothing is sent to the listener.
                if (powerOn) {
                    currentFunction = 0;
                    setButtons();
                    mListener.onFragmentMessage(TAG + "Mode", currentFunction);
                }
                break;
            case R.id.button_massage_wave:
                if (powerOn) {
                    currentFunction = 1;
                    setButtons();
                    mListener.onFragmentMessage(TAG + "Mode", currentFunction);
                }
                break;
            case R.id.button_massage_steady:
                if (powerOn) {
                    currentFunction = 2;
                    setButtons();
                    mListener.onFragmentMessage(TAG + "Mode", currentFunction);
                }
                break;
            case R.id.button_massage_high:
                // Choosing any intensity turns power on, even from off.
                powerOn = true;
                currentIntensity = 3;
                setButtons();
                mListener.onFragmentMessage(TAG + "Intensity", currentIntensity);
                break;
            case R.id.button_massage_medium:
                powerOn = true;
                currentIntensity = 2;
                setButtons();
                mListener.onFragmentMessage(TAG + "Intensity", currentIntensity);
                break;
            case R.id.button_massage_low:
                powerOn = true;
                currentIntensity = 1;
                setButtons();
                mListener.onFragmentMessage(TAG + "Intensity", currentIntensity);
                break;
        }
    }

    /**
     * When off: off image, all six buttons normal, and currentFunction kept so the mode reappears
     * when power returns. When on: one mode and one intensity shown pressed. Only the groups that
     * discovery has reported, and setFunctions has set up, are touched.
     */
    private void setButtons() {
        if (powerOn) {
            mPowerButton.setImageResource(R.drawable.power_button_on);
            if (mOptionsAvailable[0]) {
                // Throws if currentFunction is outside 0 to 2.
                FUNCTION function = FUNCTION.values()[currentFunction];
                switch(function){
                    case WAVE:
                        mWaveButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                        mPulseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        mSteadyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        break;
                    case PULSE:
                        mPulseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                        mWaveButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        mSteadyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        break;
                    case STEADY:
                        mSteadyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                        mPulseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        mWaveButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        break;
                }
            }
            if (mOptionsAvailable[1]) {
                // Intensity 0 while power is on matches no case, so the three intensity buttons
                // keep their previous backgrounds.
                INTENSITY intensity = INTENSITY.values()[currentIntensity];
                //Set button appearance based on given state
                switch (intensity){
                    case HIGH:
                        mHighButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                        mMedButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        mLowButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        break;
                    case MEDIUM:
                        mMedButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                        mHighButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        mLowButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        break;
                    case LOW:
                        mLowButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                        mHighButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        mMedButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                        break;
                }
            }
        } else {
            mPowerButton.setImageResource(R.drawable.power_button_off);
            if (mOptionsAvailable[0]) {
                mWaveButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mPulseButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mSteadyButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
            }
            if (mOptionsAvailable[1]) {
                mHighButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mMedButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mLowButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
            }
        }
    }

    /**
     * The message is matched as an exact string, and unknown values change nothing. Nothing is
     * sent to the listener. The method relies on mPowerButton, so it needs onCreateView to have
     * run.
     */
    public void onActivityMessage(String message) {

        Log.i(TAG, message);

        switch(message){
            case "36": //High
                powerOn = true;
                currentIntensity = 3;
                setButtons();
                break;
            case "38": //Medium
                powerOn = true;
                currentIntensity = 2;
                setButtons();
                break;
            case "3A": //Low
                powerOn = true;
                currentIntensity = 1;
                setButtons();
                break;
            case "3C": //Off
                powerOn = false;
                currentIntensity = 0;
                setButtons();
                break;
            // Mode codes update currentFunction even while power is off. setButtons then shows
            // every button as normal, and the new mode appears once power returns.
            case "34":  //pulse
                currentFunction = 0;
                setButtons();
                break;
            case "30":  //wave
                currentFunction = 1;
                setButtons();
                break;
            case "32":  //steady
                currentFunction = 2;
                setButtons();
                break;
        }
    }

    /**
     * Index 0 is the mode group and index 1 is the intensity group. Both start false, so
     * setButtons skips the group buttons until discovery sets them.
     */
    private final boolean[] mOptionsAvailable = new boolean[]{false, false};

    /**
     * Each available group gets its label font, its minimum sizes and this click listener. Buttons
     * of a group marked false stay null or keep earlier wiring. No backgrounds are set here, so
     * pressed states appear at the next setButtons call.
     */
    private void setFunctions() {
        if (mOptionsAvailable[0]) {
            TextView modeLabel = mMainView.findViewById(R.id.label_massage_mode);
            modeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

            mSteadyButton = mMainView.findViewById(R.id.button_massage_steady);
            mSteadyButton.setMinimumWidth(massage_button_width);
            mSteadyButton.setMinimumHeight(massage_button_height);
            mSteadyButton.setOnClickListener(this);
            ((TextView) mMainView.findViewById(R.id.button_massage_steady_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

            mWaveButton = mMainView.findViewById(R.id.button_massage_wave);
            mWaveButton.setMinimumWidth(massage_button_width);
            mWaveButton.setMinimumHeight(massage_button_height);
            mWaveButton.setOnClickListener(this);
            ((TextView) mMainView.findViewById(R.id.button_massage_wave_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

            mPulseButton = mMainView.findViewById(R.id.button_massage_pulse);
            mPulseButton.setMinimumWidth(massage_button_width);
            mPulseButton.setMinimumHeight(massage_button_height);
            mPulseButton.setOnClickListener(this);
            ((TextView) mMainView.findViewById(R.id.button_massage_pulse_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);
        }

        if (mOptionsAvailable[1]) {
            TextView intensityLabel = mMainView.findViewById(R.id.label_massage_intensity);
            intensityLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

            mHighButton = mMainView.findViewById(R.id.button_massage_high);
            mHighButton.setMinimumWidth(massage_button_width);
            mHighButton.setMinimumHeight(massage_button_height);
            mHighButton.setOnClickListener(this);
            ((TextView) mMainView.findViewById(R.id.button_massage_high_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

            mMedButton = mMainView.findViewById(R.id.button_massage_medium);
            mMedButton.setMinimumWidth(massage_button_width);
            mMedButton.setMinimumHeight(massage_button_height);
            mMedButton.setOnClickListener(this);
            ((TextView) mMainView.findViewById(R.id.button_massage_medium_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);

            mLowButton = mMainView.findViewById(R.id.button_massage_low);
            mLowButton.setMinimumWidth(massage_button_width);
            mLowButton.setMinimumHeight(massage_button_height);
            mLowButton.setOnClickListener(this);
            ((TextView) mMainView.findViewById(R.id.button_massage_low_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, massage_button_font_size);
        }
    }

    /**
     * Only the keys present in the array are written, and any flag not mentioned keeps its
     * previous value. A flag set back to false makes setButtons skip that group but leaves its
     * listeners in place.
     */
    public void onCharacteristicDiscovery(SparseBooleanArray array) {
        Log.i(TAG, "Massage Characteristic call back");
        for (int i = 0; i < array.size(); i++) {
            int key = array.keyAt(i);
            // Each key must be 0 or 1; any other key throws ArrayIndexOutOfBoundsException.
            mOptionsAvailable[key] = array.valueAt(i);
        }
        // Needs mMainView and the sizing fields, so discovery must be handled after onCreateView.
        setFunctions();
    }

}
