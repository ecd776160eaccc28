/*
 * A fragment with four heat buttons (off, low, medium, high) for a chair. The chosen level lives
 * in currentHeatLevel (0 to 3); powerOn is derived from it. The level is read from
 * SharedPreferences in onCreate and written back in onDetach. Button taps and incoming activity
 * messages both change the level and then call setButtons, which marks one button as pressed and
 * the other three as normal. Only taps are forwarded to the host, through
 * OnFragmentInteractionListener. The host must implement that interface or onAttach throws.
 */
package com.selrolio.chaircontrol.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selrolio.chaircontrol.R;
import com.selrolio.chaircontrol.ui.adapter.OnFragmentInteractionListener;

public class HeatFragment extends Fragment implements View.OnClickListener {

    /**
     * Private preferences file; the level is stored under the single key "HeatLevel".
     */
    private static final String PREFS_NAME = "HeatPrefs";
    /**
     * The simple class name serves two purposes: it prefixes the key of every outgoing message
     * ("HeatFragmentIntensity"), and it identifies this fragment to the listener on detach.
     */
    private final static String TAG = HeatFragment.class.getSimpleName();
    private SharedPreferences preferences;

    // Set up the UI widgets and buttons
    private View mHighHeatButton;
    private View mMediumHeatButton;
    private View mLowHeatButton;
    private LinearLayout mHeatPowerButton;

    // Set up listener for actions
    private OnFragmentInteractionListener mListener;

    /**
     * Not persisted; onCreate turns it on when the restored level is above 0.
     */
    private Boolean powerOn = false;
    /**
     * Must stay within 0 to 3, because setButtons uses it directly as an index into
     * HeatLevel.values(); 0 means off.
     */
    private Integer currentHeatLevel = 0;

