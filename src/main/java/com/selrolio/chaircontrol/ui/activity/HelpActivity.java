package com.selrolio.chaircontrol.ui.activity;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrolio.chaircontrol.R;

/**
 * A page of help text on the chair's controls, opened from the Help menu item.
 */
public class HelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView helpText = new TextView(this);
        helpText.setText(R.string.help_text);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        helpText.setPadding(padding, padding, padding, padding);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(helpText);
        setContentView(scrollView);
    }
}
