/*
 * Holds the views of the main layout, looked up once by id from the root, and pushes
 * MainActivity's observable fields into them. setActivity registers one update per observable and
 * also runs it immediately, so each view shows the current value at once and then follows later
 * changes. Updates raised on another thread are posted to the main looper, since views may only be
 * touched there. The seek bars, the minus and plus buttons and layoutContent are exposed but not
 * bound by setActivity.
 */
package com.zaltevio.digital.databinding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.databinding.BaseObservable;

import com.zaltevio.digital.R;
import com.zaltevio.digital.main.MainActivity;

/**
 * The binding of layout activity_main: its views, and MainActivity's observables shown in them.
 */
public class ActivityMainBinding {
    /**
     * One handler shared by every registered update.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ImageView imageDevice;
    public final TextView textDeviceName;
    public final TextView textDeviceVersion;
    public final TextView textDisconnected;
    public final LinearLayout layoutContent;
    public final Switch switchEq;
    public final TextView textPresetName;
    public final Button buttonEqMinus;
    public final Button buttonEqPlus;
    public final SeekBar seekBar20;
    public final SeekBar seekBar100;
    public final SeekBar seekBar1000;
    public final SeekBar seekBar5000;
    public final SeekBar seekBar10000;
    public final Button buttonFwUpdate;
    public final LinearLayout layoutFirmware;
    public final ProgressBar progressFirmware;
    public final TextView textFwProgress;

    /**
     * findViewById returns null for an id absent from root, and that field would then stay null.
     */
    public ActivityMainBinding(View root) {
        imageDevice = root.findViewById(R.id.image_device);
        textDeviceName = root.findViewById(R.id.text_device_name);
        textDeviceVersion = root.findViewById(R.id.text_device_version);
        textDisconnected = root.findViewById(R.id.text_disconnected);
        layoutContent = root.findViewById(R.id.layout_content);
        switchEq = root.findViewById(R.id.switch_eq);
        textPresetName = root.findViewById(R.id.text_preset_name);
        buttonEqMinus = root.findViewById(R.id.button_eq_minus);
        buttonEqPlus = root.findViewById(R.id.button_eq_plus);
        seekBar20 = root.findViewById(R.id.seek_bar_20);
        seekBar100 = root.findViewById(R.id.seek_bar_100);
        seekBar1000 = root.findViewById(R.id.seek_bar_1000);
        seekBar5000 = root.findViewById(R.id.seek_bar_5000);
        seekBar10000 = root.findViewById(R.id.seek_bar_10000);
        buttonFwUpdate = root.findViewById(R.id.button_fw_update);
        layoutFirmware = root.findViewById(R.id.layout_firmware);
        progressFirmware = root.findViewById(R.id.progress_firmware);
        textFwProgress = root.findViewById(R.id.text_fw_progress);
    }

    public void setActivity(final MainActivity activity) {
        // Each update reads the observable when it runs, so a posted update shows the value at run
        // time, not the value at the change.
        show(activity.deviceNameText, () -> textDeviceName.setText(activity.deviceNameText.get()));
        show(activity.deviceVersionText, () -> textDeviceVersion.setText(activity.deviceVersionText.get()));
        // Inverted: connected hides the notice; e.g. false makes it VISIBLE.
        show(activity.connectedState, () -> textDisconnected.setVisibility(activity.connectedState.get() ? View.GONE : View.VISIBLE));
        show(activity.presetNameText, () -> textPresetName.setText(activity.presetNameText.get()));
        show(activity.eqSwitchState, () -> switchEq.setChecked(activity.eqSwitchState.get()));
        // applyEnabled drives the firmware update button.
        show(activity.applyEnabled, () -> buttonFwUpdate.setEnabled(activity.applyEnabled.get()));
        // Shows the firmware progress row only while fwProgressVisible is true.
        show(activity.fwProgressVisible, () -> layoutFirmware.setVisibility(activity.fwProgressVisible.get() ? View.VISIBLE : View.GONE));
        show(activity.fwProgressText, () -> textFwProgress.setText(activity.fwProgressText.get()));
    }

    /**
     * Shows the observable now and on each change, on the main thread.
     */
    private void show(BaseObservable observable, final Runnable update) {
        // On the main thread the update runs synchronously; from any other thread it is queued and
        // runs later on the main looper.
        Runnable onMain = () -> {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                update.run();
            } else {
                mainHandler.post(update);
            }
        };
        observable.addOnPropertyChangedCallback(onMain);
        // Runs once right away so the view starts with the current value instead of waiting for
        // the first change.
        onMain.run();
    }
}
