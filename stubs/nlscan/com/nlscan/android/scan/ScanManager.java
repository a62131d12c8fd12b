/*
 * Stands in for the Newland device SDK jar (com.nlscan.android.scan.ScanManager), which can't be
 * had here; it is compiled with the app as the vendor jar would be. The app only gets the instance
 * and sets the output mode. The scan result arrives as the device's broadcast
 * com.android.action.SEND_SCAN_RESULT, which is the host's part (a test or the start sends it).
 */
package com.nlscan.android.scan;

public class ScanManager {
    private static final ScanManager INSTANCE = new ScanManager();

    private int outputMode;

    public static ScanManager getInstance() {
        return INSTANCE;
    }

    public void setOutpuMode(int mode) {
        outputMode = mode;
    }
}
