/*
 * Checks the equaliser end to end: dragged bars reaching DAC registers and AppSettings, the EQ
 * switch, saving, choosing and deleting presets, state after a restart, and AppSettings' preset
 * list and device-list cache called directly. Presets are saved through the plus button's name
 * dialog and chosen through the preset name's list dialog. Views are reached through the
 * activity's private binding field. Band labels follow progress minus 6, e.g. 9 gives "3", 12
 * gives "6" and 0 gives "-6".
 */
package com.zaltevio.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltevio.digital.data.AppSettings;
import com.zaltevio.digital.databinding.ActivityMainBinding;
import com.zaltevio.digital.main.MainActivity;
import com.zaltevio.digital.model.DeviceInfo;
import com.zaltevio.digital.model.TextEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EqTest extends AppRunner {

    private ActivityMainBinding binding() {
        return ReflectionHelpers.getField(activity, "binding");
    }

    private static AlertDialog latestDialog() {
        // The plus, minus and preset-list dialogs are all AlertDialogs, so the latest one is cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void savePreset(String name) {
        binding().buttonEqPlus.performClick();
        AlertDialog dialog = latestDialog();
        // OK is expected to stay disabled until a name is typed.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(android.R.id.input)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    @Test
    public void draggedBandReachesTheDeviceAndIsKept() throws Exception {
        startConnected();
        dragBand("1000", 9);
        // Progress 9 gives label "3" on the device and in settings.
        assertBandOnDevice("44.1k", "1000", "3");
        assertEquals("3", AppSettings.getInstance().getBand1000());
    }

    @Test
    public void eqSwitchWritesFlatOrTheBars() throws Exception {
        startConnected();
        dragBand("100", 0);
        // Switching off writes flat values to every band while the bars keep their places;
        // switching back on restores band 100 at "-6".
        binding().switchEq.performClick();
        waitFor(() -> true);
        assertFalse(AppSettings.getInstance().isEqEnabled());
        assertFalse(binding().switchEq.isChecked());
        for (String freq : new String[]{"20", "100", "1000", "5000", "10000"}) {
            assertBandOnDevice("44.1k", freq, "0");
        }
        binding().switchEq.performClick();
        waitFor(() -> true);
        assertTrue(AppSettings.getInstance().isEqEnabled());
        assertBandOnDevice("44.1k", "100", "-6");
    }

    @Test
    public void savedPresetIsSelectedAndPlusStopsAtEight() {
        startConnected();
        dragBand("20", 12);
        savePreset("Bass");
        assertEquals("Bass", activity.presetNameText.get());
        // Index 1, because the flat preset holds index 0.
        assertEquals(1, AppSettings.getInstance().getSelectedPresetIndex());
        assertEquals("6", AppSettings.getInstance().getPresets().get(1).getBand20());
        assertTrue(binding().buttonEqMinus.isEnabled());
        // Six more presets (P2..P7) make seven user presets plus flat, so 8, and plus is then
        // disabled.
        for (int i = 2; i < 8; i++) {
            savePreset("P" + i);
        }
        assertEquals(8, AppSettings.getInstance().getPresets().size());
        assertFalse(binding().buttonEqPlus.isEnabled());
    }

    @Test
    public void chosenPresetMovesTheBarsAndReachesTheDevice() throws Exception {
        startConnected();
        dragBand("5000", 10);
        savePreset("Bright");
        binding().textPresetName.performClick();
        ListView list = latestDialog().findViewById(android.R.id.list);
        // Item 0 is the flat preset: bar 5000 returns to 6 (label "0") and minus is disabled,
        // since flat cannot be deleted.
        list.performItemClick(null, 0, 0);
        waitFor(() -> true);
        assertEquals("Flat", activity.presetNameText.get());
        assertEquals(6, binding().seekBar5000.getProgress());
        assertBandOnDevice("44.1k", "5000", "0");
        assertEquals(0, AppSettings.getInstance().getSelectedPresetIndex());
        assertFalse(binding().buttonEqMinus.isEnabled());

        // With the EQ off, choosing Bright moves the bar to 10 and stores "4", yet the device
        // keeps flat values.
        binding().switchEq.performClick();
        waitFor(() -> true);
        binding().textPresetName.performClick();
        ((ListView) latestDialog().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        waitFor(() -> true);
        assertEquals(10, binding().seekBar5000.getProgress());
        assertBandOnDevice("44.1k", "5000", "0");
        assertEquals("4", AppSettings.getInstance().getBand5000());
    }

    @Test
    public void deletedPresetSelectsTheOneBefore() {
        startConnected();
        savePreset("A");
        savePreset("B");
        // Minus deletes the selected preset B at index 2; selection falls back to A at index 1,
        // leaving flat and A.
        binding().buttonEqMinus.performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("A", activity.presetNameText.get());
        assertEquals(2, AppSettings.getInstance().getPresets().size());
        assertEquals(1, AppSettings.getInstance().getSelectedPresetIndex());
    }

    @Test
    public void eqSurvivesARestart() {
        startConnected();
        dragBand("10000", 3);
        savePreset("Soft");
        binding().switchEq.performClick();
        waitFor(() -> true);
        closeApp();
        // The DAC stays plugged in across the restart, so the new activity is expected to connect
        // again.
        startApp();
        waitFor(() -> activity.connectedState.get());
        assertEquals("Soft", activity.presetNameText.get());
        // Progress 3 (label "-3") comes back from the saved preset and settings.
        assertEquals(3, binding().seekBar10000.getProgress());
        assertFalse(activity.eqSwitchState.get());
        assertFalse(binding().switchEq.isChecked());
    }

    @Test
    public void settingsKeepTheBuiltInPresetAndDeleteById() {
        startApp();
        AppSettings settings = AppSettings.getInstance();
        DeviceInfo first = new DeviceInfo();
        first.setId(11);
        first.setName("one");
        DeviceInfo second = new DeviceInfo();
        second.setId(12);
        second.setName("two");
        settings.addPreset(first);
        settings.addPreset(second);
        // Deleting 11 removes "one"; deleting 0 matches no stored preset, so the built-in flat
        // preset survives.
        settings.deletePreset(11);
        settings.deletePreset(0);
        ArrayList<DeviceInfo> presets = settings.getPresets();
        assertEquals(2, presets.size());
        assertEquals("Flat", presets.get(0).getName());
        assertFalse(presets.get(0).isDeletable());
        assertEquals("0", presets.get(0).getBand5000());
        assertEquals("two", presets.get(1).getName());
    }

    @Test
    public void deviceListCacheIsFreshOnlyWhenStoredAndYoung() {
        startApp();
        AppSettings settings = AppSettings.getInstance();
        settings.updateDeviceInfoTime();
        // A save time alone is not enough: the JSON is still empty.
        assertFalse(settings.isDeviceInfoCached());
        settings.setDeviceInfoJson("{}");
        assertTrue(settings.isDeviceInfoCached());
        // Writes directly to the same file and key; 2 hours is 7,200,000 ms, past the 3,600,000 ms
        // limit. commit makes the write synchronous.
        activity.getSharedPreferences("app_settings", 0).edit()
                .putLong("device_info_time", System.currentTimeMillis() - 2 * 60 * 60 * 1000).commit();
        assertFalse(settings.isDeviceInfoCached());
    }

    @Test
    public void presetFileLinesBecomeAddressAndValue() throws Exception {
        startApp();
        ArrayList<TextEntry> entries = MainActivity.loadPresetFile(activity, "48k", "1000", "3");
        assertEquals(10, entries.size());
        assertEquals("D11B", entries.get(0).getAddress());
        assertEquals("20", entries.get(0).getValue());
        // Ten entries from D11B through D124, since 0x124 minus 0x11b is 9.
        assertEquals("D124", entries.get(9).getAddress());
    }
}
