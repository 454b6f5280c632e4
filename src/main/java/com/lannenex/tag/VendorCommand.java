/*
 * Drives firmware reads and updates on a USB codec entirely through control transfers on a
 * `UsbDeviceConnection`. There are two transports. Vendor requests use the static `VendorCommand`
 * constants and split an address and length across wValue, wIndex and wLength. Command packets are
 * 8 bytes sent as request 0x21/1 with wValue 0x0a00, followed by 8-byte data transfers with wValue
 * 0x0b00; on failure they call `reportError`. `updateFirmware` is the entry point: it classifies
 * the image, checks it against the hardware with `checkHwFw`, then runs either the OTP path
 * (`writeOtpFirmware` and `writeFlashImage`) or the SPI path (`writeSpiFirmware`). Results are
 * ints where negative means failure, and each step has its own code from -1 to -19.
 */
package com.lannenex.tag;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import java.util.Arrays;

// USB vendor requests used to read and update the codec firmware.
public class VendorCommand{
    /**
     * Each constant is an anonymous subclass whose instance initializer sets both fields. By the
     * USB bmRequestType layout, 192 (0xC0) is a vendor device-to-host request and 64 (0x40) a
     * vendor host-to-device one.
     */
    static final VendorCommand devStatus= new VendorCommand(){{requestType = 192; request=7;}};
    static final VendorCommand resetToUpdate= new VendorCommand(){{requestType = 64; request=32;}};
    static final VendorCommand resetToRom= new VendorCommand(){{requestType = 64; request=34;}};
    static final VendorCommand xMemWrite= new VendorCommand(){{requestType = 64; request=36;}};
    static final VendorCommand xMemRead= new VendorCommand(){{requestType = 192; request=37;}};
    static final VendorCommand spiSfRead= new VendorCommand(){{requestType = 192; request=46;}};
    static final VendorCommand spiSfWrite= new VendorCommand(){{	requestType = 64; request=47;}};
    static final VendorCommand spiSfReadSr= new VendorCommand(){{requestType = 192; request=48;}};
    static final VendorCommand spiSfWriteSr= new VendorCommand(){{requestType = 64; request=49;}};
    static final VendorCommand spiSfEraseChip= new VendorCommand(){{requestType = 64; request=50;}};
    /**
     * Stored as short but widened to int when passed to `controlTransfer`; both values fit in one
     * unsigned byte.
     */
    short requestType;
    short request;

    /**
     * Maps a signed byte to 0..255 and logs the value before and after, for example -1 becomes 255
     * and 0x7f stays 127.
     */
    public static int toUnsignedByte(byte b)
    {
        int i = b;
        Log.d("printByte", "byte b:"+i);
        if (i < 0) {
            i += 256;
        }
        Log.d("printByte", "value:"+i);
        return i;
    }

    /**
     * Sends command packet {0, 7, addr low, addr high}, so only the low 16 bits of addr are used.
     * Returns 0, or the negative transfer result after the device error status has been logged and
     * cleared.
     */
    private static int setStartAddress(UsbDeviceConnection dev, int addr) {

        byte[] bytes = {0,7,(byte)(addr&0xff),(byte)((addr>>8)&0xff),0,0,0,0};
        int ret = dev.controlTransfer(0x21,1,0x0a00,0x0400,bytes,bytes.length,10000);
        if(ret < 0) {
            reportError(dev);
            return ret;
        }

        return 0;
    }

    public static int writeMemory(UsbDeviceConnection dev, int adr, int len, int off, byte[] buffer) {

        // Command 0x02 0x97 carries adr, len and off as little-endian 16-bit fields; higher bits
        // are dropped, so len 0x1_0004 is sent as 4.
        byte[] bytes = {0x02,(byte)0x97,(byte)(adr&0xff),(byte)((adr>>8)&0xff),(byte)(len&0xff),(byte)((len>>8)&0xff),(byte)(off&0xff),(byte)((off>>8)&0xff)};
        // send command
        int ret = dev.controlTransfer(0x21,1,0x0a00,0x0400,bytes,bytes.length,10000);
        if(ret < 0) {
            reportError(dev);
            return ret;
        }
        // write data
        ret = writeData(dev,buffer,len);
        // `writeData` has already called `reportError` on its own failure, so the result is only
        // passed on here.
        if(ret < 0)
            return ret;
        return 0;
    }

    /**
     * Sends command 0x00 0xc2 with a 16-bit address and length, then pulls len bytes into buffer
     * through `readData`; buffer must hold at least len bytes.
     */
    public static int readFlashBlock(UsbDeviceConnection dev, int adr, int len, byte[] buffer) {

        byte[] bytes = {0,(byte)0xc2,(byte)(adr&0xff),(byte)((adr>>8)&0xff),(byte)(len&0xff),(byte)((len>>8)&0xff),0,0};
        // send command
        int ret = dev.controlTransfer(0x21,1,0x0a00,0x0400,bytes,bytes.length,10000);
        if(ret < 0) {
            reportError(dev);
            return ret;
        }

        ret = readData(dev,buffer,len);
        if(ret < 0)
            return ret;

        return 0;

    }

    /**
     * Returns the number of bytes the device accepted, or a negative value; -1 without a
     * connection.
     */
    public static int writeXMem(UsbDeviceConnection dev, int adr,byte[] data) {
        if(dev==null) return -1;
        Log.d("RtsVendorReq", "vdXMemWrite");
        // wValue holds address bits 16..19 in its low nibble and length bits 16..19 in its high
        // nibble, and wIndex holds the low 16 address bits. For adr 0x1fec0 and 1 byte this gives
        // wValue 0x01 and wIndex 0xfec0.
        return dev.controlTransfer(xMemWrite.requestType, xMemWrite.request, (data.length>>12&0xf0)|(((adr>>16)&0x0f)), (adr&0xffff), data, data.length & 0xffff, 0);
    }

