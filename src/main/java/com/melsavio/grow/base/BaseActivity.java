/*
 * Sets the screen orientation for every activity that extends it, as part of creation: portrait on
 * all API levels except 26, where no orientation is requested.
 */
package com.melsavio.grow.base;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the orientation request applies to an already created
        // activity.
        fixAndroidO();
    }

    // Locks portrait, except on API 26 where the orientation is left unspecified
    private void fixAndroidO() {
        // Any exception from the orientation request is printed and swallowed, so onCreate still
        // completes.
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Only portrait orientation is supported
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
