/*
 * Drives a cup-holder control panel whose cooling, light and custom colour controls appear only
 * after the host reports which of them are available. onCreate restores the cooling and light
 * state from private preferences. onCreateView measures the screen to size the buttons.
 * onCharacteristicDiscovery then fills the availability flags and builds the controls, so it must
 * run after the view exists. Clicks and colour changes go out through the attached listener,
 * onActivityMessage applies incoming device values to the same state fields, and onDetach saves
 * the state and notifies the listener before dropping it.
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

public class CupHolderFragment extends Fragment {
    // index 0: cooling, 1: light, 2: custom RGB color
    private final Boolean[] mOptionsAvailable = {false, false, false};

    /**
     * Light level from 0 to 3, where 0 shows the off drawable and any other value shows the on
     * drawable.
     */
    private Integer currentLightIntensity;
    private int customColor;
    private boolean isCoolOn;
    private OnFragmentInteractionListener mListener;
    private final static String SERVICE_CUPHOLDER_COOL = "CUP_HOLDER_COOL_CHAR";
    private final static String SERVICE_CUPHOLDER_LIGHT = "CUP_HOLDER_LIGHT_CHAR";
    private final static String SERVICE_CUPHOLDER_RGB = "CUP_HOLDER_RGB_CHAR";
    private final static String TAG = CupHolderFragment.class.getSimpleName();
    private final static String PREFS_NAME = "CupHolderPrefs";
    private ImageButton mCoolingImage;
    private ImageButton mLightImage;
    private View mMainView;

    private int cupholder_button_font_size;
    private int cupholder_button_width;
    private int cupholder_button_height;
    private int ImageButtonWidth;

    /**
     * Opened in onCreate and used again in onDetach to save isCoolOn and LightIntensity.
     */
    private SharedPreferences preferences;

    public CupHolderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach has already run at this point, so getActivity() returns the host that
        // implements the listener.
        preferences = getActivity().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        isCoolOn = preferences.getBoolean("isCoolOn", false);
        currentLightIntensity = preferences.getInt("LightIntensity", 0);
        // The colour is not saved, so each creation starts from cyan until the gradient reports a
        // change.
        customColor = ResourcesCompat.getColor(getResources(), R.color.colorCyan, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_cup_holder, container, false);
        WindowManager windowManager = (WindowManager) mMainView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        float density = mMainView.getResources().getDisplayMetrics().density;

        // keep the buttons at a 3:2 aspect ratio within the screen fraction
        this.cupholder_button_width = (int) (point.x / 4.0);
        this.cupholder_button_height = (int) (point.y / 8.0);
        int temp_Height = (int) (this.cupholder_button_width * 2. / 3.);
        int temp_Width = (int) (this.cupholder_button_height * 3. / 2.);
        // Shrinks whichever side is too long for 3:2. On a 1080x1920 screen the width starts at
        // 270 and the height at 240, giving temp_Height 180 and temp_Width 360. The width is not
        // over 360 but the height is over 180, so the button becomes 270x180.
        if (this.cupholder_button_width > temp_Width) {
            this.cupholder_button_width = temp_Width;
        } else if (this.cupholder_button_height > temp_Height) {
            this.cupholder_button_height = temp_Height;
        }

        // Font size in dp grows with the button width; at density 3 a 270 px button gives
        // 270/3/5+3 = 21.
        this.cupholder_button_font_size = (int) (this.cupholder_button_width/ density / 5. + 3.);
        // Side of the square icon buttons, applied in setFunctions. With width 270 and density 3
        // it is 251.8+6.8+12.8, which truncates to 271 px.
        this.ImageButtonWidth = (int) ((this.cupholder_button_width*0.9327)+density*2.256+12.77);

        return mMainView;
    }



    // Container Activity must implement this interface
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at attach time because every click and onDetach call mListener directly.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // apply() writes asynchronously, so detaching does not wait on disk.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isCoolOn", isCoolOn);
        editor.putInt("LightIntensity", currentLightIntensity);
        editor.apply();
        // The tag tells the listener which fragment detached.
        mListener.onFragmentDetach(TAG);
        mListener = null;
    }

    /**
     * Applies a value reported by the device to local state and icons. The characteristic picks
     * the feature, and data is matched as an exact string. An unmatched string changes nothing for
     * cooling; for the light it keeps the old level but still redraws the icon. Needs setFunctions
     * to have assigned that feature's icon view first.
     */
    public void onActivityMessage(String data, String characteristic) {
        Log.i(TAG, data);
        switch (characteristic) {
            case SERVICE_CUPHOLDER_COOL:
                switch (data) {
                    case "5A":
                        // Redraws only when the state actually flips, so repeated identical
                        // reports do nothing.
                        if (!isCoolOn) {
                            mCoolingImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_cooling_on, null));
                            isCoolOn = true;
                        }
                        break;
                    case "5F":
                        if (isCoolOn) {
                            mCoolingImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_cooling_off, null));
                            isCoolOn = false;
                        }
                        break;
                }
                break;
            case SERVICE_CUPHOLDER_LIGHT:
                switch (data) {
                    // "50", "5A" and "5F" give levels 1, 2 and 3, and "55" gives off, matching the
                    // 0 to 3 range of the light button.
                    case "50":
                        currentLightIntensity = 1;
                        break;
                    case "5A":
                        currentLightIntensity = 2;
                        break;
                    case "5F":
                        currentLightIntensity = 3;
                        break;
                    case "55":
                        currentLightIntensity = 0;
                        break;
                }
                if (currentLightIntensity == 0) {
                    mLightImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_light_off, null));
                } else {
                    mLightImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_light_on, null));
                }
                break;
        }
    }

    /**
     * Reveals and wires each control whose flag is set. It needs mMainView and the sizes computed
     * in onCreateView. A false flag leaves its stub hidden and its fields untouched.
     */
    private void setFunctions() {
        if (mOptionsAvailable[0]) {
            mMainView.findViewById(R.id.stub_cup_cool).setVisibility(View.VISIBLE);
            mCoolingImage = mMainView.findViewById(R.id.cooling_icon);
            mCoolingImage.setLayoutParams(new LinearLayout.LayoutParams(this.ImageButtonWidth,this.ImageButtonWidth));

            mCoolingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isCoolOn) {
                        mCoolingImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_cooling_on, null));
                        isCoolOn = true;
                    } else {
                        mCoolingImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_cooling_off, null));
                        isCoolOn = false;

                    }
                    Log.i(TAG, "sending Cool BLE Write");
                    // Sends the new state after the icon is updated, keyed by the tag plus a
                    // feature suffix.
                    mListener.onFragmentMessage(TAG + "Cool", isCoolOn);
                }
            });

            TextView coolLabel = mMainView.findViewById(R.id.coolLabel);
            coolLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,cupholder_button_font_size);



            // Shows the cooling state restored in onCreate; only the on case is drawn here.
            if (isCoolOn) {
                mCoolingImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_cooling_on, null));
            }
        }

        if (mOptionsAvailable[1]) {
            mMainView.findViewById(R.id.stub_cup_light).setVisibility(View.VISIBLE);
            mLightImage = mMainView.findViewById(R.id.light_icon);
            mLightImage.setLayoutParams(new LinearLayout.LayoutParams(this.ImageButtonWidth,this.ImageButtonWidth));
            mLightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int lightRate;
                    // When custom colour is available the light cycles through four levels;
                    // otherwise it cycles through only off and on.
                    if (mOptionsAvailable[2]) {
                        lightRate = 4;
                    } else {
                        lightRate = 2;
                    }

                    // With four levels, 3 wraps to 0. With two levels, 0 goes to 1 and 1 goes to
                    // 0, and a level 3 set by a device message becomes (3+1)%2 = 0.
                    currentLightIntensity = (currentLightIntensity + 1) % lightRate;
                    if (currentLightIntensity == 0) {
                        mLightImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_light_off, null));
                    } else {
                        mLightImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_light_on, null));
                    }
                    Log.i(TAG, "sending light BLE Write");
                    mListener.onFragmentMessage(TAG + "Light", currentLightIntensity);
                }
            });

            TextView lightLabel = mMainView.findViewById(R.id.lightLabel);
            lightLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,cupholder_button_font_size);

            // Show the light state restored from preferences.
            if (currentLightIntensity != 0) {
                mLightImage.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.cupholder_light_on, null));
            }
        }

        if (mOptionsAvailable[2]) {
            mMainView.findViewById(R.id.stub_cup_custom_color).setVisibility(View.VISIBLE);
            // The bottom view is linked as the top view's brightness view, and only the bottom
            // view's changes are listened to.
            GradientView selectedColor = mMainView.findViewById(R.id.top);
            GradientView brightnessView = mMainView.findViewById(R.id.bottom);
            selectedColor.setBrightnessGradientView(brightnessView);
            brightnessView.setOnColorChangedListener(new GradientView.OnColorChangedListener() {
                @Override
                public void onColorChanged(GradientView gradientView, int color) {
                    customColor = color;
                    Log.i(TAG, "onColorChanged: 0x"+Integer.toHexString(customColor));
                    // Keeps the low 24 colour bits and replaces the top byte with 0x07, so
                    // 0xFF00FFFF is sent as 0x0700FFFF.
                    mListener.onFragmentMessage(TAG + "RGB", (customColor & 0xffffff) | 0x07000000);
                }
            });
            // Starts the picker from the current colour, which is cyan after a fresh onCreate.
            selectedColor.setColor(customColor);

        }
    }

    /**
     * Copies each reported key and value into the flag array. Keys must be 0, 1 or 2, or the write
     * throws. Keys that are not reported keep their previous flag.
     */
    public void onCharacteristicDiscovery(SparseBooleanArray optionsAvailable) {
        Log.i(TAG, "Cupholder Characteristic call back");
        for (int i = 0; i < optionsAvailable.size(); i++) {
            int key = optionsAvailable.keyAt(i);
            mOptionsAvailable[key] = optionsAvailable.valueAt(i);
        }
        // Runs on every call, so a second discovery reattaches listeners to views that are already
        // shown.
        setFunctions();
    }
}
