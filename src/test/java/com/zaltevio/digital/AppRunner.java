/*
 * Base for the Robolectric tests: starts the app through LogoActivity and then MainActivity, plugs
 * in a DAC through DacShadow, and runs a MockWebServer as the firmware server. Work finished on
 * background threads is awaited by polling: waitFor drains the main looper and sleeps until a
 * condition holds. Before each test DacShadow is reset; after it the server is shut down and the
 * activity destroyed.
 */
package com.zaltevio.digital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;

import com.zaltevio.digital.api.ApiClient;
import com.zaltevio.digital.dac.DacShadow;
import com.zaltevio.digital.logo.LogoActivity;
import com.zaltevio.digital.main.MainActivity;
import com.zaltevio.digital.model.TextEntry;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Starts the app as its launcher does, with the DAC stand-in, and waits on its threads.
 */
public abstract class AppRunner {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected UsbDevice dac;
    protected MockWebServer server;
    /**
     * volatile because the dispatcher reads these on the server's thread while the test thread
     * sets them; the image is read per request, so a test may replace it after serveFirmware.
     */
    protected volatile byte[] servedImage;
    protected volatile boolean truncateZip;

    @Before
    public void newDac() {
        DacShadow.reset();
    }

    protected MainActivity startApp() {
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // LogoActivity posts its switch after 1000 ms, so one second of idle looper time fires it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(logo).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(logo.isFinishing());
        // Built with the very intent the logo started, as a real launch would be.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        return activity;
    }

    protected MainActivity startConnected() {
        startApp();
        // Vendor 0x282b, product 0x2f is supportedIds row 0 (ZD1); true plugs it in with
        // permission, unlike DacTest's permission test.
        dac = DacShadow.plugIn(RuntimeEnvironment.getApplication(), 0x282b, 0x2f, true);
        waitFor(() -> activity.connectedState.get());
        return activity;
    }

    /** The ten coefficient writes of that band's file stand in the DAC's registers. */
    protected void assertBandOnDevice(String rate, String freq, String label) throws IOException {
        // Each entry holds a hex register address and a hex value, e.g. address D11B, value 20.
        ArrayList<TextEntry> entries = MainActivity.loadPresetFile(activity, rate, freq, label);
        assertEquals(10, entries.size());
        for (TextEntry entry : entries) {
            // Example: "D11B" parses to 0xd11b and "20" to 0x20 (32); the address string serves as
            // the failure message.
            assertEquals(entry.getAddress(), Integer.parseInt(entry.getValue(), 16),
                    DacShadow.register(Integer.parseInt(entry.getAddress(), 16)));
        }
    }

    /** Drags the band's seek bar to the given progress (0..12) as a finger does. */
    protected void dragBand(String freq, int progress) {
        // Reads MainActivity's private binding field, then the named bar in it, e.g. seekBar1000
        // for "1000".
        SeekBar bar = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "binding"), "seekBar" + freq);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Start, set, stop matches a finger drag, so anything the listener does when tracking
        // stops also runs.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        // A condition that already holds skips the loop and just drains the main looper once.
        waitFor(() -> true);
    }

    /** The firmware server stand-in: the device list with one entry for ZD1, and a zip holding servedImage. */
    protected MockWebServer serveFirmware(String fwVer, byte[] image) throws IOException {
        servedImage = image;
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other path gets the zip; FWURL is an absolute URL on this same server, so a
                // download by that URL comes back here.
                if (request.getPath().equals("/device_info.json")) {
                    return new MockResponse().setBody("{\"AllDeviceInfo\":[{\"PartNum\":\"ZD1\",\"FWVer\":\"" + fwVer
                            + "\",\"FWURL\":\"" + server.url("/fw.zip") + "\"}]}");
                }
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    out.putNextEntry(new ZipEntry("fw.bin"));
                    out.write(servedImage);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                byte[] bytes = zip.toByteArray();
                // Cutting the bytes in half drops the central directory a zip keeps at its end, so
                // the archive cannot be read.
                return new MockResponse().setBody(new Buffer().write(truncateZip ? Arrays.copyOf(bytes, bytes.length / 2) : bytes));
            }
        });
        server.start();
        // getInstance sees the changed baseUrl and builds a new client on its next call.
        ApiClient.baseUrl = server.url("/").toString();
        return server;
    }

    protected static void waitFor(BooleanSupplier condition) {
        // A ten-second wall-clock deadline; the assertion only fails once the condition is still
        // false after it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs tasks posted to the main looper, e.g. results from background threads;
            // the sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final drain after the condition holds, so tasks posted alongside the change also run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() throws IOException {
        if (server != null) {
            server.shutdown();
        }
    }

    @After
    public void closeApp() {
        if (controller != null) {
            // Takes the activity through pause, stop and destroy; tests that already closed it set
            // controller to null to avoid a second teardown.
            controller.pause().stop().destroy();
        }
    }
}
