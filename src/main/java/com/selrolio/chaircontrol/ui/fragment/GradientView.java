package com.selrolio.chaircontrol.ui.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour picker strip. The hue view shows all hues left to right and picks one by touch. The
 * brightness view linked to it by setBrightnessGradientView shows that colour from black to full,
 * and a touch there hands the final colour to its OnColorChangedListener. A mark shows where the
 * current colour lies on each strip.
 */
public class GradientView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(GradientView gradientView, int color);
    }

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint mPaint = new Paint();
    private final Paint mMarkPaint = new Paint();
    private GradientView mBrightnessView;
    private boolean mShowsBrightness;
    private OnColorChangedListener mListener;
    private int mColor = Color.RED;
    private float mBrightness = 1f;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMarkPaint.setColor(Color.WHITE);
        mMarkPaint.setStyle(Paint.Style.STROKE);
        mMarkPaint.setStrokeWidth(4);
    }

    public void setBrightnessGradientView(GradientView brightnessView) {
        mBrightnessView = brightnessView;
        brightnessView.mShowsBrightness = true;
        brightnessView.setColor(mColor);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * Sets the colour shown, on this strip and on its brightness view.
     */
    public void setColor(int color) {
        mColor = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        mBrightness = hsv[2];
        if (mBrightnessView != null) {
            mBrightnessView.setColor(color);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] colors = mShowsBrightness ? new int[]{Color.BLACK, mColor} : HUES;
        mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, colors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        float[] hsv = new float[3];
        Color.colorToHSV(mColor, hsv);
        float mark = getWidth() * (mShowsBrightness ? mBrightness : hsv[0] / 360f);
        canvas.drawRect(mark - 4, 0, mark + 4, getHeight(), mMarkPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float position = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        float[] hsv = new float[3];
        Color.colorToHSV(mColor, hsv);
        if (mShowsBrightness) {
            hsv[2] = mBrightness = position;
            invalidate();
            if (mListener != null) {
                mListener.onColorChanged(this, Color.HSVToColor(hsv));
            }
        } else {
            setColor(Color.HSVToColor(new float[]{360f * position, 1f, 1f}));
        }
        return true;
    }
}