    /**
     * Guarded `writeXMem`: returns -18 for any vid/pid pair outside the fixed list and -19 for a
     * disallowed address. Only then does it check the connection.
     */
    public static int writeMemoryChecked(UsbDeviceConnection dev, int adr, byte[] data, int pid, int vid) {
        if ((((vid == 0x282b) && (pid == 0x2f) ) || ((vid == 0xbda) && (pid == 0x39) )||((vid == 0xbda) &&(pid == 0x3a))||((vid == 0xbda) && (pid == 0x48f0)) || ((vid == 0xbda) && (pid == 0x4900)) || ((vid == 0x282b) && (pid == 0x39)) || ((vid == 0x282b) && (pid == 0x3a))))
        {
            Log.d("RtsVendorReq","PIDVID match");
            // The allowed addresses are 0xd100..0xd261 inclusive plus 0xd2ee, 0xd2ef and 0xfe21.
            // For example 0xd100 passes, while 0xd0ff and 0xd262 return -19.
            if (((adr <= 0xd0ff) || (adr >= 0xd262)) && (adr != 0xd2ef) && (adr != 0xd2ee) && (adr !=0xfe21))
                return -19;
            Log.d("RtsVendorReq","Valid Address");

            if(dev==null) return -1;

            Log.d("RtsVendorReq","RsAudio_WriteMem_Mythro");
            return dev.controlTransfer(xMemWrite.requestType, xMemWrite.request, (data.length>>12&0xf0)|(((adr>>16)&0x0f)), (adr&0xffff), data, data.length & 0xffff, 0);
        }
        return -18;
    }

    /**
     * Returns 0 when the image suits the attached part. Otherwise it returns -16 for unknown
     * hardware, -17 for a ROM mismatch or -15 for an unknown type. Type 1 or 2 comes from
     * `updateFirmware`.
     */
    public static int checkHwFw(UsbDeviceConnection dev, UsbInterface itf, byte[] buffer, int type) {
        int part, rom;
        int hw_ver;
        int hw00, hw30;
        byte buf[] = new byte[2];


        if(dev==null) return -1;
        // The interface is claimed with force and released straight away, before the first memory
        // read.
        dev.claimInterface(itf, true);
        dev.releaseInterface(itf);

        // The two bytes at 0xfe21 are read without checking the result; on failure buf stays zero
        // and yields hw_ver 0, which falls to the invalid-hardware case.
        readXMem(dev, 0xfe21, buf);

        hw00=toUnsignedByte(buf[0]);
        hw30=toUnsignedByte(buf[1]);

        Log.d("MainActivity", "read_memory 0xfe21[0]:" + Integer.toHexString(hw00));
        Log.d("MainActivity", "read_memory 0xfe21[1]:" + Integer.toHexString(hw30));
        // Only the high nibble of each byte is kept. The second byte becomes the high byte of
        // hw_ver. For example, bytes 0x12 and 0xb3 give 0x10 and 0xb0, so hw_ver is 0xb010, which
        // is part 4040.
        hw00 = (hw00 & 0xf0);
        hw30 = (hw30 & 0xf0);
        hw_ver = (hw00 & 0xff)|(hw30 & 0xff)<<8;
        hw_ver = hw_ver & 0xffff;
        Log.d("MainActivity","hw_ver:"+Integer.toHexString(hw_ver));



        switch(hw_ver)
        {
            case 0xb010:
            case 0xb011:
            case 0xb012:
            case 0xb013:
            case 0xb014:
                Log.d("RtsVendorReq","ALC4040");
                part = 4040;
                break;
            case 0xf010:
            case 0xc010:
                Log.d("RtsVendorReq","ALC4042");
                part = 4042;
                break;
            default:
                Log.d("RtsVendorReq","Invalid HW ("+Integer.toHexString(hw_ver)+")");
                return -16;
        }


        int ret = 0;

            // type 1: OTP image, type 2: SPI image
            switch(type)
            {

                case 1:
                    // The ROM id is bits 3..7 of image byte 2. For example 0xa8 gives (0xa8 &
                    // 0xf8) >> 3 = 21, and 0xc0 gives 24.
                    rom = (buffer[2] & 0xf8) >> 3;
                    if(part == 4040) {

                        if (rom != 21)
                            ret = -17;
                    }
                    else {

                        if (rom != 24)
                            ret = -17;
                    }
                    break;
                case 2:

                    // SPI images carry the id at 0xf002, just after the 0x55 tag at 0xf000 that
                    // `updateFirmware` used to classify them.
                    rom = (buffer[0xf002] & 0xf8) >> 3;
                    if(part == 4040) {

                        if (rom != 21)
                            ret = -17;
                    }
                    else {

                        // Part 4042 accepts an SPI image with id 21 or 24, while for OTP images it
                        // accepts only 24.
                        if ((rom != 21) && (rom != 24) ) {
                            ret = -17;
                        }

                    }

                    break;
                default:
                    Log.d("RtsVendorReq","Invalid FW");
                    ret = -15;
                    break;
            }

        Log.d("RtsVendorReq","RsAudio_Check_HW_FW");
        return ret;
    }