    public HeatFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the shared preferences
        preferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Get the settings
        currentHeatLevel = preferences.getInt("HeatLevel", 0);
        // A saved level of 1 to 3 starts with power on; 0 or a missing key starts with it off.
        powerOn = currentHeatLevel > 0;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_heat, container, false);

        // Get the size of the screen and prep button sizes
        Display display = ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float scale = view.getResources().getDisplayMetrics().density;

        //Calculated button width pixels (1/4 of width,
        // constrained by width of 3/2 height, and height of 2/3 width)
        int button_width = (int)(size.x / 4d);
        // The two sizes are then clamped toward a 3:2 width-to-height ratio. Example on a
        // 1080x1920 screen: width 270 and height (int)(188.2) = 188.
        int button_height = (int)(size.y / 10.2d);

        // Integer arithmetic truncates. Example: 188*3/2 = 282, so 270 is not larger and the first
        // branch is skipped. Then 270*2/3 = 180, and 188 > 180, so the height becomes 180, giving
        // 270x180.
        if (button_width > button_height *3/2) {
            button_width = button_height*3/2;
        } else if (button_height > button_width *2/3) {
            button_height = button_width*2/3;
        }

        // Scale the text size based on the button width
        int heat_button_font_size = (int)((double)button_width/scale/5d + 3);

        // Link the buttons
        mHeatPowerButton = view.findViewById(R.id.button_heat_power);
        mHeatPowerButton.setMinimumWidth(button_width);
        mHeatPowerButton.setMinimumHeight(button_height);
        mHeatPowerButton.setOnClickListener(this);
        ((TextView)view.findViewById(R.id.button_heat_off_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, heat_button_font_size);

        // ViewStub.inflate swaps the stub for its layout and returns the inflated root. That root,
        // not the stub, is what gets the size and click listener. A stub can be inflated only
        // once, which holds here because each onCreateView inflates a new layout.
        mHighHeatButton = ((ViewStub)view.findViewById(R.id.stub_heat_high)).inflate();
        mHighHeatButton.setMinimumWidth(button_width);
        mHighHeatButton.setMinimumHeight(button_height);
        mHighHeatButton.setOnClickListener(this);
        ((TextView)view.findViewById(R.id.button_heat_high_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, heat_button_font_size);

        mMediumHeatButton = ((ViewStub)view.findViewById(R.id.stub_heat_medium)).inflate();
        mMediumHeatButton.setMinimumWidth(button_width);
        mMediumHeatButton.setMinimumHeight(button_height);
        mMediumHeatButton.setOnClickListener(this);
        ((TextView)view.findViewById(R.id.button_heat_medium_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, heat_button_font_size);

        mLowHeatButton = ((ViewStub)view.findViewById(R.id.stub_heat_low)).inflate();
        mLowHeatButton.setMinimumWidth(button_width);
        mLowHeatButton.setMinimumHeight(button_height);
        mLowHeatButton.setOnClickListener(this);
        ((TextView)view.findViewById(R.id.button_heat_low_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, heat_button_font_size);

        // Must run after all four button fields are assigned, since setButtons touches every one
        // of them.
        setButtons();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity receives both the intensity messages and the detach notice, so
        // attaching to any other context fails at once.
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
        // Save the current settings as preference
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("HeatLevel", currentHeatLevel);
        editor.apply();
        // The listener is told before the reference is cleared, so it can still act on this
        // fragment.
        mListener.onFragmentDetach(TAG);
        mListener = null;
    }

    // Heat levels, indexed by currentHeatLevel
    private enum HeatLevel {
        OFF,
        LOW,
        MEDIUM,
        HIGH
    }

    @Override
    public void onClick(View v) {

        // Both the stub ids and the button ids are matched, so the case is hit whichever id the
        // inflated view ends up carrying.
        switch(v.getId()){
            case R.id.stub_heat_high:
            case R.id.button_heat_high:
                if (!powerOn) {
                    powerOn = true;
                }
                currentHeatLevel = 3;
                setButtons();
                break;
            case R.id.stub_heat_medium:
            case R.id.button_heat_medium:
                if (!powerOn) {
                    powerOn = true;
                }
                currentHeatLevel = 2;
                setButtons();
                break;
            case R.id.stub_heat_low:
            case R.id.button_heat_low:
                if (!powerOn) {
                    powerOn = true;
                }
                currentHeatLevel = 1;
                setButtons();
                break;
            // The power button only turns heat off. Tapping it while already off leaves the level
            // at 0 and just redraws.
            case R.id.button_heat_power:
                if (powerOn) {
                    powerOn = false;
                    currentHeatLevel = 0;
                }
                setButtons();
                break;
        }

        // Runs after every click, including a power tap that changed nothing. The host gets the
        // current level 0 to 3.
        mListener.onFragmentMessage(TAG+"Intensity",currentHeatLevel);
    }

    private void setButtons(){
        // Throws ArrayIndexOutOfBoundsException if the level is outside 0 to 3, for example a bad
        // stored value.
        HeatLevel heatlevel = HeatLevel.values()[currentHeatLevel];
        switch (heatlevel) {
            case HIGH:
                mHighHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                mMediumHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mLowHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mHeatPowerButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                break;
            case MEDIUM:
                mMediumHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                mHighHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mLowHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mHeatPowerButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                break;
            case LOW:
                mLowHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                mHighHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mMediumHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mHeatPowerButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                break;
            case OFF:
                mHeatPowerButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_pressed, null));
                mHighHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mMediumHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                mLowHeatButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_normal, null));
                break;
        }
    }

    /**
     * The message is matched as an exact string; any unknown value falls to default and changes
     * nothing. Unlike onClick, nothing is sent back to the listener, so the buttons update without
     * echoing the change. The method touches the button views, so it needs onCreateView to have
     * run.
     */
    public void onActivityMessage(String message) {

        switch (message) {
            case "40":
                if (!powerOn) {
                    powerOn = true;
                }
                currentHeatLevel = 3;
                setButtons();
                break;
            case "43":
                if (!powerOn) {
                    powerOn = true;
                }
                currentHeatLevel = 2;
                setButtons();
                break;
            case "46":
                if (!powerOn) {
                    powerOn = true;
                }
                currentHeatLevel = 1;
                setButtons();
                break;
            case "49":
                if (powerOn) {
                    powerOn = false;
                }
                // Here the level is cleared whether or not power was on, unlike the power-button
                // tap in onClick.
                currentHeatLevel = 0;
                setButtons();
                break;
            default:
                break;
        }
    }
}
