/*
 * Activity base whose onCreate has the application, which must be a BaseApplication, show the
 * overflow menu button.
 */
package com.cyvania.core;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BaseApplication) getApplication()).showOverflowMenuButton(this);
    }

}
