/*
 * Wraps one zpBluetoothPrinter. connect opens a link to a Bluetooth address and records whether it
 * succeeded, and print lays out and prints one label at fixed text and barcode positions.
 */
package com.taltano.plugins;

import android.content.Context;

import zpSDK.zpSDK.zpBluetoothPrinter;

public class UBPrinter {

    private Context ctx = null;

    private zpBluetoothPrinter zpInstance;

    /**
     * Holds the result of the latest connect; print does not read it.
     */
    private boolean connected = false;

    UBPrinter(Context ctx) {
        this.zpInstance = new zpBluetoothPrinter(ctx);
        this.ctx = ctx;
    }

    boolean connect(String btAddress) {
        this.connected = this.zpInstance.connect(btAddress);
        return connected;
    }

    public void print(int width, int height, int gap, String shortName, String name, String weight, String time, String barcode, String number) {
        // Width and height are scaled by 10 before pageSetup, so a 40 by 30 request becomes 400 by
        // 300.
        width = width * 10;
        height = height * 10;
        zpInstance.pageSetup(width, height);
        zpInstance.drawText(10, 10, shortName, 10, 0, 0, false, false);
        zpInstance.drawText(10, 40, name, 10, 0, 0, false, false);
        zpInstance.drawText(10, 70, weight, 10, 0, 0, false, false);
        zpInstance.drawText(10, 100, time, 10, 0, 0, false, false);
        // The barcode, 100 high, starts at y=130, and the number text is drawn below it at y=250.
        zpInstance.drawBarCode(10, 130, barcode, 128, false, 3, 100);
        zpInstance.drawText(10,250,number, 10, 0,0, false, false);
        zpInstance.print(0,1);
    }
}