    /**
     * OTP path: claims the interface, writes the image through `writeFlashImage`, then sends the
     * finish command. The interface is released on every return after the claim. Returns -5 if the
     * image write fails, otherwise the result of `finishUpdate`.
     */
    public static int writeOtpFirmware(UsbDeviceConnection dev, UsbInterface itf, byte[] buffer, Handler handler, ProgressBar mProgressBar) {
        byte fnr[] = new byte[1];
        int ret;
        dev.claimInterface(itf, true);
        if (mProgressBar != null) mProgressBar.setProgress(10);

        // Reads the mode byte at 0xc2a8. A nonzero value makes the next step set the start address
        // to 5 before the image is written.
        ret = readFlashBlock(dev, 0xc2a8, 1, fnr);

        if(fnr[0] != 0) {
            ret = setStartAddress(dev,0x05);
        }

        // len is the full image length; `writeFlashImage` uses 0x4000 to decide whether part 0 is
        // written.
        if(writeFlashImage(dev,buffer.length, buffer,mProgressBar) == false) {
            dev.releaseInterface(itf);
            return  -5;
        }
        if (mProgressBar != null) mProgressBar.setProgress(100);
        ret = finishUpdate(dev);


        if (ret < 0){
            dev.releaseInterface(itf);
            return ret;
        }else{
            dev.releaseInterface(itf);
            return ret ;
        }

    }

    public static int writeSpiStatus(UsbDeviceConnection dev, byte[] data) {
        if(dev==null) return -1;
        Log.d("RtsVendorReq", "vdSpiSfWriteSr");
        return dev.controlTransfer(spiSfWriteSr.requestType, spiSfWriteSr.request, 0, 0, data, data.length, 0);
    }

    /**
     * Issues ceil(len/8) reads of 8 bytes (0xa1/0x81, wValue 0x0b00) and copies only the first len
     * bytes. For len 13 this makes two reads, keeping 8 bytes and then 5. For len 0 the loop count
     * is (-1/8)+1 = 1, so one read still happens.
     */
    private static int readData(UsbDeviceConnection dev, byte[] buffer, int len) {
        byte result[] = new byte[8];

        int ret;

        // data comes back in 8-byte pieces
        for(int loop = 0,i = 0, j= 0; loop < (( (len - 1) / 8) + 1);loop++) {
            ret = dev.controlTransfer(0xa1,0x81,0x0b00,0x0400,result,result.length,10000);

            if(ret < 0) {
                reportError(dev);
                return ret;
            }
            // The inner bound stops copying at len, so a short last piece never writes past the
            // requested length.
            for(j = 0; j < 8; j++) {
                if(i < len) {
                    buffer[i] = result[j];
                    i++;
                }
                else
                    break;
            }
        }

        return 0;
    }

    /**
     * SPI path. The steps run in a fixed order: switch to update mode if needed, disable write
     * protect, erase, write and verify up to three times, store the checksum, enable write
     * protect, reset to ROM. Each failure returns its own code, from -2 to -10, and posts a
     * message with what 4332 to handler when one is given.
     */
    public static int writeSpiFirmware(UsbDeviceConnection dev, byte[] fw, Handler handler, ProgressBar mProgressBar) {

        // The readback buffer is 64 KiB, matching the image size that `updateFirmware` requires
        // for type 2.
        byte[] read = new byte[65536];
        byte[] dat = new byte[2];
        int i;

        if(dev==null) return -1;
        if(fw.length == 0) return -11;


        // The checksum is a plain int sum of the unsigned bytes in 0..0xdfff. It is compared with
        // the same sum over the flash readback.
        int fw_sum = 0;
        for (i = 0; i < 0xe000; i++) {
            fw_sum += fw[i] & 0xff;
        }
        Log.d("RtsVendorReq", "fw sum = " + Integer.toString(fw_sum));
        int dev_sum = 0;

        // A nonzero mode byte triggers the reset to update mode. A zero byte skips it and leaves
        // ret at 0.
        int ret = getModeStatus(dev);
        if(ret != 0) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = 4332;
                msg.obj =  "Switching to ROM Mode...";
                handler.sendMessage(msg);
            }

