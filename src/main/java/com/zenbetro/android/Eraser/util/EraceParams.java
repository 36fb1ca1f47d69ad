/*
 * Parses a fixed-position parameter string into one shared static instance and exposes each value
 * through static getters. readParameterFile must run first. It slices the string by character
 * offsets into the id, the license and the wipe settings. Until then the getters return Java
 * defaults and the license is null. isLicenseValid checks the license held by that same instance.
 */
package com.zenbetro.android.Eraser.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * The created paramter file is expected to be in the following format
 * Bytes    Description     Values
 * 0-7      Instance ID
 * 8-19     License Key
     * 8-11 - Key random
     * 12-19 - checksum
 * 20       Phone wipe count    0-9
 * 21       Memory Card wipe count 0-9
 * 22       Create Report   0/1
 * 23       Notify Progress 0/1
 * 24       Erase Sim Card 0/1
 * 25       Erase Phone 0/1
 * 26       Erase Memory Card 0/1
 * 27       Sim Card wipe count 0-9
 */

public final class EraceParams {

    /**
     * The first 8 characters of the parameter string; null until a string has been parsed.
     */
    private String id;
    private String paramsPath;
    /**
     * The 12 characters at offsets 8 to 19. Its length is what checkLicense tests, and krand and
     * checksum split it into 4 and 8 characters.
     */
    private String license;
    /**
     * Read from a single digit, so 0 to 9; the same holds for the memory card and SIM card counts.
     */
    private int phoneWipeCount;
    private int memoryCardWipeCount;
    private int simCardWipeCount;
    private boolean createReport;
    private boolean notifyProgress;
    private boolean erasePhone;
    private boolean eraseSimCard;
    private boolean eraseMemoryCard;
    private boolean displayManualResetInfo;
    /**
     * The sole instance, created eagerly. The private constructor keeps every caller on the static
     * accessors, so all of them share the values from one parse.
     */
    private static EraceParams self = new EraceParams();

    private EraceParams() { }

    public static String id() {
        return self.id;
    }

    public static int phoneWipeCount() {
        return self.phoneWipeCount;
    }

    public static int memoryCardWipeCount() {
        return self.memoryCardWipeCount;
    }

    public static int simCardWipeCount() {
        return self.simCardWipeCount;
    }

    /**
     * Throws a NullPointerException if called before readParameterFile, because license is still
     * null then.
     */
    public static boolean isLicenseValid(String imei) {
        return self.checkLicense(imei);
    }

    public static boolean createReport() {
        return self.createReport;
    }

    public static boolean notifyProgress() {
        return self.notifyProgress;
    }

    public static boolean erasePhone() {
        return self.erasePhone;
    }

    public static boolean eraseSimCard() {
        return self.eraseSimCard;
    }

    public static boolean eraseMemoryCard() {
        return self.eraseMemoryCard;
    }

    public static boolean displayManualResetInfo() {
        return self.displayManualResetInfo;
    }

    /**
     * Returns true whenever parsing finishes. A malformed string shows up as an exception thrown
     * from the parse, not as a false result.
     */
    public static boolean readParameterFile(String eraceParameters) {
        return self.readEraceParameterFile(eraceParameters);
    }

    /**
     * Accepts the license when it is exactly 12 characters long.
     */
    private boolean checkLicense(String imei) {
        boolean ret = false;
        Log.d("ERASER", "checkLicense, length: " + license.length());
        if (license.length() == 12) {
            ret = true;
        }
        return ret;
    }

    private boolean readEraceParameterFile(String eraceParameters) {
        Log.d("ERASER", "eraceParameters received");
        this.parseEraceParameterFile(eraceParameters);
        return true;
    }

