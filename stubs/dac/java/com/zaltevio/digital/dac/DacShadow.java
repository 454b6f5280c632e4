// Stand-in for the USB DAC, which these machines lack: a Robolectric shadow of UsbDeviceConnection that answers
// the vendor requests of VendorCommand from one device's state, shared by every connection (registers, SPI flash,
// OTP, firmware version, the HID command channel), with a way to plug the device in and out, press its EQ button
// and set its sample rate. controlTransfer returns what a real transfer does: the byte count, 0 for no data,
// negative on error (also on a closed connection, or one to a device that is not plugged in).
package com.zaltevio.digital.dac;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@Implements(UsbDeviceConnection.class)
public class DacShadow extends ShadowUsbDeviceConnection {
    public static final int STATUS = 0xd2ee;
    public static final int MODE_STATUS = 0xc2a8;
    /** Where an SPI image keeps the 16 bytes of version that devStatus 9 and 10 report. */
    public static final int SPI_VERSION = 0xf008;
    private static final int HID_WRITE = 0x97, HID_READ_MEMORY = 0xc2, HID_READ_OTP = 0xd7;

    public static byte[] registers;
    public static byte[] spi;
    public static byte[] otp;
    public static byte[] version;
    private static int spiStatus;
    private static int hidCommand;
    private static int hidAddress;
    private static int hidLength;
    private static int hidPosition;
    private static UsbDevice plugged;
    /** Connections that made a transfer and were not closed since. */
    private static final Set<DacShadow> open = new HashSet<>();
    @RealObject
    private UsbDeviceConnection connection;
    private boolean closed;

    static {
        reset();
    }

    /** A new device, not plugged in. */
    public static synchronized void reset() {
        registers = new byte[0x100000];
        spi = new byte[0x10000];
        Arrays.fill(spi, (byte) 0xff);
        otp = new byte[0x4000];
        Arrays.fill(otp, (byte) 0xff);
        // a 4042 (hardware id 0x10, 0xf0) running firmware 1.101.0203-0410.0000, shown as 4.1
        registers[0xfe21] = 0x10;
        registers[0xfe22] = (byte) 0xf0;
        registers[MODE_STATUS] = 0x01;
        registers[STATUS] = 0x10;
        version = new byte[]{0, 0, 0, 0, 0x03, 0x02, 0x01, 0x11, 0, 0, 0x10, 0x04, 0, 0, 0, 0};
        spiStatus = 0;
        hidCommand = 0;
        plugged = null;
        open.clear();
    }

    public static UsbDevice plugIn(Context context, int vendorId, int productId, boolean permission) {
        UsbInterface hid = new UsbInterface(0, 0, "hid", 3, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "dac", 0, 0);
        configuration.setInterfaces(new Parcelable[]{hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "Zaltevio", "DAC", "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        synchronized (DacShadow.class) {
            plugged = device;
        }
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void unplug(Context context, UsbDevice device) {
        synchronized (DacShadow.class) {
            plugged = null;
        }
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public static synchronized void pressEqButton() {
        registers[STATUS] |= 0x01;
    }

    /** 44100, 48000 or 96000: status bits 4, 5 and 6. */
    public static synchronized void setSampleRate(int hz) {
        int bit = hz == 44100 ? 0x10 : hz == 48000 ? 0x20 : 0x40;
        registers[STATUS] = (byte) ((registers[STATUS] & 0x0f) | bit);
    }

    public static synchronized int register(int address) {
        return registers[address] & 0xff;
    }

    public static synchronized int openConnections() {
        return open.size();
    }

    @Implementation
    protected void close() {
        synchronized (DacShadow.class) {
            closed = true;
            open.remove(this);
        }
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // The timeout is ignored in this stub and every transfer answers at once, where a real one
        // may block until the timeout. Length is not checked against the buffer either, so a short
        // buffer throws ArrayIndexOutOfBoundsException here, where UsbDeviceConnection throws
        // IllegalArgumentException.
        synchronized (DacShadow.class) {
            if (closed) {
                return -1;
            }
            open.add(this);
            if (plugged == null || ReflectionHelpers.getField(connection, "mDevice") != plugged) {
                return -1;
            }
            int address = ((value & 0x0f) << 16) | index;
            switch (requestType << 8 | request) {
                case 192 << 8 | 37:
                    System.arraycopy(registers, address, buffer, 0, length);
                    if (address <= STATUS && STATUS < address + length) {
                        registers[STATUS] &= ~0x01;
                    }
                    return length;
                case 64 << 8 | 36:
                    System.arraycopy(buffer, 0, registers, address, length);
                    return length;
                case 192 << 8 | 7:
                    if (value != 9 && value != 10) {
                        return -1;
                    }
                    System.arraycopy(version, (value - 9) * 8, buffer, 0, 8);
                    return 8;
                case 64 << 8 | 47:
                    System.arraycopy(buffer, 0, spi, address, length);
                    return length;
                case 192 << 8 | 46:
                    System.arraycopy(spi, address, buffer, 0, length);
                    return length;
                case 64 << 8 | 50:
                    Arrays.fill(spi, (byte) 0xff);
                    return 0;
                case 64 << 8 | 49:
                    spiStatus = buffer[0] & 0xfe;
                    return length;
                case 192 << 8 | 48:
                    buffer[0] = (byte) spiStatus;
                    return length;
                case 64 << 8 | 32:
                    registers[MODE_STATUS] = 0;
                    return 0;
                case 64 << 8 | 34:
                    registers[MODE_STATUS] = 0x01;
                    if (spi[0xf000] == 0x55) {
                        version = Arrays.copyOfRange(spi, SPI_VERSION, SPI_VERSION + 16);
                    }
                    return 0;
                case 0x21 << 8 | 1:
                    return value == 0x0a00 ? hidCommand(buffer) : hidDataOut(buffer);
                case 0xa1 << 8 | 0x81:
                    return value == 0x0a00 ? hidStatus(buffer) : hidDataIn(buffer);
                default:
                    return -1;
            }
        }
    }

    private static int hidCommand(byte[] command) {
        if (command[0] == (byte) 0xff) {
            hidCommand = 0;
            return 8;
        }
        switch (command[1] & 0xff) {
            case HID_WRITE:
            case HID_READ_MEMORY:
            case HID_READ_OTP:
                hidCommand = command[1] & 0xff;
                hidAddress = (command[2] & 0xff) | (command[3] & 0xff) << 8;
                hidLength = (command[4] & 0xff) | (command[5] & 0xff) << 8;
                hidPosition = 0;
                return 8;
            case 0x07:
            case 0x09:
                hidCommand = 0;
                return 8;
            default:
                return -1;
        }
    }

    private static int hidDataOut(byte[] data) {
        if (hidCommand != HID_WRITE || hidAddress + hidLength > otp.length) {
            return -1;
        }
        for (int j = 0; j < 8 && hidPosition < hidLength; j++, hidPosition++) {
            // OTP bits can only be cleared
            otp[hidAddress + hidPosition] &= data[j];
        }
        return 8;
    }

    private static int hidDataIn(byte[] data) {
        if (hidCommand != HID_READ_MEMORY && hidCommand != HID_READ_OTP) {
            return -1;
        }
        for (int j = 0; j < 8; j++, hidPosition++) {
            int address = hidAddress + hidPosition;
            // the memory map holds the OTP below 0x4000, the registers above
            data[j] = address < otp.length ? otp[address] : hidCommand == HID_READ_MEMORY ? registers[address] : 0;
        }
        return 8;
    }

    private static int hidStatus(byte[] status) {
        status[0] = (byte) 0xfe;
        return 8;
    }
}
