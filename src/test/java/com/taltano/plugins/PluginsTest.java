/*
 * Exercises the camera and printer plugins through the same bridge prompts the page sends, using
 * Robolectric shadows for the camera activity, the Bluetooth adapter and the printer's socket.
 * Each test launches a fresh activity and calls PdaPrinter or CameraCalls. It then reads the
 * plugin's reply from the last onComplete script, from toasts, or from the bytes written to the
 * socket. Connecting finishes on a background thread, so tests wait with Page.await for its toast
 * before sending anything that needs an open port.
 */
package com.taltano.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.midaria.baseplatform.CBaseActivity;
import com.midaria.baseplatform.lib.async.AsyncTaskThreadFactory;
import com.midaria.baseplatform.lib.webview.CWebView;
import com.taltano.pda2.BluetoothDeviceList;
import com.taltano.pda2.Page;
import com.taltano.printer.Printer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

/** The camera and printer plugins, called as the start page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Every test connects to this Bluetooth address, and the socket shadow in launch is made for
     * it too.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * One label holding every field the printLabel tests expect on paper, plus a size of 40 by 30
     * and a gap of 2.
     */
    private static final String LABEL = "{\"labels\":[{\"shortName\":\"果\",\"name\":\"苹果\",\"weight\":\"5kg\","
            + "\"time\":\"2026-12-15\",\"barcode\":\"A123\",\"number\":\"7\",\"width\":40,\"height\":30,\"gap\":2}]}";
    private CBaseActivity activity;
    private CWebView web;
    private ShadowBluetoothSocket socket;

    @Before
    public void launch() throws Exception {
        // Printer is a process-wide singleton: forget the port that an earlier test opened.
        Field port = Printer.class.getDeclaredField("portManager");
        port.setAccessible(true);
        port.set(Printer.getInstance(), null);
        activity = Page.launch().get();
        web = activity.getWebView();
        // Tests read what the printer connection writes from this socket's sink and feed printer
        // replies into its input.
        socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }

    /** Calls PdaPrinter as the page does (JSON arguments URI-encoded), on port 1; what its callback brought the page. */
    private JSONObject printer(String method, String args) throws Exception {
        // Uri.encode keeps the JSON's quotes and braces from breaking the URL-shaped message.
        // Every call uses port 1, so answer() reads the reply to this call.
        Page.prompt(web, "JsBridge://PdaPrinter:1/" + method + "?" + Uri.encode(args));
        return answer();
    }

    /** The result that the last JsBridge.onComplete script handed the page. */
    private JSONObject answer() throws Exception {
        String script = Page.lastLoaded(web);
        // Takes the text between the first ", " and the closing parenthesis: from
        // javascript:JsBridge.onComplete('1', {"success":true}) it parses {"success":true}.
        return new JSONObject(script.substring(script.indexOf(", ") + 2, script.length() - 1));
    }

    private void connect(String type) throws Exception {
        printer("setPrinterType", "{\"printerType\":\"" + type + "\"}");
        printer("tryConnect", "{\"address\":\"" + MAC + "\"}");
        // Waits for either success toast, one per printer type, because connecting finishes on a
        // background thread.
        Page.await(() -> ShadowToast.showedToast("打印机连接成功") || ShadowToast.showedToast("优博讯打印机连接成功"));
    }

    /** What reached the printer's end of the socket so far. */
    private String sent() throws Exception {
        InputStream sink = socket.getOutputStreamSink();
        // available() counts only what has arrived so far, and reading consumes it. Each call
        // therefore returns only what was sent since the previous call.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        // Decoded as GB18030 so that label text in Chinese compares equal to the expected strings.
        return new String(bytes, Charset.forName("GB18030"));
    }

    @Test
    public void aPictureTakenIsSavedAndItsPathReachesThePage() throws Exception {
        Page.prompt(web, "JsBridge://CameraCalls:5/takePicture?{}");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera request goes out with request code 200, the code its result must come back
        // under.
        assertEquals(200, camera.requestCode);

        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // The camera returns its picture under the "data" extra, here a 4 by 3 bitmap.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // The reply can arrive later, so the test waits for the callback that carries picPath.
        Page.await(() -> Page.lastLoaded(web).contains("picPath"));

        File saved = new File(answer().getJSONObject("data").getString("picPath"));
        assertTrue(Page.lastLoaded(web).startsWith("javascript:JsBridge.onComplete('5', {\"success\":true"));
        assertEquals(Environment.getExternalStorageDirectory(), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);
    }

    @Test
    public void onlyTheTwoKnownPrinterTypesArePrintedTo() throws Exception {
        assertTrue(printer("setPrinterType", "{\"printerType\":\"其他\"}").getBoolean("success"));
        // Sent on port 2 without encoding. The refusal shows a toast and sends no callback, so the
        // last script is still port 1's reply to setPrinterType.
        Page.prompt(web, "JsBridge://PdaPrinter:2/printLabel?" + LABEL);

        assertEquals("请先选择打印机型号", ShadowToast.getTextOfLatestToast());
        assertTrue(Page.lastLoaded(web).startsWith("javascript:JsBridge.onComplete('1'"));
    }

    @Test
    public void connectingByPickingEnablesBluetoothThenConnectsToThePickedDevice() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("GP-3120");
        // The picker lists bonded devices, so the device must be bonded and named for its row to
        // appear.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        printer("setPrinterType", "{\"printerType\":\"佳博\"}");
        Page.prompt(web, "JsBridge://PdaPrinter:1/connectPrinter?{}");

        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Granting Bluetooth makes the plugin start the device picker as its next request.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is built from the intent the plugin sent, and its first row is clicked as a
        // user would. Its result is then handed back to the activity by hand.
        BluetoothDeviceList picker = Robolectric.buildActivity(BluetoothDeviceList.class, pick.intent).setup().get();
        ListView list = (ListView) shadowOf(picker).getContentView();
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("GP-3120\n" + MAC, row.getText().toString());
        list.performItemClick(row, 0, 0);
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());

        Page.await(() -> ShadowToast.showedToast("打印机连接成功"));
        assertEquals(MAC, answer().getJSONObject("data").getString("btAddress"));
        assertNotNull(Printer.getInstance().getPortManager());
    }

    @Test
    public void aRefusedBluetoothOrACancelledPickerIsReported() throws Exception {
        printer("setPrinterType", "{\"printerType\":\"佳博\"}");
        Page.prompt(web, "JsBridge://PdaPrinter:1/connectPrinter?{}");
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Refusing Bluetooth answers the pending call with a failure message and starts no picker.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals("蓝牙打开失败！", answer().getString("msg"));

        // With Bluetooth already on, connectPrinter skips the enable request and opens the picker
        // directly.
        BluetoothAdapter.getDefaultAdapter().enable();
        Page.prompt(web, "JsBridge://PdaPrinter:1/connectPrinter?{}");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothDeviceList.class.getName(), pick.intent.getComponent().getClassName());
        BluetoothDeviceList picker = Robolectric.buildActivity(BluetoothDeviceList.class, pick.intent).setup().get();
        // Back leaves the picker with RESULT_CANCELED and no intent, which the plugin reports as a
        // failed connection.
        picker.onBackPressed();
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), null);
        assertEquals("连接打印机蓝牙设备失败！", answer().getString("msg"));
    }

    @Test
    public void tryConnectConnectsBothMakesToAKnownAddress() throws Exception {
        connect("佳博");
        assertNotNull(Printer.getInstance().getPortManager());
        // Connecting as the first type opens the port that Printer exposes. The second type then
        // answers with its own success message.
        assertEquals(MAC, answer().getJSONObject("data").getString("btAddress"));

        connect("优博讯");
        assertEquals("打印机连接成功！", answer().getString("msg"));
    }

    @Test
    public void theTestPageIsPrintedOnlyWhenThePrinterSaysItIsReady() throws Exception {
        assertFalse("not connected", printer("printTestPage", "{}").getBoolean("success"));
        connect("佳博");
        // A status byte of 0 means ready, so the test page is sent with two copies, hence PRINT
        // 2,1. The bytes before SIZE come from the status check, since those alone are sent when
        // the check fails below.
        socket.getInputStreamFeeder().write(0);
        assertEquals("测试页面打印成功", printer("printTestPage", "{}").getString("msg"));
        assertEquals("\u001b!?SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\nREFERENCE 0,0\r\nCLS\r\n"
                + "TEXT 20,20,\"TSS24.BF2\",0,1,1,\"Taltano PDA\"\r\nBARCODE 20,60,\"128\",80,1,0,2,2,\"1234567890\"\r\n"
                + "PRINT 2,1\r\n", sent());

        // A status byte of 1 is non-zero, so printing is refused with a toast and only the check's
        // bytes reach the socket.
        socket.getInputStreamFeeder().write(1);
        assertEquals("测试页面打印失败", printer("printTestPage", "{}").getString("msg"));
        assertEquals("设备状态异常，打印失败", ShadowToast.getTextOfLatestToast());
        assertEquals("\u001b!?", sent());
        // No byte is fed this time, so the status read gets no answer and the call fails.
        assertFalse("no answer in time", printer("printTestPage", "{}").getBoolean("success"));
    }

    @Test
    public void labelsReachEachMakeAsItsOwnCommands() throws Exception {
        // The first type gets TSC commands, with the label's width, height and gap in SIZE and
        // GAP. Fields step down 30 dots from y 20, the barcode sits at 140 and the number at 230.
        connect("佳博");
        assertTrue(printer("printLabel", LABEL).getBoolean("success"));
        assertEquals("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 0,0\r\nSET RESPONSE ON\r\nREFERENCE 0,0\r\n"
                + "SET TEAR ON\r\nCLS\r\nTEXT 20,20,\"TSS24.BF2\",0,1,1,\"果\"\r\nTEXT 20,50,\"TSS24.BF2\",0,1,1,\"苹果\"\r\n"
                + "TEXT 20,80,\"TSS24.BF2\",0,1,1,\"5kg\"\r\nTEXT 20,110,\"TSS24.BF2\",0,1,1,\"2026-12-15\"\r\n"
                + "BARCODE 20,140,\"128\",60,1,0,2,2,\"A123\"\r\nTEXT 20,230,\"TSS24.BF2\",0,1,1,\"7\"\r\n"
                + "PRINT 1,1\r\nCASHDRAWER 1,255,255\r\n", sent());

        // Reconnecting as the second type sends the same label in that printer's own commands,
        // starting at y 10 in 30-dot steps, with the barcode at 130 and the number at 250.
        connect("优博讯");
        assertTrue(printer("printLabel", LABEL).getBoolean("success"));
        assertEquals("! 0 200 200 300 1\r\nPAGE-WIDTH 400\r\nTEXT 24 0 10 10 果\r\nTEXT 24 0 10 40 苹果\r\n"
                + "TEXT 24 0 10 70 5kg\r\nTEXT 24 0 10 100 2026-12-15\r\nBARCODE 128 3 1 100 10 130 A123\r\n"
                + "TEXT 24 0 10 250 7\r\nFORM\r\nPRINT\r\n", sent());
    }

    @Test
    public void aPrintRequestWithoutLabelsIsRefusedAndOneThatCannotPrintFails() throws Exception {
        printer("setPrinterType", "{\"printerType\":\"佳博\"}");
        assertFalse("not connected", printer("printLabel", LABEL).getBoolean("success"));
        connect("佳博");
        assertFalse("no weight", printer("printLabel", "{\"labels\":[{\"name\":\"苹果\"}]}").getBoolean("success"));
        String before = Page.lastLoaded(web);
        // An object without labels neither reaches the socket nor answers the page, so the last
        // script stays the previous call's reply.
        Page.prompt(web, "JsBridge://PdaPrinter:2/printLabel?{}");

        assertEquals("打印失败，请联系开发人员", ShadowToast.getTextOfLatestToast());
        assertEquals(before, Page.lastLoaded(web));
        assertEquals("", sent());
    }

    @Test
    public void connectionEventsShowToastsAndTheStatusFollowsThePort() throws Exception {
        // Before any connect, Printer holds no port, so the status is disconnected.
        assertFalse(printer("getPrinterConnectStatus", "{}").getBoolean("success"));
        connect("佳博");
        assertTrue(ShadowToast.showedToast("连接打印机中"));
        assertTrue(printer("getPrinterConnectStatus", "{}").getBoolean("success"));

        // A second tryConnect first closes the open port, which raises the disconnect toast. Here
        // the new port then fails to open, so no port is left and the status turns false.
        printer("tryConnect", "{\"address\":\"" + MAC + "\"}");
        Page.await(() -> ShadowToast.showedToast("打印机连接失败"));
        assertFalse(answer().getBoolean("success"));
        assertTrue(ShadowToast.showedToast("打印机断开连接"));
        assertFalse(printer("getPrinterConnectStatus", "{}").getBoolean("success"));

        printer("setPrinterType", "{\"printerType\":\"优博讯\"}");
        assertFalse(printer("tryConnect", "{\"address\":\"" + MAC + "\"}").getBoolean("success"));
    }

    @Test
    public void backgroundThreadsRunAtBackgroundPriority() throws Exception {
        // A one-element array lets the lambda hand the thread's priority back to the test.
        int[] priority = new int[1];
        Thread thread = new AsyncTaskThreadFactory().newThread(() -> priority[0] = Process.getThreadPriority(Process.myTid()));
        thread.start();
        thread.join();

        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, priority[0]);
    }
}
