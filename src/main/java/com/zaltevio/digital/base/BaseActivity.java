/*
 * Base for the app's activities: onCreate points AppSettings at the application context before
 * calling the subclass's initData, so initData and everything after it can use
 * AppSettings.getInstance().
 */
package com.zaltevio.digital.base;

import android.app.Activity;
import android.os.Bundle;

import com.zaltevio.digital.data.AppSettings;

public abstract class BaseActivity extends Activity {

    protected abstract Activity getActivity();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.init(getApplicationContext());
        initData();
    }

    protected void closeActivity() {
        finish();
    }
}
