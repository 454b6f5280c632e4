/*
 * Drives a USB audio device's five-band equalizer and its firmware update from one screen. A
 * ScanThread polls the USB device list for a supported vendor/product pair and posts the model
 * position to a main-thread Handler; once permission is held it also posts a connect message. On
 * connect, the handler finds the HID interface and its interrupt-in endpoint, writes an init
 * register and turns polling on. ReadThread then reads one status byte roughly every 180 ms and
 * posts messages for the EQ switch bit and the reported sample rate; its first read after init
 * posts the ready message that restores saved EQ state and fetches firmware info. Band changes
 * load address/value lines from asset files chosen by sample rate, band and gain, and write them
 * with polling paused. USB handles, the handler and the thread flags are static, shared by the
 * activity and both threads.
 */
package com.zaltevio.digital.main;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zaltevio.digital.R;
import com.zaltevio.digital.api.ApiClient;
import com.zaltevio.digital.base.BaseActivity;
import com.zaltevio.digital.data.AppSettings;
import com.zaltevio.digital.data.DeviceModels;
import com.zaltevio.digital.databinding.ActivityMainBinding;
import com.zaltevio.digital.logo.LogoActivity;
import com.zaltevio.digital.model.DeviceInfo;
import com.zaltevio.digital.model.TextEntry;
import com.zaltevio.digital.util.DialogUtils;
import com.zaltevio.digital.util.FirmwareUtils;
import com.zaltevio.digital.util.JsonUtils;
import com.zaltevio.digital.util.LogUtils;
import com.lannenex.tag.VendorCommand;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Most USB state is static because the nested thread classes hold no activity reference; they
 * reach usbManager, usbDevice and handler through the class.
 */
public class MainActivity extends BaseActivity {

    /**
     * Message codes handled by MessageCallback on the main thread; each value only needs to be
     * distinct within that switch.
     */
    private static final int MSG_CONNECT_DEVICE = 1;
    private static final int MSG_SETTING_FW = 4332;
    private static final int MSG_SHOW_DEVICE_FOUND = 39321;
    private static final int MSG_UPDATE_SAMPLE_RATE_44_1K = 3;
    private static final int MSG_UPDATE_SAMPLE_RATE_48K = 4;
    private static final int MSG_UPDATE_SAMPLE_RATE_96K = 5;
    private static final int MSG_DEVICE_READY = 6;
    private static final int MSG_UPDATE_MODEL = 7;
    private static final int MSG_EQ_SWITCH = 2;
    /**
     * Sleep in milliseconds between ReadThread loop passes, so with reading on the status byte is
     * read roughly every 180 ms plus the USB round trip.
     */
    private static final int READ_CMD_DELAY = 180;
    /**
     * Address and value written once by startInitSequence; the read that follows clears
     * initPending and triggers MSG_DEVICE_READY.
     */
    private static final String INIT_CMD_ADDR = "D2EF";
    private static final String INIT_CMD_VALUE = "FF";
    /**
     * Address polled by ReadThread; its byte holds the EQ switch bit and the sample-rate bits
     * decoded in processByte.
     */
    private static final String READ_EQ_ADDR = "D2EE";
    /**
     * Set on the main thread before the init write and cleared by the read thread after its next
     * read; volatile so the read thread sees the main thread's write.
     */
    private static volatile boolean initPending = false;
    /**
     * When true, refreshFirmwareStatus enables the update button regardless of the version
     * comparison.
     */
    public static boolean usbReady = false;
    /**
     * Makes the device-found dialog appear at most once for the life of the process, since the
     * flag is static and only ever set to true.
     */
    public static boolean deviceFoundShown = false;
    public static UsbEndpoint interruptEndpoint;
    /**
     * When debugLog is true, the read thread clears logOutput on start and then writes each polled
     * byte to it in hex.
     */
    public static boolean debugLog = false;
    public static ObservableField<String> logOutput = new ObservableField<>();
    private ActivityMainBinding binding;
    /**
     * At most one live instance of each thread is tracked; startDeviceScan and startReadThread
     * check these before creating a new one.
     */
    private static ScanThread scanThread;
    private static ReadThread readThread;
    public ObservableField<String> deviceNameText = new ObservableField<>();
    public ObservableBoolean connectedState = new ObservableBoolean();
    public ObservableField<String> deviceVersionText = new ObservableField<>();
    /**
     * Enables the firmware-update button; cleared while device info is fetched or an update runs,
     * and set by refreshFirmwareStatus.
     */
    public ObservableBoolean applyEnabled = new ObservableBoolean(false);
    public ObservableField<String> presetNameText = new ObservableField<>();
    /**
     * Starts true but is overwritten from AppSettings in syncDeviceState, and flipped by toggleEq.
     */
    public ObservableBoolean eqSwitchState = new ObservableBoolean(true);
    public ObservableBoolean fwProgressVisible = new ObservableBoolean();
    public ObservableField<String> fwProgressText = new ObservableField<>();
    /**
     * Firmware version listed for the current model, already run through
     * FirmwareUtils.parseVersion so it compares directly with deviceVersionText.
     */
    private String fwVersion;
    /**
     * Index into presets of the preset shown; kept in range by selectPreset and used by
     * deleteCurrentPreset.
     */
    private int currentPresetIndex;
    private ArrayList<DeviceInfo> presets = new ArrayList<>();
    /**
     * First path segment for loadPresetFile; replaced when the read thread reports a rate, so band
     * commands use the files for the device's current rate.
     */
    private String sampleRate = "44.1k";

    /**
     * Set by selectModel from the scan result; parseDeviceInfo matches server part numbers against
     * it.
     */
    private DeviceModels.Model currentModel;

