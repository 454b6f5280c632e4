package com.lannenex.tag;

import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import java.util.Arrays;

// The OTP side of an OTP image update. OTP can't be erased: an update writes into free OTP space and a 5-byte
// tag at 0x3f70 + 5 * n points at it (address and length, low byte first, then a mark: 0x55 for a slot table,
// 0xaa for an OTP tag part, 0x00 once retired, 0xff while blank). The older tag of that part is then retired.
public class FlashTblData {
    private static final int TAG_BASE = 0x3f70;
    private static final int TAG_LEN = 5;
    /**
     * (0x4000 - 0x3f70) / 5 = 144 / 5 = 28 tags, at 0x3f70 to 0x3ffb; the last 4 bytes below
     * 0x4000 hold no tag.
     */
    private static final int TAG_COUNT = (0x4000 - TAG_BASE) / TAG_LEN;
    private static final byte MARK_TABLE = 0x55;
    private static final byte MARK_TAG = (byte) 0xaa;
    private static final byte MARK_RETIRED = 0;
    private static final byte BLANK = (byte) 0xff;

    byte[] slottbl;
    int size;
    byte[] otptag;
    int tagSize;
    int adrs;
    int cur_tagadr;
    int last_tagadr;
    int prev_tagadr;
    boolean enable;
    private byte partMark;

    /**
     * Prepares one part of the image: part 0 the slot table, part 1 the OTP tag.
     *
     * @return 0 when it can't be written, 1 when it is ready, 2 when there is nothing to write for that part
     */
    int CreateSlotTblAndTag(int part, byte[] src, int len) {
        if (part != 0) {
            // an OTP image is carried whole by its slot table
            return 2;
        }
        // The data must fit below the tag area, so at most 0x3f70 bytes.
        if (len <= 0 || len > TAG_BASE) {
            return 0;
        }
        slottbl = Arrays.copyOf(src, len);
        size = len;
        partMark = MARK_TABLE;
        enable = true;
        return 1;
    }

    /**
     * Finds free OTP space and a blank tag, then writes the data there.
     */
    boolean writeFlashTable(UsbDeviceConnection dev, int off, int len, byte[] data) {
        byte[] tag = new byte[TAG_LEN];
        // Reset on each scan: -1 means no such tag was found.
        adrs = 0;
        cur_tagadr = -1;
        last_tagadr = -1;
        for (int n = 0; n < TAG_COUNT; n++) {
            if (VendorCommand.readSpiBlock(dev, tagAddress(n), TAG_LEN, tag) < 0) {
                return false;
            }
            if (isBlank(tag)) {
                // The lowest blank tag is the one the new tag goes into.
                if (cur_tagadr < 0) {
                    cur_tagadr = n;
                }
                continue;
            }
            // Free space starts past the end of every used tag's data, retired ones included, so
            // their space is never reused. Address 0x0100 with length 0x0200 puts the next data at
            // 0x0300 or later.
            adrs = Math.max(adrs, word(tag, 0) + word(tag, 2));
            // partMark comes from CreateSlotTblAndTag; the highest-numbered tag of that part wins.
            if (tag[4] == partMark) {
                last_tagadr = n;
            }
        }
        // No tag of this part is in force yet, so last equals cur and WriteOtpTag writes the mark
        // at once.
        if (last_tagadr < 0) {
            last_tagadr = cur_tagadr;
        }
        prev_tagadr = last_tagadr;
        // The data may not reach into the tag area at TAG_BASE.
        if (cur_tagadr < 0 || adrs + len > TAG_BASE) {
            return false;
        }
        return VendorCommand.writeMemory(dev, adrs, len, off, data) == 0;
    }

    boolean readFlash(UsbDeviceConnection dev, int adr, int len, byte[] buffer) {
        return VendorCommand.readSpiBlock(dev, adr, len, buffer) == 0;
    }

    int readFlashBlock(UsbDeviceConnection dev, int adr, int len, byte[] buffer) {
        return VendorCommand.readFlashBlock(dev, adr, len, buffer);
    }

    /**
     * Writes the tag of the data just written. The first tag of a part is in force at once;
     * a later one only once updateTag marks it.
     */
    boolean WriteOtpTag(UsbDeviceConnection dev, boolean isTable, int len) {
        // Address and length take 16 bits each, low byte first. A later tag is left with a blank
        // mark, which updateTag writes.
        byte[] tag = {(byte) adrs, (byte) (adrs >> 8), (byte) len, (byte) (len >> 8),
                cur_tagadr == last_tagadr ? mark(isTable) : BLANK};
        byte[] check = new byte[TAG_LEN];
        // The tag counts as written only when all five bytes read back equal.
        return VendorCommand.writeMemory(dev, tagAddress(cur_tagadr), TAG_LEN, 0, tag) == 0
                && VendorCommand.readSpiBlock(dev, tagAddress(cur_tagadr), TAG_LEN, check) == 0
                && Arrays.equals(tag, check);
    }

    void updateTag(UsbDeviceConnection dev, boolean isTable) {
        writeMark(dev, cur_tagadr, mark(isTable));
    }

    /**
     * Retires the older tag.
     */
    void clearTag(UsbDeviceConnection dev, boolean isTable) {
        writeMark(dev, last_tagadr, MARK_RETIRED);
    }

    /**
     * The older tag was not in force: nothing to retire, the new tag is the newest.
     */
    void increaseAge(UsbDeviceConnection dev, boolean isTable) {
        last_tagadr = cur_tagadr;
    }

    /**
     * Data that could not be written keeps its space: a retired tag records it, so that the next update starts after it.
     */
    void virtual2Phyadr(UsbDeviceConnection dev, int len) {
        if (cur_tagadr < 0) {
            return;
        }
        // The retired tag keeps address and length, so the scan in writeFlashTable still counts
        // this space as used.
        byte[] tag = {(byte) adrs, (byte) (adrs >> 8), (byte) len, (byte) (len >> 8), MARK_RETIRED};
        VendorCommand.writeMemory(dev, tagAddress(cur_tagadr), TAG_LEN, 0, tag);
    }

    /**
     * The new tag could not be written: it is retired, and the tag at tagIndex stays in force.
     */
    void verifyTbl(UsbDeviceConnection dev, int tagIndex, int len) {
        writeMark(dev, cur_tagadr, MARK_RETIRED);
        byte[] tag = new byte[TAG_LEN];
        VendorCommand.readSpiBlock(dev, tagAddress(tagIndex), TAG_LEN, tag);
        Log.d("FlashTblData", "tag " + tagIndex + (tag[4] == partMark ? " in force" : " not in force"));
    }

    private void writeMark(UsbDeviceConnection dev, int tagIndex, byte mark) {
        VendorCommand.writeMemory(dev, tagAddress(tagIndex) + 4, 1, 0, new byte[]{mark});
    }

    private static byte mark(boolean isTable) {
        return isTable ? MARK_TABLE : MARK_TAG;
    }

    private static int tagAddress(int tagIndex) {
        return TAG_BASE + tagIndex * TAG_LEN;
    }

    private static int word(byte[] b, int i) {
        // Masking stops sign extension of bytes from 0x80; {0x34, 0x12} gives 0x1234.
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    /**
     * Only five 0xff bytes count as blank; a retired tag is still used.
     */
    private static boolean isBlank(byte[] tag) {
        for (byte b : tag) {
            if (b != BLANK) {
                return false;
            }
        }
        return true;
    }
}
