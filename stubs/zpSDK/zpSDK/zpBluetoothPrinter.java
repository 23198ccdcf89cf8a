/*
 * Replacement for the printer maker's SDK (not served by any registry): builds one CPCL page and
 * sends it, in GB18030, over an RFCOMM (SPP) socket to the printer's Bluetooth address. Text is
 * drawn plain; the style flags are taken and left at the printer's defaults.
 */
package zpSDK.zpSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

public class zpBluetoothPrinter {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final StringBuilder page = new StringBuilder();
    private BluetoothSocket socket;

    public zpBluetoothPrinter(Context context) {
    }

    public boolean connect(String address) {
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    public void pageSetup(int width, int height) {
        page.setLength(0);
        page.append("! 0 200 200 ").append(height).append(" 1\r\n");
        page.append("PAGE-WIDTH ").append(width).append("\r\n");
    }

    /**
     * fontSize and rotate are ignored here, so every string uses font 24 unrotated, where the SDK
     * draws with the given size and rotation.
     */
    public void drawText(int x, int y, String text, int fontSize, int rotate, int bold, boolean reverse, boolean underline) {
        page.append("TEXT 24 0 ").append(x).append(' ').append(y).append(' ').append(text).append("\r\n");
    }

    public void drawBarCode(int x, int y, String text, int type, boolean vertical, int lineWidth, int height) {
        page.append(vertical ? "VBARCODE " : "BARCODE ").append(type).append(' ').append(lineWidth)
                .append(" 1 ").append(height).append(' ').append(x).append(' ').append(y).append(' ')
                .append(text).append("\r\n");
    }

    public void print(int horizontal, int skip) {
        page.append("FORM\r\nPRINT\r\n");
        try {
            if (socket == null) {
                throw new IOException("not connected");
            }
            socket.getOutputStream().write(page.toString().getBytes(Charset.forName("GB18030")));
            socket.getOutputStream().flush();
        } catch (IOException e) {
            Log.e("zpBluetoothPrinter", "print failed", e);
        }
    }
}