    public static UsbManager usbManager;
    public static PendingIntent permissionIntent;
    /**
     * Reacts to USB attach and detach while the activity is registered, between onCreate and
     * onDestroy.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //如果接收到的是USB插入的廣播
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                LogUtils.logDebug("[usb attached]");
                startDeviceScan();
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))//接收到的是USB拔出的廣播
            {
                LogUtils.logDebug("[usb detached]");
                // Ends the scan loop and clears the connected flag, so the next MSG_CONNECT_DEVICE
                // after a re-attach runs the init sequence again.
                ScanThread.scanning = false;
                connectedState.set(false);
            }
        }
    };
    public static UsbDevice usbDevice;
    public static UsbInterface usbInterface;
    public static Handler handler;
    /**
     * Two-way mapping between gain labels and seek-bar positions, filled in the static block
     * below.
     */
    private static final HashMap<String, Integer> seekProgressByLabel = new HashMap<>();

    @Override
    protected Activity getActivity() {
        return MainActivity.this;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        binding.setActivity(this);

        // initUsb runs first so usbManager, permissionIntent and handler exist before the receiver
        // or any scan or read thread uses them.
        this.initUsb();
        bindSeekBars();
        // Set receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(this.usbReceiver, intentFilter);
        // Start read thread
        LogUtils.logVerbose("[onCreate] call startReadThread()");
        // The read thread starts with reading off, so it only sleeps until resumeReading is called
        // by the init sequence.
        restartReading();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.usbReceiver);
        LogUtils.logVerbose("[onDestroy] call startReadThread()");
        // Stops polling when the activity goes away; the scan loop is already stopped by onPause.
        stopReadThread();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Scanning runs only while the activity is in the foreground; onResume starts it again.
        stopDeviceScan();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startDeviceScan();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeActivity();
    }

    /**
     * Asks for a name, then saves the current five seek-bar positions as a new preset and selects
     * it.
     */
    public void onClickEqPlus(View view) {
        DialogUtils.showInputDialog(this, getString(R.string.eq_preset_dialog_create), null, getString(R.string.ok), new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                savePreset(input.toString());
            }
        }, getString(R.string.cancel), null, null, null, null, null);
    }

    /**
     * Asks for confirmation, then deletes the preset currently shown and selects its neighbour.
     */
    public void onClickEqMinus(View view) {
        DialogUtils.showTwoButtonDialog(this, getString(R.string.eq_preset_dialog_delete), null, getString(R.string.ok), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                deleteCurrentPreset();
            }
        }, getString(R.string.cancel), null, null, null);

    }

    public void onClickSwitch(View view) {
        toggleEq();
    }

    /**
     * Opens LogoActivity and closes this screen, so the whole connect flow starts over from there.
     */
    public void onClickRefresh(View view) {
        startActivity(new Intent(this, LogoActivity.class));
        this.closeActivity();
        onBackPressed();
    }

    /**
     * The list order matches presets, so the selected position i is used directly as a preset
     * index.
     */
    public void onClickEqPreset(View view) {
        String[] items = new String[presets.size()];
        for (int i = 0; i < presets.size(); i++) {
            items[i] = presets.get(i).getName();
        }
        DialogUtils.showListDialog(this, null, items, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                AppSettings.getInstance().setSelectedPresetIndex(i);
                selectPreset(i);
                // With EQ on, the preset's bands are sent to the device and stored; with EQ off,
                // they are only stored, and syncDeviceState or toggleEq sends them later.
                if (eqSwitchState.get()) {
                    sendEqOnCommands();
                } else {
                    storeBandValue("20", progressToLabel(binding.seekBar20.getProgress()));
                    storeBandValue("100", progressToLabel(binding.seekBar100.getProgress()));
                    storeBandValue("1000", progressToLabel(binding.seekBar1000.getProgress()));
                    storeBandValue("5000", progressToLabel(binding.seekBar5000.getProgress()));
                    storeBandValue("10000", progressToLabel(binding.seekBar10000.getProgress()));
                }
            }
        }, null, null);
    }

    public void onClickFwUpdate(View view) {
        // The dialog text shows the device name, the version read from the device and the version
        // offered by the server, in that order.
        String content = String.format(getString(R.string.dialog_fw_update_content), deviceNameText.get(), deviceVersionText.get(), fwVersion);
        DialogUtils.showTwoButtonDialog(this, getString(R.string.fw_update), content, getString(R.string.update), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The update runs off the main thread; upgradeFirmware posts its dialogs and
                // screen changes back through showDialogOnUiThread and runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        upgradeFirmware();
                    }
                }.start();
            }
        }, getString(R.string.cancel), null, null, null);
    }

    /**
     * Stops the current read thread, then starts a new one with reading left as it was.
     */
    public void restartReading() {
        stopReadThread();
        startReadThread();
    }

    /**
     * Polls the USB device list after initialDelayMs and then every scanDelayMs while the shared
     * scanning flag stays true.
     */
    static class ScanThread extends Thread {
        private long initialDelayMs;
        private long scanDelayMs;
        /**
         * Shared by every ScanThread and written by the receiver, onPause, onResume and
         * scanDevices; clearing it ends the loop after the current sleep.
         */
        public static volatile boolean scanning = true;

        ScanThread(long initialDelayMs, long scanDelayMs) {
            this.initialDelayMs = initialDelayMs;
            this.scanDelayMs = scanDelayMs;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(initialDelayMs);
                while (scanning) {
                    if (scanning)
                        scanDevices();
                    Thread.sleep(scanDelayMs);
                }
            } catch (InterruptedException e) {
                // Once interrupted, keep scanning and re-assert the interrupt flag
                Thread.currentThread().interrupt();
                while (scanning) {
                    if (scanning)
                        scanDevices();
                    try {
                        Thread.sleep(scanDelayMs);
                    } catch (InterruptedException e2) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Looks for the first attached device whose vendor and product ids match a supported pair,
         * reports its model, and either connects or asks for permission.
         */
        private void scanDevices() {
            HashMap<String, UsbDevice> devices = MainActivity.usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = devices.values().iterator();

            while (iterator.hasNext()) {
                UsbDevice device = iterator.next();
                int i = 0;
                // Each supportedIds entry is a pair of vendor id then product id; i counts the
                // entries so far.
                for (int[] d : DeviceModels.supportedIds) {
                    if (device.getVendorId() == d[0] && device.getProductId() == d[1]) {
                        MainActivity.usbDevice = device;
                        LogUtils.logDebug("[thread] find device! vendor id: " + MainActivity.usbDevice.getVendorId()
                                + ", product id: " + MainActivity.usbDevice.getProductId());
                        Message msg = new Message();
                        msg.what = MSG_UPDATE_MODEL;
                        Bundle data = new Bundle();
                        // The index of the matching pair is what selectModel passes to
                        // Model.fromPosition, so the order of supportedIds must line up with the
                        // model positions.
                        data.putInt("position", i);
                        msg.setData(data);
                        handler.sendMessage(msg);
                        // With permission already granted, the handler is told to connect and the
                        // scan loop is stopped by clearing scanning.
                        if (MainActivity.usbManager.hasPermission(MainActivity.usbDevice)) {
                            Message msg2 = new Message();
                            msg2.what = MSG_CONNECT_DEVICE;
                            handler.sendMessage(msg2);
                            this.interrupted();
                            scanning = false;
                        } else {
                            // Without permission a request goes out and the loop keeps running, so
                            // the next pass asks again until permission is granted or the scan is
                            // stopped.
                            MainActivity.usbManager.requestPermission(MainActivity.usbDevice, MainActivity.permissionIntent);
                        }
                        // Returns after the first match, so when several supported devices are
                        // attached only the first one in the device map is used.
                        return;
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Polls the device's status byte and turns it into handler messages; also completes the init
     * handshake through initPending.
     */
    private static class ReadThread extends Thread {
        private String command;
        private int intervalMs;
        /**
         * running keeps the thread alive, while reading decides whether a pass actually touches
         * the device. Both are static, so they act on whichever thread is current.
         */
        public static volatile boolean running = true;
        public static volatile boolean reading = false;

        public ReadThread(String command, int intervalMs) {
            this.command = command;
            this.intervalMs = intervalMs;
        }

        @Override
        public void run() {
            if (MainActivity.debugLog)
                MainActivity.logOutput.set("");
            try {
                // Each pass sleeps first, so the first read happens about 180 ms after reading is
                // turned on.
                while (running && !this.isInterrupted()) {
                    try {
                        Thread.sleep(this.intervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (reading) {
                        // The hex address is parsed on every pass; for example "D2EE" becomes
                        // 53998.
                        int cmdInt = Integer.parseInt(this.command, 16);
                        byte[] bytes = new byte[1];
                        // Each read opens its own connection and closes it straight after, so no
                        // connection is held between passes.
                        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
                        int status = VendorCommand.readMemoryChecked(connection, cmdInt, bytes, usbDevice.getProductId(), usbDevice.getVendorId());
                        if (connection != null)
                            connection.close();
                        // The read status codes are told apart only by the log; -18 means a
                        // PID/VID mismatch and -19 a bad address, and no other value is checked.
                        if (status == -18) {
                            LogUtils.logError("[read cmd] Wrong PID/VID!");
                        } else if (status == -19) {
                            LogUtils.logError("[read cmd] Wrong EQ Address!");
                        }
                        // The byte is decoded whatever the status was; a zero byte posts no
                        // message at all.
                        processByte(bytes[0]);
                        // The first read after startInitSequence, whatever its result, is what
                        // moves the device to ready on the main thread.
                        if (initPending) {
                            initPending = false;
                            Message msg = new Message();
                            msg.what = MSG_DEVICE_READY;
                            handler.sendMessage(msg);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception ends the thread and clears running, so the next startReadThread
                // call creates a fresh one.
                running = false;
            }
        }

        /**
         * Turns one status byte into at most two messages: an EQ toggle when bit 0 is set, and one
         * sample-rate update chosen from bits 4, 5 and 6.
         */
        private void processByte(byte b) {
            // Masking with 0xff and left-padding gives eight characters, most significant bit
            // first; for example 0x31 becomes "00110001", so charAt(7) is bit 0.
            String bitData = String.format("%8s", Integer.toBinaryString(b & 0xff)).replace(' ', '0');
            LogUtils.logVerbose(Integer.toHexString(b) + " ==> " + bitData);

            if (debugLog)
                logOutput.set("" + Integer.toHexString(b));

            // A set bit 0 toggles the EQ on every read where it is set, not once per change of the
            // bit.
            if (bitData.charAt(7) == '1') {
                // 開關的廣播
                Message msg = new Message();
                msg.what = MSG_EQ_SWITCH;
                handler.sendMessage(msg);
            }

            // charAt(3), charAt(2) and charAt(1) are bits 4, 5 and 6 of the byte.
            boolean isSample44k = bitData.charAt(3) == '1';
            boolean isSample48k = bitData.charAt(2) == '1';
            boolean isSample96k = bitData.charAt(1) == '1';

            Message msg;
            // The checks are ordered, so 44.1k wins over 48k and 48k over 96k; for 0x31 both bits
            // 4 and 5 are set and the result is 44.1k.
            if (isSample44k) {
                // 44.1k
                msg = new Message();
                msg.what = MSG_UPDATE_SAMPLE_RATE_44_1K;
            } else if (isSample48k) {
                // 48k
                msg = new Message();
                msg.what = MSG_UPDATE_SAMPLE_RATE_48K;
            } else if (isSample96k) {
                // 96k
                msg = new Message();
                msg.what = MSG_UPDATE_SAMPLE_RATE_96K;
            } else {
                // With none of the three rate bits set, no message is sent and sampleRate keeps
                // its last value.
                return;
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * A new thread is created only when there is none or the last one has stopped running;
     * otherwise the call does nothing.
     */
    public void startReadThread() {
        if ((MainActivity.readThread == null) || (!MainActivity.ReadThread.running)) {
            LogUtils.logVerbose("【read new】");
            MainActivity.readThread = new ReadThread(READ_EQ_ADDR, READ_CMD_DELAY);
            MainActivity.ReadThread.running = true;
            MainActivity.readThread.start();
        }
    }

    /**
     * Clears running and interrupts the thread so that it leaves its sleep and exits its loop.
     */
    public void stopReadThread() {
        if (MainActivity.readThread != null) {
            LogUtils.logVerbose("【read stop】");
            MainActivity.ReadThread.running = false;
            MainActivity.readThread.interrupt();
        }
    }

    /**
     * Turns reading on for an existing thread, then makes sure a thread is running.
     */
    public void resumeReading() {
        if (MainActivity.readThread != null) {
            LogUtils.logVerbose("[read start]");
            MainActivity.ReadThread.reading = true;
        }
        this.startReadThread();
    }

    /**
     * Turns reading off without stopping the thread, so no read can open the device while writes
     * are in progress.
     */
    public void pauseReading() {
        if (MainActivity.readThread != null) {
            LogUtils.logVerbose("[read stop]");
            MainActivity.ReadThread.reading = false;
        }
    }

    /**
     * Writes one byte to one device address. Both arguments are hex strings without a prefix;
     * parsing happens before the try, so a bad string throws to the caller.
     */
    public static void writeCommand(String cmd, String valueStr) {
        int cmdInt = Integer.parseInt(cmd, 16);
        int valueInt = Integer.parseInt(valueStr, 16);
        byte[] value = new byte[1];
        // Only the low eight bits are kept; for example "FF" parses to 255 and is stored as the
        // byte -1, which is 0xFF on the wire.
        value[0] = (byte) valueInt;
        LogUtils.logVerbose("[send cmd] 0x" + cmd + ", 0x" + valueStr);
        try {
            UsbDeviceConnection usbDeviceConnection = null;
            // If usbDevice is null the exception is caught by the outer try and printed, so the
            // write is dropped without notice.
            int pid = usbDevice.getProductId();
            int vid = usbDevice.getVendorId();
            try {
                // Each write opens and closes its own connection; when openDevice returns null
                // nothing is written.
                usbDeviceConnection = usbManager.openDevice(usbDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (usbDeviceConnection != null) { //判斷是否成功連線USB裝置
                // Only -18 and -19 are reported, through the log; other return values pass without
                // notice.
                int ret = VendorCommand.writeMemoryChecked(usbDeviceConnection, cmdInt, value, pid, vid);
                if (ret == -18) {
                    LogUtils.logError("[write cmd] Wrong PID/VID!");
                } else if (ret == -19) {
                    LogUtils.logError("[write cmd] Wrong EQ Address!");
                }
                try {
                    usbDeviceConnection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        // Gain labels -6 to 6 map to seek positions 0 to 12, so position equals gain + 6; for
        // example "-3" is position 3 and "0" is the midpoint 6.
        seekProgressByLabel.put("6", 12);
        seekProgressByLabel.put("5", 11);
        seekProgressByLabel.put("4", 10);
        seekProgressByLabel.put("3", 9);
        seekProgressByLabel.put("2", 8);
        seekProgressByLabel.put("1", 7);
        seekProgressByLabel.put("0", 6);
        seekProgressByLabel.put("-1", 5);
        seekProgressByLabel.put("-2", 4);
        seekProgressByLabel.put("-3", 3);
        seekProgressByLabel.put("-4", 2);
        seekProgressByLabel.put("-5", 1);
        seekProgressByLabel.put("-6", 0);
    }

    /**
     * Sends one band with the register block around it, as used for a single slider change.
     */
    private void sendEqCommand(String freq, String label, boolean storeValue) {
        sendEqCommand(freq, label, storeValue, true);
    }

    /**
     * Sends the asset-file commands for one band at one gain label. storeValue saves the label
     * first; sendRegisterCmds wraps the band writes with the default and common register writes.
     */
    private void sendEqCommand(String freq, String label, boolean storeValue, boolean sendRegisterCmds) {
        if (storeValue) {
            storeBandValue(freq, label);
        }

        // Reading is paused before any write and resumed on both exits below, so a read pass
        // cannot open the device in the middle of the sequence.
        pauseReading();
        LogUtils.logVerbose("[switchEqCmd] " + freq + ", " + label);

        if (sendRegisterCmds)
            sendDefaultRegisters();

        ArrayList<TextEntry> cmdEntries = new ArrayList<>();
        try {
            // A missing asset file throws IOException, which is printed; cmdEntries stays empty
            // and the check below returns early.
            cmdEntries = loadPresetFile(getActivity(), this.sampleRate, freq, label);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An empty or missing command file writes nothing, not even the register block after it,
        // but reading is still resumed.
        if ((cmdEntries == null) || (cmdEntries.size() == 0)) {
            resumeReading();
            return;
        }
        // Lines are written in file order, one connection per write.
        for (TextEntry entry : cmdEntries) {
            String addr = entry.getAddress();
            String value = entry.getValue();
            writeCommand(addr, value);
        }

        // The common registers are written only after all band data, closing the sequence opened
        // by sendDefaultRegisters.
        if (sendRegisterCmds)
            sendCommonRegisters();
        resumeReading();
    }

    /**
     * Writes gain 0 to all five bands without storing it, so the saved slider values survive for
     * when the EQ is turned back on.
     */
    private void sendEqOffCommands() {
        sendDefaultRegisters();
        // Each band call passes false for sendRegisterCmds, so the register block is sent once
        // around all five bands instead of five times.
        sendEqCommand("20", "0", false, false);
        sendEqCommand("100", "0", false, false);
        sendEqCommand("1000", "0", false, false);
        sendEqCommand("5000", "0", false, false);
        sendEqCommand("10000", "0", false, false);
        sendCommonRegisters();
    }

    /**
     * Sends and stores the current slider label of each band, wrapped in a single default/common
     * register sequence.
     */
    private void sendEqOnCommands() {
        sendDefaultRegisters();
        sendEqCommand("20", progressToLabel(binding.seekBar20.getProgress()), true, false);
        sendEqCommand("100", progressToLabel(binding.seekBar100.getProgress()), true, false);
        sendEqCommand("1000", progressToLabel(binding.seekBar1000.getProgress()), true, false);
        sendEqCommand("5000", progressToLabel(binding.seekBar5000.getProgress()), true, false);
        sendEqCommand("10000", progressToLabel(binding.seekBar10000.getProgress()), true, false);
        sendCommonRegisters();
    }

    /**
     * Fixed block written before band data; each write opens and closes its own connection.
     */
    private void sendDefaultRegisters() {
        writeCommand("D101", "00");
        writeCommand("D141", "00");
        writeCommand("D10E", "03");
        writeCommand("D11A", "03");
        writeCommand("D127", "03");
        writeCommand("D134", "00");
        writeCommand("D1D9", "03");
        writeCommand("D202", "03");
        writeCommand("D22C", "00");
    }

    private void sendCommonRegisters() {
        writeCommand("D100", "11");
        writeCommand("D1D8", "11");
    }

    /**
     * Flips the EQ state, saves it, and sends either the slider values or flat bands. It runs both
     * from the switch button and from the read thread's MSG_EQ_SWITCH.
     */
    private void toggleEq() {
        eqSwitchState.set(!eqSwitchState.get());
        AppSettings.getInstance().setEqEnabled(eqSwitchState.get());

        if (eqSwitchState.get()) {
            // On
            sendEqOnCommands();
        } else {
            sendEqOffCommands();
        }
    }

    private void savePreset(String title) {
        DeviceInfo d = new DeviceInfo();
        // The id is the current time in milliseconds; deleteCurrentPreset later uses it to find
        // the preset again.
        d.setId(Calendar.getInstance().getTimeInMillis());
        d.setName(title);
        d.setDeletable(true);
        d.setBand20(progressToLabel(binding.seekBar20.getProgress()));
        d.setBand100(progressToLabel(binding.seekBar100.getProgress()));
        d.setBand1000(progressToLabel(binding.seekBar1000.getProgress()));
        d.setBand5000(progressToLabel(binding.seekBar5000.getProgress()));
        d.setBand10000(progressToLabel(binding.seekBar10000.getProgress()));
        AppSettings.getInstance().addPreset(d);
        reloadPresets();
        // Selects the last entry of the reloaded list, where the new preset is expected to be.
        selectPreset(presets.size() - 1);
    }

    /**
     * Upgrade the firmware from the stored firmware file; when the file is missing,
     * show an error and fetch the device info again.
     */
    private void upgradeFirmware() {
        // Polling is paused before flashing, so no read opens the device during the transfer.
        pauseReading();
        setScreenEnabled(false);
        String fwFilePath = AppSettings.getInstance().getFirmwarePath();
        // An empty path, or a file that cannot be opened, falls through to the error dialog at the
        // end of the method.
        if (!TextUtils.isEmpty(fwFilePath)) {
            File f = new File(fwFilePath);
            FileInputStream fwInput = null;
            try {
                fwInput = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (fwInput != null) {
                byte[] fw;
                try {
                    // The buffer is sized by available(), and a single read is expected to fill it
                    // with the whole file.
                    fw = new byte[fwInput.available()];
                    fwInput.read(fw);
                    fwInput.close();
                } catch (IOException e) {
                    // On a read error the firmware info is fetched again, which clears the stored
                    // path, and the screen is re-enabled.
                    DialogUtils.showDialogOnUiThread(this, getString(R.string.dialog_fw_file_error), null, getString(R.string.close), null, false);
                    fetchDeviceInfo();
                    setScreenEnabled(true);
                    return;
                }
                UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
                // Flashing goes through the first interface; progress is reported to the progress
                // bar and through handler.
                int ret = VendorCommand.updateFirmware(connection, usbDevice.getInterface(0), fw, handler, binding.progressFirmware);
                if (connection != null)
                    connection.close();
                LogUtils.logDebug("fw_download ret = " + ret);
                // A non-negative result counts as success, after which the version is read back
                // from the device and shown.
                if (ret >= 0) {
                    DialogUtils.showDialogOnUiThread(this, getString(R.string.dialog_firmware_upgrade_success), null, getString(R.string.ok), null, false);
                    connection = usbManager.openDevice(usbDevice);
                    deviceVersionText.set(FirmwareUtils.parseVersion(VendorCommand.getFirmwareVersion(connection)));
                    if (connection != null)
                        connection.close();
                } else {
                    // On failure the dialog content ends with the negative result code.
                    DialogUtils.showDialogOnUiThread(this, getString(R.string.dialog_firmware_upgrade_fail_title),
                            getString(R.string.dialog_firmware_upgrade_fail_content) + ret,
                            getString(R.string.close), null, false);
                }
                setScreenEnabled(true);
                return;
            }
        }
        DialogUtils.showDialogOnUiThread(this, getString(R.string.dialog_fw_file_error), null, getString(R.string.close), null, false);
        fetchDeviceInfo();
        setScreenEnabled(true);
    }

    /**
     * Compare versions then alter the update button state.
     */
    private void refreshFirmwareStatus() {
        // The button is enabled only when both versions are known and differ; for example device
        // "1.2" with server "1.3" enables it, equal or empty versions disable it.
        String localFwFileVersion = fwVersion;
        String devVersion = deviceVersionText.get();
        if (!(!TextUtils.isEmpty(devVersion) && !TextUtils.isEmpty(localFwFileVersion))) {
            applyEnabled.set(false);
        } else {
            applyEnabled.set(!devVersion.equals(localFwFileVersion));
        }

        // usbReady overrides the comparison and enables the button.
        if (usbReady) {
            applyEnabled.set(true);
        }
    }

    /**
     * Find the interface and its interrupt endpoint.
     */
    private void initInterruptEndpoint() {
        // Order matters: findInterruptEndpoint searches the interface chosen by findCommInterface.
        findCommInterface();
        findInterruptEndpoint(usbInterface);
    }

    /**
     * Send the init command and resume reading; the read thread reports when the device is ready.
     */
    private void startInitSequence() {
        // initPending is set before the write so that the read after this write is the one that
        // reports the device ready.
        initPending = true;
        writeCommand(INIT_CMD_ADDR, INIT_CMD_VALUE);
        resumeReading();
    }

    /**
     * Called when the initial sequence was done.
     */
    private void onDeviceReady() {
        // Runs on the main thread from MSG_DEVICE_READY; syncDeviceState reads the version and
        // restores the EQ before firmware info is fetched.
        connectedState.set(true);
        syncDeviceState();
        fetchDeviceInfo();
    }

    /**
     * Pick the HID interface (class 3) of the device.
     */
    private void findCommInterface() {
        if ((usbDevice != null)) {
            if (usbDevice.getInterfaceCount() > 0) {
                // The loop does not stop at a match, so with several class-3 interfaces the last
                // one is kept; with none, usbInterface keeps its earlier value.
                for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                    UsbInterface intf = usbDevice.getInterface(i);
                    if (intf.getInterfaceClass() == 3) {
                        usbInterface = intf;
                        LogUtils.logVerbose("[device interface] " + usbInterface.getId() + ", i: " + i);
                    }
                }
            }
        }
    }

    /**
     * Setting scanning first keeps an already live thread looping; a new thread is created only
     * when none is alive.
     */
    private void startDeviceScan() {
        ScanThread.scanning = true;
        if (scanThread == null || !scanThread.isAlive()) {
            // First scan after 100 ms, then one every 1000 ms.
            MainActivity.scanThread = new ScanThread(100, 1000);
            scanThread.start();
        }
    }

    private void stopDeviceScan() {
        ScanThread.scanning = false;
    }

    /**
     * Reads the command file for one band at one gain from the app assets and returns its
     * address/value pairs in file order.
     */
    public static ArrayList<TextEntry> loadPresetFile(Context context, String sampleRate, String freq, String label) throws IOException {
        ArrayList<TextEntry> textEntries = new ArrayList<>();
        // For example, sampleRate "44.1k", freq "20" and label "-3" give the asset path
        // "44.1k/20/20_-3.txt".
        String path = sampleRate + "/" + freq + "/" + freq + "_" + label + ".txt";
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path)));
        // do reading, usually loop until end of file reading
        String mLine;
        while ((mLine = reader.readLine()) != null) {
            //process line
            if (!mLine.startsWith("{"))
                continue;
            if (!(mLine.contains("{") && mLine.contains("}")))
                continue;
            // Takes the text between the first "{" and the first "}"; for example "{0, 0x12,
            // 0x34}" gives "0, 0x12, 0x34".
            String content = mLine.substring(mLine.indexOf("{") + 1, mLine.indexOf("}"));
            try {
                String[] elements = content.split(",");
                // Only entries with exactly three comma-separated fields are used; the first field
                // is ignored, the second is the address and the third the value, for example "12"
                // and "34".
                if (elements.length == 3) {
                    TextEntry entry = new TextEntry();
                    entry.setAddress(elements[1].replace("0x", "").trim());
                    entry.setValue(elements[2].replace("0x", "").trim());
                    textEntries.add(entry);
                }
            } catch (Exception e) {
            }
        }
        reader.close();
        return textEntries;
    }

    /**
     * Fill the "interruptEndpoint".
     *
     * @param usbInterface
     */
    private void findInterruptEndpoint(UsbInterface usbInterface) {
        // Keeps the last interrupt endpoint with direction IN; interruptEndpoint is left unchanged
        // if there is none.
        if (usbInterface.getEndpointCount() > 0) {
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        interruptEndpoint = endpoint;
                        LogUtils.logVerbose("[Endpoint] find the InterruptEndpointIn:index:" + i);
                    }
                }
            }
        }
    }


    /**
     * Caches the server response, then for each entry whose PartNum equals the current model's
     * part number records its firmware version and downloads the file at FWURL.
     */
    private void parseDeviceInfo(JsonElement json) {
        if (json.isJsonNull())
            return;

        if (!json.isJsonObject())
            return;

        // The raw JSON and its time are stored so that fetchDeviceInfo can reuse it while
        // AppSettings reports it as cached.
        AppSettings.getInstance().setDeviceInfoJson(JsonUtils.toJson(json.getAsJsonObject()));
        AppSettings.getInstance().updateDeviceInfoTime();

        // Without a non-empty AllDeviceInfo array, nothing else is done, so fwVersion stays unset
        // and the update button stays off.
        JsonArray allDeviceInfo = json.getAsJsonObject().getAsJsonArray("AllDeviceInfo");
        if ((allDeviceInfo == null) || (allDeviceInfo.isJsonNull()) || (allDeviceInfo.size() <= 0)) {
            return;
        }
        for (int i = 0; i < allDeviceInfo.size(); i++) {
            JsonObject obj = allDeviceInfo.get(i).getAsJsonObject();
            if (obj.has("PartNum")) {
                String partNum = obj.get("PartNum").getAsString();
                // When the current model has no part number, every entry is skipped.
                if (DeviceModels.getPartNumber(currentModel) == null)
                    continue;
                if (partNum.equals(DeviceModels.getPartNumber(currentModel))) {
                    String fwVer = obj.get("FWVer").getAsString();
                    LogUtils.logDebug("fwVer: " + fwVer);
                    this.fwVersion = FirmwareUtils.parseVersion(fwVer);
                    String url = obj.get("FWURL").getAsString();
                    // The download result comes back through a callback; a null file leaves the
                    // path empty and the button off.
                    FirmwareUtils.downloadFirmware(this, url, new FirmwareUtils.FirmwareCallback() {
                        @Override
                        public void onFirmwareReady(File file) {
                            if (file == null) {
                                return;
                            }
                            // The path saved here is what upgradeFirmware reads later.
                            AppSettings.getInstance().setFirmwarePath(file.getAbsolutePath());
                            LogUtils.logDebug(AppSettings.getInstance().getFirmwarePath());
                            refreshFirmwareStatus();
                        }
                    });
                }
            }
        }
    }

    /**
     * Replaces the in-memory list with the stored presets; callers select an index afterwards so
     * the views match the new list.
     */
    private void reloadPresets() {
        presets = AppSettings.getInstance().getPresets();
    }


    /**
     * Apply the preset at the given index to the views.
     *
     * @param index
     */
    private void selectPreset(int index) {
        // An index past the end is clamped to the last preset; for example 9 with 5 presets
        // selects 4. The list must not be empty and the index must not be negative.
        currentPresetIndex = index < presets.size() ? index : presets.size() - 1;
        AppSettings.getInstance().setSelectedPresetIndex(currentPresetIndex);
        DeviceInfo d = presets.get(currentPresetIndex);
        presetNameText.set(d.getName());
        setDeleteEnabled(d.isDeletable());
        // Adding is allowed only while fewer than 8 presets exist, and deleting only for presets
        // marked deletable.
        setAddEnabled(presets.size() < 8);
        // Setting progress here changes the sliders only; nothing is sent to the device until a
        // caller sends the EQ commands.
        binding.seekBar20.setProgress(labelToProgress(d.getBand20()));
        binding.seekBar100.setProgress(labelToProgress(d.getBand100()));
        binding.seekBar1000.setProgress(labelToProgress(d.getBand1000()));
        binding.seekBar5000.setProgress(labelToProgress(d.getBand5000()));
        binding.seekBar10000.setProgress(labelToProgress(d.getBand10000()));
    }

    private void deleteCurrentPreset() {
        AppSettings.getInstance().deletePreset(presets.get(currentPresetIndex).getId());
        reloadPresets();
        // Selects the preset before the deleted one, or index 0 when the first was deleted; for
        // example deleting index 3 selects 2.
        int newIndex = currentPresetIndex - 1 < 0 ? 0 : currentPresetIndex - 1;
        selectPreset(newIndex);
    }


    /**
     * Stored band labels override the preset's values on the sliders; an empty stored label leaves
     * that slider as it is.
     */
    private void applySavedProgress() {
        if (!AppSettings.getInstance().getBand20().equals("")) {
            binding.seekBar20.setProgress(labelToProgress(AppSettings.getInstance().getBand20()));
        }
        if (!AppSettings.getInstance().getBand100().equals("")) {
            binding.seekBar100.setProgress(labelToProgress(AppSettings.getInstance().getBand100()));
        }
        if (!AppSettings.getInstance().getBand1000().equals("")) {
            binding.seekBar1000.setProgress(labelToProgress(AppSettings.getInstance().getBand1000()));
        }
        if (!AppSettings.getInstance().getBand5000().equals("")) {
            binding.seekBar5000.setProgress(labelToProgress(AppSettings.getInstance().getBand5000()));
        }
        if (!AppSettings.getInstance().getBand10000().equals("")) {
            binding.seekBar10000.setProgress(labelToProgress(AppSettings.getInstance().getBand10000()));
        }
    }

    /**
     * Maps the scan position to a model, shows its name and image, and saves it.
     */
    private void selectModel(int position) {
        currentModel = DeviceModels.Model.fromPosition(position);
        deviceNameText.set(DeviceModels.getName(this, currentModel));
        int resId = DeviceModels.getImageRes(currentModel);
        // A resource id of 0 means the model has no image, so the current image is kept.
        if (resId != 0) {
            try {
                binding.imageDevice.setImageResource(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppSettings.getInstance().setModel(currentModel);
    }

    private void setDeleteEnabled(boolean enabled) {
        DialogUtils.setViewEnabledRecursive(binding.buttonEqMinus, enabled);
    }

    private void setAddEnabled(boolean enabled) {
        DialogUtils.setViewEnabledRecursive(binding.buttonEqPlus, enabled);
    }


    /**
     * Clears the button and the stored firmware path, then parses cached device info if present,
     * and otherwise asks the server.
     */
    private void fetchDeviceInfo() {
        applyEnabled.set(false);
        AppSettings.getInstance().setFirmwarePath("");

        // Try stored data first
        if (AppSettings.getInstance().isDeviceInfoCached()) {
            // A cached value that parses to JSON null falls through to a new server request.
            JsonElement json = JsonUtils.fromJson(AppSettings.getInstance().getDeviceInfoJson(), JsonElement.class);
            if (!json.isJsonNull()) {
                parseDeviceInfo(json);
                return;
            }
        }
        // Get new data from API
        ApiClient.getInstance().requestDeviceInfo(new Observer<JsonElement>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            // Each response is parsed on arrival; errors and completion are ignored, so a failed
            // request leaves the button off.
            @Override
            public void onNext(JsonElement jsonObject) {
                LogUtils.logError(jsonObject.toString());
                parseDeviceInfo(jsonObject);
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Posts to the UI thread because upgradeFirmware calls this from a background thread.
     * Disabling resets the progress bar to 0 of 100 and shows it; enabling hides it and clears its
     * text.
     */
    private void setScreenEnabled(boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    DialogUtils.setViewEnabledRecursive(binding.layoutContent, true);
                    fwProgressText.set("");
                    fwProgressVisible.set(false);
                } else {
                    DialogUtils.setViewEnabledRecursive(binding.layoutContent, false);
                    binding.progressFirmware.setProgress(0);
                    binding.progressFirmware.setMax(100);
                    fwProgressVisible.set(true);
                    applyEnabled.set(false);
                }
            }
        });
    }

    /**
     * Creates the USB manager, the permission broadcast and the Handler. Called from onCreate, so
     * the Handler is bound to the main thread's looper.
     */
    private void initUsb() {
        usbManager = (UsbManager)
                getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(MainActivity.this, 0, new Intent("com.zaltevio.digital.USB_PERMISSION"), 0);
        handler = new Handler(new MessageCallback());
    }

    /**
     * Runs every message from the scan and read threads on the main thread, where the views and
     * observables are updated.
     */
    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT_DEVICE:
                    LogUtils.logVerbose("[action] update dev");
                    // The connect message is ignored while already connected; the detach receiver
                    // clears connectedState so a later connect starts over.
                    if (!connectedState.get()) {
                        MainActivity.this.initInterruptEndpoint();
                        startInitSequence();
                    }
                    break;
                case MSG_SETTING_FW:
                    LogUtils.logVerbose("[action] update text: " + msg.obj);
                    // msg.obj must be a String; it becomes the firmware progress text.
                    fwProgressText.set((String) msg.obj);
                    break;
                case MSG_SHOW_DEVICE_FOUND:
                    if (!deviceFoundShown) {
                        deviceFoundShown = true;
                        DialogUtils.showLightDialog(getActivity(), "已找到USB裝置", "vendor id: 0x" + Integer.toHexString((usbDevice.getVendorId())) + "(" + usbDevice.getVendorId() + ")\n" + "product id: 0x" + Integer.toHexString((usbDevice.getProductId())) + "(" + usbDevice.getProductId() + ")", getString(R.string.close), null, null, null, false);
                    }
                    break;
                // Each rate message updates sampleRate only when it differs, so later band
                // commands read that rate's asset folder.
                case MSG_UPDATE_SAMPLE_RATE_44_1K:
                    if (!sampleRate.equals("44.1k")) {
                        LogUtils.logWarning("sample rate " + "44.1k");
                        sampleRate = "44.1k";
                    }
                    break;
                case MSG_UPDATE_SAMPLE_RATE_48K:
                    if (!sampleRate.equals("48k")) {
                        LogUtils.logWarning("sample rate " + "44.1k");
                        sampleRate = "48k";
                    }
                    break;
                case MSG_UPDATE_SAMPLE_RATE_96K:
                    if (!sampleRate.equals("96k")) {
                        LogUtils.logWarning("sample rate " + "44.1k");
                        sampleRate = "96k";
                    }
                    break;
                case MSG_DEVICE_READY:
                    onDeviceReady();
                    break;
                // The Bundle carries the supportedIds index found by scanDevices; any failure
                // while selecting the model is printed and ignored.
                case MSG_UPDATE_MODEL:
                    try {
                        Bundle bundle = msg.getData();
                        int pos = bundle.getInt("position");
                        selectModel(pos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // The device's switch bit toggles the same state as the switch button.
                case MSG_EQ_SWITCH:
                    toggleEq();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Sends the band values or flat bands, depending on the restored switch state.
     */
    private void sendEqStateCommands() {
        if (eqSwitchState.get()) {
            sendEqOnCommands();
        } else {
            sendEqOffCommands();
        }
    }

    /**
     * Reads the firmware version, restores the switch, the presets and the selected preset,
     * overrides the sliders with the stored band values, and finally sends the resulting EQ to the
     * device.
     */
    private void syncDeviceState() {
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        deviceVersionText.set(FirmwareUtils.parseVersion(VendorCommand.getFirmwareVersion(connection)));
        if (connection != null)
            connection.close();
        eqSwitchState.set(AppSettings.getInstance().isEqEnabled());
        reloadPresets();
        selectPreset(AppSettings.getInstance().getSelectedPresetIndex());

        // Runs after selectPreset so the stored band values win over the preset's values before
        // anything is sent.
        applySavedProgress();
        sendEqStateCommands();
    }

    /**
     * Sends and stores one band with the full register sequence, as used for slider changes.
     */
    private void applyBandCommand(String freq, String label) {
        sendEqCommand(freq, label, true);
    }

    /**
     * Each slider pauses polling when touched and, on release, sends its band at the new label;
     * progress changes during the drag send nothing.
     */
    private void bindSeekBars() {
        binding.seekBar20.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pauseReading();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The slider position is turned back into its gain label; for example position 9
                // gives "3".
                String label = progressToLabel(seekBar.getProgress());
                applyBandCommand("20", label);
            }
        });

        binding.seekBar100.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pauseReading();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                String label = progressToLabel(seekBar.getProgress());
                applyBandCommand("100", label);
            }
        });

        binding.seekBar1000.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pauseReading();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                String label = progressToLabel(seekBar.getProgress());
                applyBandCommand("1000", label);
            }
        });

        binding.seekBar5000.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pauseReading();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                String label = progressToLabel(seekBar.getProgress());
                applyBandCommand("5000", label);
            }
        });

        binding.seekBar10000.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pauseReading();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                String label = progressToLabel(seekBar.getProgress());
                applyBandCommand("10000", label);
            }
        });

        fwProgressVisible.set(false);
    }

    /**
     * The label must be one of "-6" to "6"; the result is the label's value plus 6.
     */
    private int labelToProgress(String label) {
        return seekProgressByLabel.get(label);
    }

    /**
     * Searches the 13 entries for the matching position; a position outside 0 to 12 gives null.
     */
    private String progressToLabel(int progress) {
        Set<String> labels = seekProgressByLabel.keySet();
        for (String label : labels) {
            int p = seekProgressByLabel.get(label);
            if (p == progress)
                return label;
        }
        return null;
    }

    /**
     * Saves a gain label under its band; a frequency other than the five bands is ignored.
     */
    private void storeBandValue(String freq, String value) {
        if (freq.equals("20")) {
            AppSettings.getInstance().setBand20(value);
        } else if (freq.equals("100")) {
            AppSettings.getInstance().setBand100(value);
        } else if (freq.equals("1000")) {
            AppSettings.getInstance().setBand1000(value);
        } else if (freq.equals("5000")) {
            AppSettings.getInstance().setBand5000(value);
        } else if (freq.equals("10000")) {
            AppSettings.getInstance().setBand10000(value);
        }
    }
}
