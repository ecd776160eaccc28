package com.selrolio.chaircontrol.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Superclass of the app's screens, all AppCompat activities under the app's theme.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
