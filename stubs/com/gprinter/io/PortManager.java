/*
 * Replacement for the printer maker's SDK (not served by any registry): the port to a printer, an
 * RFCOMM (SPP) socket to its Bluetooth address.
 */
package com.gprinter.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import com.gprinter.bean.PrinterDevices;
import com.gprinter.utils.Command;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class PortManager {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte[] STATUS_QUERY = {0x1b, '!', '?'};
    private final PrinterDevices devices;
    private BluetoothSocket socket;

    public PortManager(PrinterDevices devices) {
        this.devices = devices;
    }

    public boolean openPort() {
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(devices.getMacAddress())
                    .createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    public void closePort() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public Command getCommand() {
        return devices.getCommand();
    }

    public boolean writeDataImmediately(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
        return true;
    }

    /** Asks the printer's status (ESC ! ?); its one-byte answer, or -1 when none comes in time. */
    public int getPrinterStatus(long timeoutMillis) throws IOException {
        writeDataImmediately(STATUS_QUERY);
        InputStream in = socket.getInputStream();
        for (long waited = 0; in.available() == 0; waited += 10) {
            if (waited >= timeoutMillis) {
                return -1;
            }
            SystemClock.sleep(10);
        }
        return in.read();
    }
}