            ret = resetToUpdateMode(dev);
        }
        if (ret < 0) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = 4332;
                msg.obj =  "Fail to Switch to ROM Mode";
                handler.sendMessage(msg);
            }
            return -2;
        }

        if (handler != null) {
            Message msg = new Message();
            msg.what = 4332;
            msg.obj =  "Disabling WriteProtect...";
            handler.sendMessage(msg);
        }
        // Write protect must be cleared before the erase and write; any nonzero result aborts with
        // -3.
        ret = disableWriteProtect(dev);
        if(ret != 0) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = 4332;
                msg.obj =  "Fail to Disable WriteProtect";
                handler.sendMessage(msg);
            }
            return -3;
        }

        if (handler != null) {
            Message msg = new Message();
            msg.what = 4332;
            msg.obj =  "Erasing Flash...";
            handler.sendMessage(msg);
        }
        // A request with no data stage returns 0 on success, so any other value counts as failure
        // here.
        ret = eraseSpiChip(dev);
        if(ret != 0) {
            if (handler != null) {
                Message msg = new Message();
                msg.what = 4332;
                msg.obj =  "Fail to Erase Flash";
                handler.sendMessage(msg);
            }
            return -4;
        }

        if (handler != null) {
            Message msg = new Message();
            msg.what = 4332;
            msg.obj =  "Writing Flash...";
            handler.sendMessage(msg);
        }
        // Each pass rewrites the whole image and reads it back. The flash is not erased again
        // between passes.
        for (i = 0; i < 3; i++) {
            ret = writeFlashChunks(dev, fw, mProgressBar);
            if(ret != 0) {
                if(handler != null){
                    Message msg = new Message();
                    msg.what = 4332;
                    msg.obj =  "Fail to Write Flash";
                    handler.sendMessage(msg);
                }
                return -5;
            }

            ret = readFlashImage(dev, read);
            if(ret != 0) {
                if(handler != null){
                    Message msg = new Message();
                    msg.what = 4332;
                    msg.obj =  "Fail to Read Flash";
                    handler.sendMessage(msg);
                }
                return -6;
            }
            dev_sum = 0;
            for (int j = 0; j < 0xe000; j++) {
                dev_sum += (read[j] & 0xff);
            }

            Log.d("RtsVendorReq", "dev sum = " + Integer.toString(dev_sum));
            if(fw_sum == dev_sum) {
                break;
            }
        }

        // i reaches 3 only when all three passes ended with mismatched sums; a match breaks out
        // with i below 3.
        if(i == 3)
            return -7;

        // Only the low 16 bits of the sum are stored, low byte first. For example 0x12345 is
        // written as 0x45, 0x23 at 0xeffe.
        dat[0] = (byte) (fw_sum&0x00ff);
        dat[1] = (byte) ((fw_sum&0xff00)>>8);
        ret = writeSpiFlash(dev,0xeffe,dat);
        if(ret <= 0) {
            if(handler != null){
                Message msg = new Message();
                msg.what = 4332;
                msg.obj =  "Fail to Write Flash Checksum";
                handler.sendMessage(msg);
            }
            return -8;
        }

        if (handler != null) {
            Message msg = new Message();
            msg.what = 4332;
            msg.obj =  "Enabling WriteProtect...";
            handler.sendMessage(msg);
        }

        ret = enableWriteProtect(dev);
        if(ret != 0) {
            if(handler != null){
                Message msg = new Message();
                msg.what = 4332;
                msg.obj =  "Fail to Enable WriteProtect";
                handler.sendMessage(msg);
            }
            return -9;
        }
        if (handler != null) {
            Message msg = new Message();
            msg.what = 4332;
            msg.obj =  "Reseting USB Device...";
            handler.sendMessage(msg);
        }
        // The final reset uses the ROM request; its transfer has no data, so 0 means success.
        ret = resetToRomMode(dev);
        if(ret != 0) {
            if(handler != null){
                Message msg = new Message();
                msg.what = 4332;
                msg.obj =  "Fail to Reset USB Device";
                handler.sendMessage(msg);
            }
            return -10;
        }

        return 0;
    }

    /**
     * Writes src from address 0 in slices of at most 4096 bytes and returns -1 if any slice
     * transfers no bytes. For 10000 bytes the slices are 4096, 4096 and 1808, and the progress bar
     * gets 40, 81 and 100.
     */
    public static int writeFlashChunks(UsbDeviceConnection dev, byte[] src, ProgressBar mProgressBar) {

        int i,j,k;
        int len =src.length; // len : length of the image
        int remaining; // remaining : length still to write
        int adr = 0; // adr : start address of the chunk to write
        int ret;

        for(remaining = len, i = 0; remaining > 0; remaining -=j,i++) {
            j = (remaining > 4096)? 4096:remaining; //j: min(remaining,4096)
            ret = writeSpiFlash(dev,adr,Arrays.copyOfRange(src, adr, (adr+j)));
            if(ret <= 0)
                return -1;
            adr += j;
            if (mProgressBar != null) {
                // Progress is the share of bytes written including this slice, in integer percent:
                // (0+4096)*100/10000 = 40 on the first slice.
                k = (len-remaining+j)*100/len;
                Log.d("RtsVendorReq","RsAudio_WriteFlash = "+Integer.toString(k));
                mProgressBar.setProgress(k);
            }
        }

        return 0;
    }

    /**
     * Returns a version string, or an error text that callers must tell apart by content. The
     * request indexes and byte order depend on whether the mode byte is 0x10, 0x18 or 0x20.
     */
    public static String getFirmwareVersion(UsbDeviceConnection dev) {
        String firmwareVersion = "";

        byte buffer[][] = new byte[2][];
        for (int i = 0; i < 2; i++) {
            buffer[i] = new byte[8];
        }

        if (dev == null) {
            return "Fail to get connection";
        } else {
            // `getModeStatus` returns the signed mode byte, so the three mode values compare as
            // small positive ints.
            int ret = getModeStatus(dev);

            // in the ROM modes (0x10, 0x18, 0x20) the version is read from other indexes
            if (ret != 0x10
                    && ret != 0x18
                    && ret != 0x20) {
                // Outside these modes, device status indexes 9 and 10 each fill an 8-byte buffer;
                // a transfer of zero or fewer bytes aborts.
                for (int i = 0; i < 2; i++) {
                    if (dev.controlTransfer(
                            devStatus.requestType, devStatus.request,
                            9 + i, 0, buffer[i], buffer[i].length, 0) <= 0)
                        return "Get Firmware Failed";
                    Log.d("RtsVendorReq", "vdDevStatus");
                }

                // OR-ing 0x100 and then dropping the first character pads each byte to two hex
                // digits, so 0x05 gives "05". With bytes 7..4 = 12 34 56 78 and second-buffer
                // bytes 3..0 = 9a bc de f0, the result is "1.234.5678-9abc.def0".
                firmwareVersion = Integer.toHexString(((buffer[0][7] & 0xf0) >> 4)) + "."
                        + Integer.toHexString((buffer[0][7] & 0x0f))
                        + Integer.toHexString(((buffer[0][6] & 0xff) | 0x100)).substring(1) + "."
                        + Integer.toHexString(((buffer[0][5] & 0xff) | 0x100)).substring(1)
                        + Integer.toHexString(((buffer[0][4] & 0xff) | 0x100)).substring(1) + "-"
                        + Integer.toHexString(((buffer[1][3] & 0xff) | 0x100)).substring(1)
                        + Integer.toHexString(((buffer[1][2] & 0xff) | 0x100)).substring(1) + "."
                        + Integer.toHexString(((buffer[1][1] & 0xff) | 0x100)).substring(1)
                        + Integer.toHexString(((buffer[1][0] & 0xff) | 0x100)).substring(1);

            } else {
                // In the listed modes the version is read from status indexes 0x81 and 0x82
                // instead.
                for (int i = 0; i < 2; i++) {
                    if (dev.controlTransfer(
                            devStatus.requestType, devStatus.request,
                            0x81 + i, 0, buffer[i], buffer[i].length, 0) <= 0)
                        return "Get Firmware Failed";
                    Log.d("RtsVendorReq", "vdDevStatus");
                }

                // Same format, but the bytes are taken in ascending order: the nibbles of byte 4,
                // then 5, 6, 7, then second-buffer bytes 0..3.
                firmwareVersion = Integer.toHexString(((buffer[0][4] & 0xf0) >> 4)) + "."
                        + Integer.toHexString((buffer[0][4] & 0x0f))
                        + Integer.toHexString(((buffer[0][5] & 0xff) | 0x100)).substring(1) + "."
                        + Integer.toHexString(((buffer[0][6] & 0xff) | 0x100)).substring(1)
                        + Integer.toHexString(((buffer[0][7] & 0xff) | 0x100)).substring(1) + "-"
                        + Integer.toHexString(((buffer[1][0] & 0xff) | 0x100)).substring(1)
                        + Integer.toHexString(((buffer[1][1] & 0xff) | 0x100)).substring(1) + "."
                        + Integer.toHexString(((buffer[1][2] & 0xff) | 0x100)).substring(1)
                        + Integer.toHexString(((buffer[1][3] & 0xff) | 0x100)).substring(1);
            }
        }
        return firmwareVersion;
    }

    public static int updateFirmware(UsbDeviceConnection dev, UsbInterface itf, byte[] buffer, Handler handler, ProgressBar mProgressBar) {
        if(dev == null)
            return -1;

        // The empty check must come first, because the OTP test below reads buffer[0].
        if(buffer.length == 0)
            return -11;

        int ret,fw_type;

        /*
         * Image type from its size and tag byte:
         * 64k with 0x55 at 0xf000 is an SPI image,
         * below 16k starting with 0x60 is an OTP image.
         */
        fw_type = 0;
        // The length test short-circuits before index 0xf000 is read, so smaller images never
        // index past their end. For example, a 0x3000-byte image starting with 0x60 is type 1, and
        // any other image stays type 0.
        if (buffer.length == 0x10000 && buffer[0xf000] == 0x55)
            fw_type = 2;
        else if(buffer.length < 0x4000 && buffer[0] == 0x60)
            fw_type = 1;


        /*
         * check firmware type
         */
        ret = checkHwFw(dev,itf,buffer,fw_type);
        // With type 0, `checkHwFw` returns -15, so an unrecognised image stops here.
        if(ret != 0) return ret;

        switch(fw_type)
        {
            case 1:
                Log.d("RtsVendorReq","OTP FW");
                ret = writeOtpFirmware(dev,itf,buffer, handler, mProgressBar);
                break;
            case 2:
                Log.d("RtsVendorReq","SPI FW");
                ret =  writeSpiFirmware(dev,buffer, handler, mProgressBar);
                break;
            default:
                Log.d("RtsVendorReq","Invalid FW");
                ret= -15;
                break;
        }

        return ret;
    }

    /**
     * Reads the SPI status register into data and returns the byte count, or -1 without a
     * connection.
     */
    public static int readSpiStatus(UsbDeviceConnection dev, byte[] data){
        if(dev==null) return -1;
        Log.d("RtsVendorReq", "vdSpiSfReadSr");
        return  dev.controlTransfer(spiSfReadSr.requestType, spiSfReadSr.request, 0, 0, data, data.length, 0);
    }

    /**
     * Sends ceil(len/8) packets of 8 bytes and pads the last one with zeros. For len 13 the second
     * packet is 5 data bytes plus 3 zeros, and for len 0 a single all-zero packet is sent.
     */
    private static int writeData(UsbDeviceConnection dev, byte[] buffer, int len) {
        byte ctrl[] = new byte [8];
        int i = 0,j = 0;
        int ret;
        // data goes out in 8-byte pieces, the last one padded with zeros
        for(int loop = 0;loop < (( (len - 1) / 8) + 1);loop++)
        {
            for(j= 0; j < 8; j++)
            {
                if(i < len)
                    ctrl[j] = buffer[i++];
                else
                    ctrl[j] = 0;
            }
            ret=dev.controlTransfer(0x21,1,0x0b00,0x0400,ctrl,ctrl.length,10000);
            if(ret < 0) {
                reportError(dev);
                return ret;
            }
        }
        return 0;
    }

    /**
     * Vendor command to reset the device to update firmware
     *
     * @param dev
     *            connection to the device
     * @return result of the control transfer, -1 without a connection
     */
    public static int resetToUpdateMode(UsbDeviceConnection dev) {
        if (dev == null)
            return -1;
        Log.d("RtsVendorReq", "vdResetToUpdateFW");
        // No data stage: a null buffer with length 0. wValue 5 is sent as shown.
        return dev.controlTransfer(resetToUpdate.requestType,resetToUpdate.request,5,0,null,0,0);
    }

    /**
     * Uses the same wValue/wIndex packing as `writeXMem`. For a 4096-byte slice at 0x3000, wValue
     * is 0 and wIndex is 0x3000.
     */
    public static int writeSpiFlash(UsbDeviceConnection dev, int adr, byte[] buffer){
        if(dev==null) return -1;
        Log.d("RtsVendorReq", "vdSpiSfWrite");
        return dev.controlTransfer(spiSfWrite.requestType, spiSfWrite.request, ((buffer.length>>12)&0xf0)|(((adr>>16)&0x0f)), (adr&0xffff), buffer, buffer.length & 0xffff, 0);
    }

    /**
     * Fills dst with reads of 4096 bytes from address 0, so a 64 KiB buffer takes 16 reads. It
     * returns -1 as soon as a read returns no bytes.
     */
    public static int readFlashImage(UsbDeviceConnection dev, byte[] dst) {
        byte chunk[] = new byte[4096]; // chunk : buffer for one chunk
        int addr = 0; // addr : position of the chunk in the whole image
        int k=0,j,i,len = dst.length;

        for(i = 0,k = 0;k < len ;i++,k+=j){
            j = (len - k) > 4096 ? 4096:(len - k);
            if(readSpiFlash(dev,addr,chunk) <= 0) return -1;
            System.arraycopy(chunk,0,dst,addr,chunk.length);
            addr += j;

        }

        return 0;
    }

    /**
     * Vendor command to reset the device to ROM code mode
     *
     * @param dev
     *            connection to the device
     * @return result of the control transfer, -1 without a connection
     */
    public static int resetToRomMode(UsbDeviceConnection dev) {
        if (dev == null)
            return -1;
        Log.d("RtsVendorReq", "vdResetToRom");
        return dev.controlTransfer(resetToRom.requestType, resetToRom.request, 0, 0, null, 0, 0);
    }

    /**
     * Returns the byte count read into buffer, or -1 without a connection.
     */
    public static int readSpiFlash(UsbDeviceConnection dev, int adr, byte[] buffer){
        if(dev==null) return -1;
        Log.d("RtsVendorReq", "vdSpiSfRead");
        return  dev.controlTransfer(spiSfRead.requestType, spiSfRead.request, ((buffer.length>>12)&0xf0)|(((adr>>16)&0x0f)), (adr&0xffff), buffer, buffer.length & 0xffff, 0);
    }

    /**
     * Returns the byte at XMem 0xc2a8 as a signed value. A stored 0xff therefore reads as -1, the
     * same as the no-connection result.
     */
    public static int getModeStatus(UsbDeviceConnection dev) {
        byte dat[] = new byte[1];

        if(dev==null) return -1;
        readXMem(dev,0xc2a8,dat);
        return dat[0];
    }

    /**
     * Sends the fixed command 0x02 0xdc with length field 0x13, then reads len bytes through
     * `readData`.
     */
    public static int readFlashData(UsbDeviceConnection dev, int len, byte[] buffer) {

        byte[] bytes = {0x02,(byte)0xdc,0,0,(byte)0x13,0,0,0};
        int ret = dev.controlTransfer(0x21,1,0x0a00,0x0400,bytes,bytes.length,10000);
        if(ret < 0) {
            reportError(dev);
            return ret;
        }

        ret = readData(dev,buffer,len);
        if(ret < 0)
            return ret;

        return 0;
    }
    /**
     * Sets bit 0 in the XMem bytes at 0xfec0 and 0xfec6, writes the SPI status register with 0,
     * then polls until status bit 0 clears. Returns -12 for an XMem read failure, -13 for an XMem
     * write failure and -14 for an SPI status failure.
     */
    public static int disableWriteProtect(UsbDeviceConnection dev) {
        byte[] buf = new byte[1];
        byte[] tmp = new byte[1];
        byte[] tmp2 = new byte[1];
        byte[] tmp3 = new byte[1];
        byte[] tmp4 = new byte[1];

        if(dev==null) return -1;
        if (readXMem(dev, 0xfec0, tmp2) <= 0)
            return -12;
        if (readXMem(dev, 0xfec6, tmp3) <= 0)
            return -12;

        // The OR keeps every other bit of the register as read, changing only bit 0.
        buf[0] = (byte) (0x01 | ((tmp2[0]) & 0xff));
        tmp[0] = (byte) (0x01 | ((tmp3[0]) & 0xff));
        if (writeXMem(dev, 0xfec0, buf) <= 0)
            return -13;
        if (writeXMem(dev, 0xfec6, tmp) <= 0)
            return -13;
        if (writeSpiStatus(dev, tmp4) <= 0)
            return -14;
        // Polls with no delay and no limit; only a cleared bit 0 or a failed read ends the loop.
        while (true) {
            if (readSpiStatus(dev, tmp4) <= 0)
                return -14;
            if ((tmp4[0] & 0x01) != 0x01)
                break;
            Log.d("RtsVendorReq", "Waiting for SPI_SF_WriteSr");
        }
        return 0;
    }

    /**
     * Mirrors `disableWriteProtect`, except that 0xfec6 has bit 0 cleared and the status register
     * is written with 0x8c. Without a connection, `readXMem` returns -1, so this returns -12.
     */
    public static int enableWriteProtect(UsbDeviceConnection dev) {
        byte[] buf = new byte[1];
        byte[] tmp = new byte[1];
        byte[] tmp2 = new byte[1];
        byte[] tmp3 = new byte[1];
        byte[] tmp4 = new byte[1];

        tmp4[0] = (byte) 0x8c;
        if (readXMem(dev, 0xfec0, tmp2) <= 0)
            return -12;
        if (readXMem(dev, 0xfec6, tmp3) <= 0)
            return -12;

        buf[0] = (byte) (0x01 | ((tmp2[0]) & 0xff));
        // The mask clears only bit 0 of the value read from 0xfec6.
        tmp[0] = (byte) ((0xfe) & (tmp3[0]));
        if (writeXMem(dev, 0xfec0, buf) <= 0)
            return -13;
        if (writeXMem(dev, 0xfec6, tmp) <= 0)
            return -13;
        if (writeSpiStatus(dev, tmp4) <= 0)
            return -14;
        while (true) {
            if (readSpiStatus(dev, tmp4) <= 0)
                return -14;
            if ((tmp4[0] & 0x01) != 0x01)
                break;
            Log.d("RtsVendorReq", "Waiting for SPI_SF_WriteSr");
        }
        return 0;
    }

    /**
     * Sends command packet {0, 9, ...}; returns 0, or the negative result after reporting the
     * error.
     */
    private static int finishUpdate(UsbDeviceConnection dev) {
        int ret;
        byte finish[] = {0,9,0,0,0,0,0,0};

        ret=dev.controlTransfer(0x21,1,0x0a00,0x0400,finish,finish.length,10000);
        if(ret < 0) {
            reportError(dev);
            return ret;
        }

        return 0;
    }

    /**
     * Sends the 0xff command packet. On failure it returns the result without calling
     * `reportError`, since `reportError` itself calls this method.
     */
    private static int clearErrorStatus(UsbDeviceConnection dev) {
        int ret;
        byte clear[] = {(byte)0xff,0,0,0,0,0,0,0};

        ret=dev.controlTransfer(0x21,1,0x0a00,0x0400,clear,clear.length,10000);
        if(ret < 0) {
            return ret;
        }

        return 0;
    }

    private static void reportError(UsbDeviceConnection dev) {
        int ret;
        byte bytes[] = new byte[8];

        // The status read uses wValue 0x0a00, unlike the 0x0b00 data reads. A failed read skips
        // the log, but the status is still cleared afterwards.
        ret=dev.controlTransfer(0xa1,0x81,0x0a00,0x0400,bytes,bytes.length,10000);
        if(ret>=0)
            Log.d("RtsVendorReq","ErrorProcess: "+describeStatus(bytes));
        clearErrorStatus(dev);
    }

    /**
     * Names the status code in the first byte; any code not listed maps to a generic text.
     */
    private static String  describeStatus(byte[] data) {
        switch(data[0]) {
            case (byte)0x00:
                return new String("VCMD_STS_CMD");
            case (byte)0x01:
                return new String("VCMD_STS_DATA_IN");
            case (byte)0x02:
                return new String("VCMD_STS_DATA_OUT");
            case (byte)0x03:
                return new String("VCMD_STS_ERR_DIR");
            case (byte)0x04:
                return new String("VCMD_STS_NOT_FINISH");
            case (byte)0x05:
                return new String("VCMD_STS_ERR_LEN");
            case (byte)0x06:
                return new String("VCMD_STS_UNKNOWN_SCMD");
            case (byte)0x07:
                return new String("VCMD_STS_ERR_OUTRANGE");
            case (byte)0x08:
                return new String("VCMD_STS_UNKNOWN_CMD");
            case (byte)0x09:
                return new String("VCMD_STS_HW_ERR");
            // The byte cast makes 0xfe match the signed value -2 that data[0] holds.
            case (byte)0xfe:
                return new String("VCMD_STS_RET_NO_ERR");

        }
        return new String("Undefined ExtUnit error code");
    }



    /**
     * Writes up to two parts with `FlashTblData`: part 0 from slottbl and part 1 from otptag. Each
     * written part is read back, compared, tagged and aged. Returns false on the first failure and
     * true otherwise.
     */
    private static boolean writeFlashImage(UsbDeviceConnection dev, int len, byte[] src, ProgressBar mProgressBar) {
        FlashTblData tbl = new FlashTblData();
        byte[] bkp;
        int index;
        byte[] buffer = new byte[5];
        int ret;

        for(int i = 0;i<2;i++) {

            // A result of 2 skips this part and a result of 0 fails the whole write.
            ret = tbl.CreateSlotTblAndTag(i,src,len);

            if( 2 != ret ) { // 2: nothing to write for this part
                if (ret == 0) return false;
                if (mProgressBar != null) mProgressBar.setProgress(20);
                if(i == 0){
                    bkp = tbl.slottbl;
                    index = tbl.size;
                }
                else{
                    bkp = tbl.otptag;
                    index = tbl.tagSize;
                }

                // Part 0 is written only when the image is not exactly 0x4000 bytes; part 1 is
                // always written when it has data.
                if(i != 0 || 0x4000 != len) {
                    if (!tbl.writeFlashTable(dev, 0, index, bkp)) {
                        // `virtual2Phyadr` is called with the part size before reporting failure.
                        tbl.virtual2Phyadr(dev, index);
                        return false;
                    }
                    if (mProgressBar != null) mProgressBar.setProgress(30);

                    // The check buffer is prefilled with 0xff, so bytes that are never read back
                    // compare as 0xff.
                    byte[] chk_data = new byte[index];
                    for(int j = 0; j < index; j++){
                        chk_data[j] = (byte) 0xff;
                    }
                    // The first failed read gets up to five more tries; the loop stops at the
                    // first success.
                    if(!tbl.readFlash(dev,tbl.adrs,index,chk_data)){
                        // retry up to 5 times
                        for(int j = 0; j < 5; j++){
                            if(tbl.readFlash(dev,tbl.adrs,index,chk_data)) break;
                        }
                    }
                    // A further block read at tbl.adrs fills chk_data again before the comparison.
                    tbl.readFlashBlock(dev,tbl.adrs,index,chk_data);
                    if (mProgressBar != null) mProgressBar.setProgress(40);

                    // Compare what was read back with what was written.
                    for(ret = 0; ret < index; ret ++){
                        if(bkp[ret] != chk_data[ret]){
                            if (mProgressBar != null) mProgressBar.setProgress(70);
                            tbl.virtual2Phyadr(dev,index);
                            return false;
                        }
                    }

                    if(!tbl.WriteOtpTag(dev,i == 0,index)) {
                        if ( mProgressBar != null) mProgressBar.setProgress(60);
                        tbl.verifyTbl(dev,tbl.prev_tagadr,index);
                        return false;
                    }

                    // Tag bookkeeping runs only when the current tag address differs from the last
                    // one.
                    if (tbl.cur_tagadr != tbl.last_tagadr) {
                        tbl.updateTag(dev,i == 0);
                        if ( mProgressBar != null) mProgressBar.setProgress(50);
                        // Each tag entry is 5 bytes starting at 0x3f70; for last_tagadr 3 the read
                        // is at 3*5+0x3f70 = 0x3f7f.
                        readSpiBlock(dev,tbl.last_tagadr*5+0x3f70,5,buffer);
                        // 0xaa needs the byte cast because buffer holds signed bytes, while 0x55
                        // fits as is.
                        if ( 0x55 ==  buffer[4] || (byte)0xaa ==  buffer[4])
                            tbl.clearTag(dev,i == 0);
                        else
                            tbl.increaseAge(dev,i == 0);
                    }

                    // When tbl.enable is set, the loop ends after this part, so part 1 may not
                    // run.
                    if ( tbl.enable ) {
                        if ( mProgressBar != null) mProgressBar.setProgress(80);
                        break;
                    }
                }
            }
        }
        if (mProgressBar != null) mProgressBar.setProgress(90);
        return true;
    }

    /**
     * A request with no data stage; returns the transfer result, or -1 without a connection.
     */
    public static int eraseSpiChip(UsbDeviceConnection dev){
        if(dev==null) return -1;
        Log.d("RtsVendorReq", "vdSpiSfEraseChip");
        return dev.controlTransfer(spiSfEraseChip.requestType, spiSfEraseChip.request, 0, 0, null, 0, 0);
    }

    public static int writeMemoryIfIdle(UsbDeviceConnection dev, int adr, int len, int off, byte[] buffer) {
        // Prefilled with 0xff. If the status read fails it leaves the byte unchanged, bit 3 stays
        // set, and the write is refused with -1.
        byte buf[] = {(byte)0xff};
        readFlashBlock(dev,0xfd0c,1,buf);
        // Bit 3 of the byte at 0xfd0c must be clear before `writeMemory` runs.
        if((buf[0]&0x08)>>3 == 0) {
            return writeMemory(dev,adr,len,off,buffer);
        }
        else
            return -1;
    }

    public static int readSpiBlock(UsbDeviceConnection dev, int adr,  int len, byte[] buffer) {

        // Command 0x02 0xd7 with a 16-bit address and length; the data then arrives through
        // `readData`.
        byte[] bytes = {0x02,(byte)0xd7,(byte)(adr&0xff),(byte)((adr>>8)&0xff),(byte)(len&0xff),(byte)((len>>8)&0xff),0,0};
        // send command
        int ret = dev.controlTransfer(0x21,1,0x0a00,0x0400,bytes,bytes.length,10000);
        if(ret < 0) {
            reportError(dev);
            return ret;
        }
        // read data
        ret = readData(dev,buffer,len);
        if(ret < 0)
            return ret;
        return 0;
    }

    /**
     * Uses the same packing as `writeXMem`; returns the number of bytes read, or -1 without a
     * connection.
     */
    public static int readXMem(UsbDeviceConnection dev, int adr,  byte[] data) {
        if(dev==null) return -1;
        Log.d("RtsVendorReq","vdXMemRead");
        return dev.controlTransfer(xMemRead.requestType, xMemRead.request, (data.length>>12&0xf0)|(((adr>>16)&0x0f)), (adr&0xffff), data, data.length & 0xffff, 0);
    }

    /**
     * Read counterpart of `writeMemoryChecked`, with the same vid/pid list (-18) and the same
     * allowed address ranges (-19).
     */
    public static int readMemoryChecked(UsbDeviceConnection dev, int adr, byte[] data, int pid, int vid) {
        if ((((vid == 0x282b) && (pid == 0x2f) ) || ((vid == 0xbda) && (pid == 0x39) )||((vid == 0xbda) &&(pid == 0x3a))||((vid == 0xbda) && (pid == 0x48f0)) || ((vid == 0xbda) && (pid == 0x4900)) || ((vid == 0x282b) && (pid == 0x39)) || ((vid == 0x282b) && (pid == 0x3a))))
        {
            Log.d("RtsVendorReq","PIDVID match");
            if (((adr <= 0xd0ff) || (adr >= 0xd262)) && (adr != 0xd2ef) && (adr != 0xd2ee) && (adr !=0xfe21))
                return -19;
            Log.d("RtsVendorReq","Valid Address");

            // The connection check runs only after both guards pass, so a null connection with a
            // disallowed address returns -18 or -19 instead of -1.
            if(dev==null) return -1;
            Log.d("RtsVendorReq","RsAudio_ReadMem_Mythro");
            return dev.controlTransfer(xMemRead.requestType, xMemRead.request, (data.length>>12&0xf0)|((adr>>16)&0x0f), (adr&0xffff), data, data.length & 0xffff, 0);
        }
        return -18;
    }
}
