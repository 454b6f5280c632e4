/*
 * Robolectric tests of the main screen after startConnected: one reads the bound views and prints
 * what the screen shows, the other checks that the refresh button restarts through LogoActivity.
 */
package com.zaltevio.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.zaltevio.digital.databinding.ActivityMainBinding;
import com.zaltevio.digital.logo.LogoActivity;
import com.zaltevio.digital.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRunner {

    /** The README's start command: launcher to the connected main screen, printed. */
    @Test
    public void launcherOpensConnectedMainScreen() {
        MainActivity main = startConnected();
        // binding is a private field of MainActivity, read by reflection.
        ActivityMainBinding b = ReflectionHelpers.getField(main, "binding");
        // Waits until the disconnected text is gone, meaning the screen has switched to the
        // connected view, before reading the other views.
        waitFor(() -> b.textDisconnected.getVisibility() == View.GONE);
        System.out.println("Model: " + b.textDeviceName.getText()
                + "\nFirmware: " + b.textDeviceVersion.getText()
                + "\nPreset: " + b.textPresetName.getText()
                + "\nBands (20 Hz, 100 Hz, 1 kHz, 5 kHz, 10 kHz): " + (b.seekBar20.getProgress() - 6) + ", "
                + (b.seekBar100.getProgress() - 6) + ", " + (b.seekBar1000.getProgress() - 6) + ", "
                + (b.seekBar5000.getProgress() - 6) + ", " + (b.seekBar10000.getProgress() - 6) + " dB"
                + "\nEQ: " + (b.switchEq.isChecked() ? "on" : "off"));
        assertEquals("Zaltevio ZD-1", b.textDeviceName.getText().toString());
        // 4.1 is what the app shows for the DacShadow device's starting firmware
        // 1.101.0203-0410.0000.
        assertEquals("4.1", b.textDeviceVersion.getText().toString());
        assertTrue(b.switchEq.isChecked());
    }

    @Test
    public void refreshGoesBackThroughTheLauncher() {
        MainActivity main = startConnected();
        main.findViewById(R.id.button_refresh).performClick();
        // Refresh must start LogoActivity and finish the main screen.
        assertEquals(LogoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
