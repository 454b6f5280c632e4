/*
 * Shows the logo as the activity's whole content view, then after one second starts MainActivity
 * and finishes itself, so going back from the main screen does not return to the logo. initData
 * has nothing to load.
 */
package com.zaltevio.digital.logo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.zaltevio.digital.R;
import com.zaltevio.digital.base.BaseActivity;
import com.zaltevio.digital.main.MainActivity;

public class LogoActivity extends BaseActivity {
    /**
     * Milliseconds, as postDelayed expects.
     */
    private static final int SPLASH_DELAY = 1000;

    @Override
    protected Activity getActivity() {
        return LogoActivity.this;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        setContentView(logo);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(getActivity(), MainActivity.class));
                // Finishing removes the logo screen from the back stack.
                closeActivity();
            }
        }, SPLASH_DELAY);
    }
}
