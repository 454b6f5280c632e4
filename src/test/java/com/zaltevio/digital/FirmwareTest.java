/*
 * Robolectric tests of the firmware check and of FirmwareUtils. Most tests serve a version string
 * and an image through serveFirmware and start the app with AppRunner's helpers. They then poll
 * with waitFor on the activity's applyEnabled and connectedState flags or on the firmware path
 * kept in AppSettings. A kept download shows as a path whose file holds exactly the served bytes,
 * and an empty path means nothing was kept. The last two tests call FirmwareUtils directly,
 * without starting the app.
 */
package com.zaltevio.digital;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltevio.digital.api.ApiClient;
import com.zaltevio.digital.data.AppSettings;
import com.zaltevio.digital.util.FirmwareUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest extends AppRunner {
    /**
     * Four bytes with 0x60 at byte 0 and 0xc0 (24 << 3) at byte 2, the header layout
     * UpdateTest.otpImage builds for rom id 24; here it is only compared byte for byte with the
     * saved file.
     */
    private static final byte[] IMAGE = {0x60, 1, (byte) 0xc0, 3};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Read anew on each call so waitFor lambdas see the value as background work changes it; the
     * tests take an empty string as no firmware kept.
     */
    private static String firmwarePath() {
        return AppSettings.getInstance().getFirmwarePath();
    }

    @Test
    public void newerFirmwareIsDownloadedAndEnablesUpdate() throws Exception {
        // Served build 0412 is newer than the 0410 build the DacShadow device starts with, so the
        // image is fetched and applyEnabled turns true.
        serveFirmware("1.101.0203-0412.0000", IMAGE);
        startConnected();
        waitFor(() -> activity.applyEnabled.get());
        // Waiting on applyEnabled first means the saved path is read only after the app has
        // enabled the update.
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(firmwarePath()).toPath()));
    }

    @Test
    public void sameVersionLeavesUpdateDisabled() throws Exception {
        // 0410 equals the device's own build; waiting for a non-empty path makes the applyEnabled
        // check run after the firmware step has stored its file, not before it starts.
        serveFirmware("1.101.0203-0410.0000", IMAGE);
        startConnected();
        waitFor(() -> !firmwarePath().isEmpty());
        assertFalse(activity.applyEnabled.get());
    }

    @Test
    public void freshStoredListIsUsedInsteadOfTheServer() throws Exception {
        MockWebServer server = serveFirmware("1.101.0203-0412.0000", IMAGE);
        startApp();
        // A stored list naming part ZD1 at build 0413 with its URL on this server;
        // updateDeviceInfoTime marks it as just written, so the app should use it rather than ask
        // the server for a list.
        AppSettings.getInstance().setDeviceInfoJson("{\"AllDeviceInfo\":[{\"PartNum\":\"ZD1\",\"FWVer\":\"1.101.0203-0413.0000\",\"FWURL\":\""
                + server.url("/fw.zip") + "\"}]}");
        AppSettings.getInstance().updateDeviceInfoTime();
        startConnected();
        waitFor(() -> activity.applyEnabled.get());
        // Exactly one request, and it is for the archive, shows the list itself was never fetched.
        assertEquals("/fw.zip", server.takeRequest().getPath());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void serverDownLeavesUpdateDisabled() throws Exception {
        // Shutting the server down before the app starts makes every fetch fail while the device
        // still connects.
        serveFirmware("1.101.0203-0412.0000", IMAGE).shutdown();
        startConnected();
        // Fixed pause, since no flag changes when nothing is downloaded; the checks then expect
        // the device connected, no update offered and no path stored.
        Thread.sleep(500);
        waitFor(() -> true);
        assertTrue(activity.connectedState.get());
        assertFalse(activity.applyEnabled.get());
        assertEquals("", firmwarePath());
    }

    @Test
    public void listWithoutTheModelDownloadsNothing() throws Exception {
        MockWebServer server = serveFirmware("1.101.0203-0412.0000", IMAGE);
        startApp();
        // Plugs in a device by hand instead of through startConnected, with ids 0xbda and 0x39.
        dac = com.zaltevio.digital.dac.DacShadow.plugIn(activity, 0xbda, 0x39, true);
        waitFor(() -> activity.connectedState.get());
        waitFor(() -> !AppSettings.getInstance().getDeviceInfoJson().isEmpty());
        Thread.sleep(300);
        // One request means only the list was fetched and no firmware download followed it.
        assertEquals(1, server.getRequestCount());
        assertFalse(activity.applyEnabled.get());
    }

    @Test
    public void brokenArchiveIsNotTakenAsFirmware() throws Exception {
        byte[] image = new byte[4096];
        // Seed 1 gives the same 4096 bytes on every run.
        new Random(1).nextBytes(image);
        truncateZip = true;
        MockWebServer server = serveFirmware("1.101.0203-0412.0000", image);
        startConnected();
        // Two requests are the list and then the archive; after them the path must stay empty and
        // the update disabled.
        waitFor(() -> server.getRequestCount() == 2);
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals("", firmwarePath());
        assertFalse(activity.applyEnabled.get());
    }

    @Test
    public void parseVersionReadsTheNumberAfterTheDash() {
        // Takes the digits after the dash up to the next dot: 0412 gives 4.12 and 1000 gives 10; a
        // string with no dash comes back as it is.
        assertEquals("4.12", FirmwareUtils.parseVersion("1.101.0203-0412.0000"));
        assertEquals("10", FirmwareUtils.parseVersion("2.0-1000.1"));
        assertEquals("4.12", FirmwareUtils.parseVersion("4.12"));
    }

    @Test
    public void unzipRefusesAnEntryOutsideItsFolder() throws IOException {
        File zip = folder.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name ../evil.bin resolves from temp to the folder root, one level up.
            out.putNextEntry(new ZipEntry("../evil.bin"));
            out.write(1);
        }
        File target = folder.newFolder("temp");
        try {
            // unzip must throw IOException; fail() raises an AssertionError that this catch does
            // not take, and inside the catch no evil.bin may exist beside temp, so nothing was
            // written before the throw.
            FirmwareUtils.unzip(zip, target);
            fail();
        } catch (IOException e) {
            assertFalse(new File(folder.getRoot(), "evil.bin").exists());
        }
    }
}
