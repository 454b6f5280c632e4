/*
 * Robolectric tests of the firmware update, plus direct calls to VendorCommand. The app downloads
 * an image from the test server, and the update button with its confirm dialog starts the write.
 * Each test checks the result dialog's title and message and the DacShadow static spi, otp and
 * registers arrays. spiImage builds a 64 KiB SPI flash image and otpImage an OTP image, each
 * carrying its rom id as id << 3 in a header byte. After closeApp, update reuses the same server
 * with a new servedImage, and the OTP checks show the device state kept between updates.
 */
package com.zaltevio.digital;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.lannenex.tag.VendorCommand;
import com.zaltevio.digital.dac.DacShadow;
import com.zaltevio.digital.data.AppSettings;
import com.zaltevio.digital.databinding.ActivityMainBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppRunner {
    /**
     * Newer than the 0410 build the DacShadow device starts with, so the app offers the update.
     */
    private static final String NEWER = "1.101.0203-0412.0000";

    /** A 64 KiB SPI image for rom id 24 that reports version 4.12. */
    private static byte[] spiImage() {
        byte[] image = new byte[0x10000];
        for (int i = 0; i < image.length; i++) {
            // Fills each byte with i * 7, so the copy and checksum checks run on bytes that vary.
            image[i] = (byte) (i * 7);
        }
        // DacShadow's reset request copies the version from SPI_VERSION into the device only when
        // byte 0xf000 is 0x55.
        image[0xf000] = 0x55;
        // Rom id 24 shifted left by 3: 24 << 3 = 192 (0xc0).
        image[0xf002] = (byte) (24 << 3);
        // Differs from DacShadow's starting version only at byte 10: 0x12 in place of 0x10.
        byte[] version = {0, 0, 0, 0, 0x03, 0x02, 0x01, 0x11, 0, 0, 0x12, 0x04, 0, 0, 0, 0};
        System.arraycopy(version, 0, image, DacShadow.SPI_VERSION, version.length);
        return image;
    }

    /**
     * length bytes counting up from seed, with 0x60 at byte 0 and rom << 3 at byte 2 (rom 24 gives
     * 0xc0); different seeds let two images be told apart in OTP.
     */
    private static byte[] otpImage(int length, int rom, int seed) {
        byte[] image = new byte[length];
        for (int i = 0; i < length; i++) {
            image[i] = (byte) (seed + i);
        }
        image[0] = 0x60;
        image[2] = (byte) (rom << 3);
        return image;
    }

    /** Starts the app with the image on the server, confirms the update and waits for its closing dialog. */
    private ShadowAlertDialog update(byte[] image) throws Exception {
        // The first call in a test sets up the server and the device; later calls, after closeApp,
        // keep the server, swap in the new image and wait for the device to connect again.
        if (server == null) {
            serveFirmware(NEWER, image);
            startConnected();
        } else {
            servedImage = image;
            startApp();
            waitFor(() -> activity.connectedState.get());
        }
        waitFor(() -> activity.applyEnabled.get());
        return confirmUpdate();
    }

    private ShadowAlertDialog confirmUpdate() {
        ActivityMainBinding binding = ReflectionHelpers.getField(activity, "binding");
        // Clicks update, presses the confirm dialog's positive button, then waits until a
        // different dialog is the latest, which is the one that reports the result.
        binding.buttonFwUpdate.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
    }

    @Test
    public void spiImageIsFlashedAndRun() throws Exception {
        List<String> progress = new ArrayList<>();
        byte[] image = spiImage();
        serveFirmware(NEWER, image);
        startConnected();
        waitFor(() -> activity.applyEnabled.get());
        // Registered just before confirming, so it records each progress text shown during the
        // update.
        activity.fwProgressText.addOnPropertyChangedCallback(() -> progress.add(activity.fwProgressText.get()));
        ShadowAlertDialog done = confirmUpdate();
        assertEquals("Firmware updated", done.getTitle().toString());
        // 4.12 appears only once the device reports the version copied from the flashed image's
        // SPI_VERSION bytes by the shadow's reset request.
        waitFor(() -> "4.12".equals(activity.deviceVersionText.get()));
        assertTrue(progress.contains("Erasing Flash..."));
        assertTrue(progress.contains("Reseting USB Device..."));
        // Only the first 0xe000 bytes are compared with the image.
        assertArrayEquals(Arrays.copyOf(image, 0xe000), Arrays.copyOf(DacShadow.spi, 0xe000));
        int sum = 0;
        for (int i = 0; i < 0xe000; i++) {
            sum += image[i] & 0xff;
        }
        // The word at 0xeffe must be the low 16 bits of the sum of those bytes, low byte first: a
        // sum of 0x5abcd stores 0xcd at 0xeffe and 0xab at 0xefff.
        assertEquals(sum & 0xffff, (DacShadow.spi[0xeffe] & 0xff) | (DacShadow.spi[0xefff] & 0xff) << 8);
    }

    @Test
    public void otpImagesGoIntoFreeSpaceAndRetireTheOlderTag() throws Exception {
        byte[] first = otpImage(100, 24, 1);
        assertEquals("Firmware updated", update(first).getTitle().toString());
        assertArrayEquals(first, Arrays.copyOf(DacShadow.otp, 100));
        // The first image lands at OTP offset 0, and its tag at 0x3f70 holds start 0 and length
        // 100 as two-byte words, low byte first, then 0x55.
        assertArrayEquals(new byte[]{0, 0, 100, 0, 0x55}, Arrays.copyOfRange(DacShadow.otp, 0x3f70, 0x3f75));

        closeApp();
        byte[] second = otpImage(40, 24, 9);
        assertEquals("Firmware updated", update(second).getTitle().toString());
        // The second image goes into the free space right after the first, at 100 to 139, and
        // leaves the first image unchanged.
        assertArrayEquals(second, Arrays.copyOfRange(DacShadow.otp, 100, 140));
        assertArrayEquals(first, Arrays.copyOf(DacShadow.otp, 100));
        // The older tag's last byte drops from 0x55 to 0, which OTP allows because DacShadow lets
        // writes only clear bits; the new tag follows at 0x3f75 with start 100, length 40 and
        // 0x55.
        assertArrayEquals(new byte[]{0, 0, 100, 0, 0}, Arrays.copyOfRange(DacShadow.otp, 0x3f70, 0x3f75));
        assertArrayEquals(new byte[]{100, 0, 40, 0, 0x55}, Arrays.copyOfRange(DacShadow.otp, 0x3f75, 0x3f7a));

        closeApp();
        // 0x3f80 = 16256 bytes cannot fit in the 0x4000 = 16384-byte OTP after the 140 already
        // used, and the update ends with code -5.
        ShadowAlertDialog failed = update(otpImage(0x3f80, 24, 0));
        assertEquals("Firmware update failed", failed.getTitle().toString());
        assertEquals("Error code: -5", failed.getMessage().toString());
    }

    @Test
    public void imageForOtherHardwareFailsWithItsCode() throws Exception {
        // Rom id 21, with register 0xfe22 at its starting value 0xf0, fails with -17.
        ShadowAlertDialog failed = update(otpImage(64, 21, 0));
        assertEquals("Firmware update failed", failed.getTitle().toString());
        assertEquals("Error code: -17", failed.getMessage().toString());

        closeApp();
        // With 0xfe22 set to 0x30, the rom-24 SPI image fails with -16 instead.
        DacShadow.registers[0xfe22] = 0x30;
        failed = update(spiImage());
        assertEquals("Error code: -16", failed.getMessage().toString());
    }

    @Test
    public void updateWithTheDacOutAndAnotherDeviceInFails() throws Exception {
        serveFirmware(NEWER, spiImage());
        startConnected();
        waitFor(() -> activity.applyEnabled.get());
        // The DAC is unplugged after the download and another device, ids 0x1234 and 0x2f, is
        // plugged in; pressing update with the file ready must still end in the failure dialog.
        DacShadow.unplug(activity, dac);
        waitFor(() -> !activity.connectedState.get());
        DacShadow.plugIn(activity, 0x1234, 0x2f, true);
        waitFor(() -> true);
        Thread.sleep(1500);
        assertEquals("Firmware update failed", confirmUpdate().getTitle().toString());
    }

    @Test
    public void missingFileShowsTheFileErrorAndFetchesAgain() throws Exception {
        serveFirmware(NEWER, spiImage());
        startConnected();
        waitFor(() -> activity.applyEnabled.get());
        String path = AppSettings.getInstance().getFirmwarePath();
        // Deletes the downloaded file while the update stays enabled; confirming must report it
        // missing, and the app must then fetch it again to the same path and re-enable the update.
        assertTrue(new File(path).delete());
        assertEquals("The firmware file is missing", confirmUpdate().getTitle().toString());
        waitFor(() -> new File(path).exists() && activity.applyEnabled.get());
    }

    @Test
    public void vendorCommandChecksImageTypeAndHardware() {
        startApp();
        dac = DacShadow.plugIn(activity, 0x282b, 0x2f, true);
        // Opened straight from UsbManager, so VendorCommand talks to DacShadow without going
        // through the app's connection.
        UsbDeviceConnection connection = ((UsbManager) activity.getSystemService(UsbManager.class)).openDevice(dac);
        // An empty image gives -11 and 0x4000 zero bytes give -15.
        assertEquals(-11, VendorCommand.updateFirmware(connection, dac.getInterface(0), new byte[0], null, null));
        assertEquals(-15, VendorCommand.updateFirmware(connection, dac.getInterface(0), new byte[0x4000], null, null));
        // In these calls the last argument is 1 for OTP images and 2 for SPI images; with 0xfe22
        // at 0xf0, a rom-24 OTP image and a rom-21 SPI image both pass.
        assertEquals(0, VendorCommand.checkHwFw(connection, dac.getInterface(0), otpImage(8, 24, 0), 1));
        byte[] spi = spiImage();
        spi[0xf002] = (byte) (21 << 3);
        assertEquals(0, VendorCommand.checkHwFw(connection, dac.getInterface(0), spi, 2));
        // With 0xfe22 at 0xb0, a rom-24 OTP image gives -17 and a rom-21 one passes, while the
        // rom-24 SPI image gives -17.
        DacShadow.registers[0xfe22] = (byte) 0xb0;
        assertEquals(-17, VendorCommand.checkHwFw(connection, dac.getInterface(0), otpImage(8, 24, 0), 1));
        assertEquals(0, VendorCommand.checkHwFw(connection, dac.getInterface(0), otpImage(8, 21, 0), 1));
        assertEquals(-17, VendorCommand.checkHwFw(connection, dac.getInterface(0), spiImage(), 2));
        // Returns 0 and the three bytes land at OTP 0x100, the area DacShadow's HID write path
        // fills.
        assertEquals(0, VendorCommand.writeMemoryIfIdle(connection, 0x100, 3, 0, new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(DacShadow.otp, 0x100, 0x103));
        DacShadow.unplug(activity, dac);
        // After unplug the shadow answers every transfer on this connection with -1, which
        // disableWriteProtect reports as -12.
        assertEquals(-12, VendorCommand.disableWriteProtect(connection));
    }
}
