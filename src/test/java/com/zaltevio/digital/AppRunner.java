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

import com.zaltevio.digital.dac.DacShadow;
import com.zaltevio.digital.logo.LogoActivity;
import com.zaltevio.digital.main.MainActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its launcher does, with the DAC stand-in, and waits on its threads.
 */
public abstract class AppRunner {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected UsbDevice dac;

    protected MainActivity startApp() {
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(logo).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(logo.isFinishing());
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        return activity;
    }

    protected MainActivity startConnected() {
        startApp();
        dac = DacShadow.plugIn(RuntimeEnvironment.getApplication(), 0x282b, 0x2f, true);
        waitFor(() -> activity.connectedState.get());
        return activity;
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
