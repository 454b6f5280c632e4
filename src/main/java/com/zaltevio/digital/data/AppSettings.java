/*
 * Keeps the app's settings in one private SharedPreferences file: user presets as a JSON list, the
 * selected preset index, the EQ switch, one string per band, the chosen model, a cached device
 * list with its save time, and a firmware path. init must run before getInstance returns anything
 * but null. Every setter uses apply, so the in-memory value changes at once and the disk write
 * follows asynchronously. The flat preset is not stored; getPresets builds it anew on each call
 * and puts it in front of the stored list.
 */
package com.zaltevio.digital.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltevio.digital.R;
import com.zaltevio.digital.model.DeviceInfo;
import com.zaltevio.digital.util.JsonUtils;

import java.util.ArrayList;

public class AppSettings {
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_PRESETS = "presets";
    private static final String KEY_SELECTED_PRESET = "selected_preset";
    private static final String KEY_EQ_ENABLED = "eq_enabled";
    private static final String KEY_BAND = "band_";
    private static final String KEY_MODEL = "model";
    private static final String KEY_DEVICE_INFO_JSON = "device_info_json";
    private static final String KEY_DEVICE_INFO_TIME = "device_info_time";
    private static final String KEY_FIRMWARE_PATH = "firmware_path";
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long DEVICE_INFO_CACHE_MS = 60 * 60 * 1000;
    /**
     * deletePreset(0) only searches the stored user list, so it cannot remove the built-in preset,
     * which is never in that list.
     */
    private static final long BUILT_IN_PRESET_ID = 0;

    private static AppSettings instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        // Contexts are compared by reference; a different object yields a new instance over the
        // same preferences file.
        if (instance == null || instance.context != context) {
            instance = new AppSettings(context);
        }
    }

    /**
     * Returns null until init has run once.
     */
    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * The built-in flat preset first, then the user's presets.
     */
    public ArrayList<DeviceInfo> getPresets() {
        ArrayList<DeviceInfo> presets = new ArrayList<>();
        DeviceInfo flat = new DeviceInfo();
        flat.setId(BUILT_IN_PRESET_ID);
        // The name is read from resources on each call, so it follows the current locale.
        flat.setName(context.getString(R.string.eq_preset_flat));
        flat.setDeletable(false);
        flat.setBand20("0");
        flat.setBand100("0");
        flat.setBand1000("0");
        flat.setBand5000("0");
        flat.setBand10000("0");
        presets.add(flat);
        // The flat preset is always at index 0, so user preset i sits at index i + 1.
        presets.addAll(getUserPresets());
        return presets;
    }

    public void addPreset(DeviceInfo preset) {
        ArrayList<DeviceInfo> presets = getUserPresets();
        presets.add(preset);
        // The whole list is rewritten as JSON on each add; ids are not checked, so a duplicate id
        // is stored as given.
        prefs.edit().putString(KEY_PRESETS, JsonUtils.toJson(presets)).apply();
    }

    public void deletePreset(long id) {
        ArrayList<DeviceInfo> presets = getUserPresets();
        // Walks backwards so a removal does not shift entries not yet visited; every match is
        // removed, e.g. ids [11, 12, 11] minus 11 leaves [12].
        for (int i = presets.size() - 1; i >= 0; i--) {
            if (presets.get(i).getId() == id) {
                presets.remove(i);
            }
        }
        prefs.edit().putString(KEY_PRESETS, JsonUtils.toJson(presets)).apply();
    }

    private ArrayList<DeviceInfo> getUserPresets() {
        ArrayList<DeviceInfo> presets = JsonUtils.fromJsonList(prefs.getString(KEY_PRESETS, ""), DeviceInfo.class);
        // A null from JsonUtils becomes an empty list, so callers can always add to the result.
        return presets == null ? new ArrayList<DeviceInfo>() : presets;
    }

    public int getSelectedPresetIndex() {
        // Default 0 selects the flat preset.
        return prefs.getInt(KEY_SELECTED_PRESET, 0);
    }

    public void setSelectedPresetIndex(int index) {
        prefs.edit().putInt(KEY_SELECTED_PRESET, index).apply();
    }

    public boolean isEqEnabled() {
        // The EQ counts as on until the user turns it off.
        return prefs.getBoolean(KEY_EQ_ENABLED, true);
    }

    public void setEqEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_EQ_ENABLED, enabled).apply();
    }

    public String getBand20() {
        // An empty string means the band was never set.
        return prefs.getString(KEY_BAND + "20", "");
    }

    public void setBand20(String value) {
        prefs.edit().putString(KEY_BAND + "20", value).apply();
    }

    public String getBand100() {
        return prefs.getString(KEY_BAND + "100", "");
    }

    public void setBand100(String value) {
        prefs.edit().putString(KEY_BAND + "100", value).apply();
    }

    public String getBand1000() {
        return prefs.getString(KEY_BAND + "1000", "");
    }

    public void setBand1000(String value) {
        prefs.edit().putString(KEY_BAND + "1000", value).apply();
    }

    public String getBand5000() {
        return prefs.getString(KEY_BAND + "5000", "");
    }

    public void setBand5000(String value) {
        prefs.edit().putString(KEY_BAND + "5000", value).apply();
    }

    public String getBand10000() {
        return prefs.getString(KEY_BAND + "10000", "");
    }

    public void setBand10000(String value) {
        prefs.edit().putString(KEY_BAND + "10000", value).apply();
    }

    public void setModel(DeviceModels.Model model) {
        // Stores the enum constant's name, e.g. ZD3.
        prefs.edit().putString(KEY_MODEL, model.name()).apply();
    }

    public String getDeviceInfoJson() {
        return prefs.getString(KEY_DEVICE_INFO_JSON, "");
    }

    public void setDeviceInfoJson(String json) {
        prefs.edit().putString(KEY_DEVICE_INFO_JSON, json).apply();
    }

    public void updateDeviceInfoTime() {
        prefs.edit().putLong(KEY_DEVICE_INFO_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * The device list is stored and younger than the cache time.
     */
    public boolean isDeviceInfoCached() {
        // A missing time reads as 0, making the age huge and the cache stale. Example: saved two
        // hours ago, age 7,200,000 ms is not below 3,600,000, so false; an empty JSON string is
        // stale at any age.
        long age = System.currentTimeMillis() - prefs.getLong(KEY_DEVICE_INFO_TIME, 0);
        return !getDeviceInfoJson().isEmpty() && age < DEVICE_INFO_CACHE_MS;
    }

    public String getFirmwarePath() {
        return prefs.getString(KEY_FIRMWARE_PATH, "");
    }

    public void setFirmwarePath(String path) {
        prefs.edit().putString(KEY_FIRMWARE_PATH, path).apply();
    }
}