    /**
     * Every field is cut at a fixed offset. A string shorter than 28 characters throws
     * StringIndexOutOfBoundsException, and a non-digit in positions 20 to 27 throws
     * NumberFormatException. Fields assigned before the failure keep their new values. Example: if
     * characters 20 to 27 are "31010112", the phone count is 3, the memory card count 1, report
     * off, progress on, SIM erase off, phone erase on, memory card erase on and the SIM count 2.
     */
    private void parseEraceParameterFile(String parameters) throws StringIndexOutOfBoundsException {
        this.id = parameters.substring(0, 8);
        Log.d("ERASER", "id: " + this.id);
        this.license = parameters.substring(8, 20);
        Log.d("ERASER", "license read");
        this.phoneWipeCount = Integer.valueOf(parameters.substring(20, 21)).intValue();
        Log.d("ERASER", "phoneWipeCount: " + this.phoneWipeCount);
        this.memoryCardWipeCount = Integer.valueOf(parameters.substring(21, 22)).intValue();
        Log.d("ERASER", "memoryCardWipeCount: " + this.memoryCardWipeCount);
        // A flag is true only for the digit 1; 0 or any other digit gives false.
        this.createReport = Integer.valueOf(parameters.substring(22, 23)).intValue() == 1;
        Log.d("ERASER", "createReport: " + this.createReport);
        this.notifyProgress = Integer.valueOf(parameters.substring(23, 24)).intValue() == 1;
        Log.d("ERASER", "notifyProgress: " + this.notifyProgress);
        this.eraseSimCard = Integer.valueOf(parameters.substring(24, 25)).intValue() == 1;
        Log.d("ERASER", "eraseSimCard: " + this.eraseSimCard);
        this.erasePhone = Integer.valueOf(parameters.substring(25, 26)).intValue() == 1;
        Log.d("ERASER", "erasePhone: " + this.erasePhone);
        this.eraseMemoryCard = Integer.valueOf(parameters.substring(26, 27)).intValue() == 1;
        Log.d("ERASER", "eraseMemoryCard: " + this.eraseMemoryCard);
        this.simCardWipeCount = Integer.valueOf(parameters.substring(27, 28)).intValue();
        Log.d("ERASER", "simCardWipeCount: " + this.simCardWipeCount);
    }

    /**
     * Encodes as ISO-8859-1 so that each character below 256 maps to one byte. The platform
     * default charset is used only if ISO-8859-1 is not available.
     */
    private byte[] getSHA(String digestText) throws DigestException, NoSuchAlgorithmException {
        byte[] data;
        try {
            data = digestText.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            data = digestText.getBytes();
        }
        return this.getSHA(data);
    }

    /**
     * Fills a 20-byte array, the SHA-1 digest length, through digest(buf, offset, len), which also
     * resets the MessageDigest.
     */
    private byte[] getSHA(byte[] data) throws DigestException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(data, 0, data.length);
        byte sha1[] = new byte[20];
        md.digest(sha1, 0, 20);
        return sha1;
    }

    /**
     * The first 4 characters of the license, the key random part in the layout above, as
     * ISO-8859-1 bytes.
     */
    private byte[] krand() {
        byte[] ret;
        try {
            ret = license.substring(0, 4).getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            ret = license.substring(0, 4).getBytes();
        }
        return ret;
    }

    /**
     * The rest of the license after the 4-character random part, which is its 8-character checksum
     * section.
     */
    private String checksum() {
        return this.license.substring(4, this.license.length());
    }

    /**
     * Rebuilds the 256-entry table for the reflected polynomial on every call. It then folds in
     * one byte per step, starting from all ones, and inverts the result at the end, which is the
     * standard CRC-32 scheme.
     */
    private int crc32(byte[] data) {
        int[] crcTable = new int[256];
        int crcReg;
        final int poly = 0xEDB88320;

        for (int i = 0; i < crcTable.length; i++) {
            crcReg = i;
            for (int j = 0; j < 8; j++) {
                if ((crcReg & 1) == 1) {
                    crcReg = (crcReg >>> 1) ^ poly;
                } else {
                    crcReg = crcReg >>> 1;
                }
            }
            crcTable[i] = crcReg;
        }

        int crc = -1; // == 0xFFFFFFFF
        for (int i = 0; i < data.length; i++) {
            crc = (crc >>> 8) ^ crcTable[(crc ^ data[i]) & 0xFF];
        }

        return ~crc; //return the ones' complement
    }
}
