/*
 * Drives the app against DacShadow's DAC: connecting on plug-in and after a permission grant,
 * unplugging and replugging, ignoring unknown ids, the hardware EQ button, sample-rate changes and
 * VendorCommand's argument checks. Most tests start through startApp or startConnected and then
 * wait on MainActivity's observables, since USB work finishes off the main thread. Register
 * contents are read back through DacShadow to prove what actually reached the device.
 */
package com.zaltevio.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.view.View;

import com.lannenex.tag.VendorCommand;
import com.zaltevio.digital.dac.DacShadow;
import com.zaltevio.digital.databinding.ActivityMainBinding;
import com.zaltevio.digital.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DacTest extends AppRunner {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pluggedDacIsInitialisedAndGetsTheSavedEq() throws Exception {
        startApp();
        // Saved before plug-in, so the connection itself has to write band 1000 at "3".
        com.zaltevio.digital.data.AppSettings.getInstance().setBand1000("3");
        // Vendor 0xbda, product 0x3a is supportedIds row 2, shown as ZD-3.
        dac = DacShadow.plugIn(context, 0xbda, 0x3a, true);
        waitFor(() -> activity.connectedState.get());
        ActivityMainBinding b = ReflectionHelpers.getField(activity, "binding");
        assertEquals("Zaltevio ZD-3", activity.deviceNameText.get());
        assertTrue(b.imageDevice.getDrawable() != null);
        // Connecting is expected to leave 0xff in register 0xd2ef; the unknown-id test checks it
        // stays 0.
        assertEquals(0xff, DacShadow.register(0xd2ef));
        assertEquals("4.1", activity.deviceVersionText.get());
        assertEquals(View.GONE, b.textDisconnected.getVisibility());
        assertBandOnDevice("44.1k", "1000", "3");
        // An untouched band is expected at the flat "0" coefficients.
        assertBandOnDevice("44.1k", "20", "0");
    }

    @Test
    public void withoutPermissionTheAppAsksThenConnects() {
        startApp();
        // Row 6 (ZD-7), plugged in without permission: the name appears while the connection state
        // stays false.
        dac = DacShadow.plugIn(context, 0x282b, 0x3a, false);
        waitFor(() -> "Zaltevio ZD-7".equals(activity.deviceNameText.get()));
        assertFalse(activity.connectedState.get());
        ((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(dac);
        waitFor(() -> activity.connectedState.get());
    }

    @Test
    public void deviceWithOtherIdsIsLeftAlone() throws InterruptedException {
        startApp();
        DacShadow.plugIn(context, 0x1234, 0x2f, true);
        // A fixed real sleep, because nothing happening cannot be waited for with a condition.
        Thread.sleep(1500);
        waitFor(() -> true);
        assertNull(activity.deviceNameText.get());
        assertFalse(activity.connectedState.get());
        assertEquals(0, DacShadow.register(0xd2ef));
    }

    @Test
    public void unplugShowsDisconnectedAndPluggingInReconnects() {
        startConnected();
        DacShadow.unplug(context, dac);
        waitFor(() -> !activity.connectedState.get());
        // Cleared so the assertion below proves the replug wrote 0xff again.
        DacShadow.registers[0xd2ef] = 0;
        dac = DacShadow.plugIn(context, 0x282b, 0x2f, true);
        waitFor(() -> activity.connectedState.get());
        assertEquals(0xff, DacShadow.register(0xd2ef));
    }

    @Test
    public void eqButtonTogglesEq() throws Exception {
        startConnected();
        DacShadow.pressEqButton();
        // The hardware button turns the switch off and the device gets flat coefficients.
        waitFor(() -> !activity.eqSwitchState.get());
        assertBandOnDevice("44.1k", "1000", "0");
        DacShadow.pressEqButton();
        waitFor(() -> activity.eqSwitchState.get());
        closeApp();
        // Nulled so the @After teardown does not destroy the activity twice.
        controller = null;
        Thread.sleep(400);
        // After the background threads get time to close, no connection may remain open.
        assertEquals(0, DacShadow.openConnections());
    }

    @Test
    public void bandMovedBeforeTheDacIsPluggedInStillLetsItConnect() throws InterruptedException {
        // The static field lives across tests in the same JVM, so it is cleared here.
        MainActivity.usbDevice = null; // a new process: no device seen yet
        startApp();
        dragBand("1000", 9);
        Thread.sleep(400);
        dac = DacShadow.plugIn(context, 0x282b, 0x2f, true);
        waitFor(() -> activity.connectedState.get());
    }

    @Test
    public void sampleRateChoosesTheCoefficientFiles() throws Exception {
        startConnected();
        // 96000 Hz is expected to select the "96k" coefficient files.
        DacShadow.setSampleRate(96000);
        waitFor(() -> "96k".equals(ReflectionHelpers.getField(activity, "sampleRate")));
        dragBand("5000", 10);
        // The tests expect label = progress minus 6: progress 10 gives "4", progress 2 gives "-4".
        assertBandOnDevice("96k", "5000", "4");
        DacShadow.setSampleRate(48000);
        waitFor(() -> "48k".equals(ReflectionHelpers.getField(activity, "sampleRate")));
        dragBand("5000", 2);
        assertBandOnDevice("48k", "5000", "-4");
    }

    @Test
    public void vendorCommandChecksIdsAndAddresses() {
        byte[] data = new byte[1];
        // Argument order is address, data, product id, vendor id; the expected codes are -18 for
        // an unknown vendor, -19 for an address outside the model's range, and -1 for valid ids
        // with a null connection.
        assertEquals(-18, VendorCommand.writeMemoryChecked(null, 0xd2ef, data, 0x2f, 0x1234));
        assertEquals(-18, VendorCommand.readMemoryChecked(null, 0xd2ee, data, 0x39, 0x1234));
        assertEquals(-19, VendorCommand.writeMemoryChecked(null, 0xd0ff, data, 0x2f, 0x282b));
        assertEquals(-19, VendorCommand.readMemoryChecked(null, 0xd262, data, 0x2f, 0x282b));
        assertEquals(-1, VendorCommand.writeMemoryChecked(null, 0xd100, data, 0x48f0, 0xbda));
        assertEquals(-1, VendorCommand.readMemoryChecked(null, 0xfe21, data, 0x4900, 0xbda));
        dac = DacShadow.plugIn(context, 0x282b, 0x2f, true);
        UsbDeviceConnection connection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(dac);
        // The count of bytes read is expected back, and a second read on the same connection gives
        // the same result.
        assertEquals(1, VendorCommand.readMemoryChecked(connection, 0xd2ee, data, 0x2f, 0x282b));
        assertEquals(1, VendorCommand.readMemoryChecked(connection, 0xd2ee, data, 0x2f, 0x282b));
    }
}
