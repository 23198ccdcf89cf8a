/*
 * Connects to a Bluetooth label printer and prints labels described in JSON, for whichever of two
 * models "setPrinterType" selected. deviceType then chooses the path. JIA_BO uses the shared
 * Printer singleton and TSC LabelCommands, and its connect result comes back later through this
 * class's CallbackListener methods. U_BO_XUN uses UBPrinter, whose connect result is known at
 * once. "connectPrinter" goes through Bluetooth enabling, the device picker and the connect step
 * with one activity-result listener, while "tryConnect" connects to a given address directly. The
 * model must be set first; otherwise connecting and printing end in a toast with no callback.
 */
package com.taltano.plugins;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.bean.PrinterDevices;
import com.gprinter.command.LabelCommand;
import com.gprinter.utils.CallbackListener;
import com.gprinter.utils.Command;
import com.gprinter.utils.ConnMethod;
import com.midaria.baseplatform.lib.BasePlugin;
import com.midaria.baseplatform.lib.CallbackContext;
import com.taltano.pda2.BluetoothDeviceList;
import com.taltano.printer.PrintContent;
import com.taltano.printer.Printer;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdaPrinter extends BasePlugin implements CallbackListener {

    /**
     * Request codes passed to startActivityForResult and matched by the listener built in execute:
     * 3 for the device picker and 2 for the enable-Bluetooth prompt.
     */
    private static final int REQUEST_CONNECT_DEVICE = 3;

    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Starts as NONE and changes only through the "setPrinterType" action.
     */
    private DEVICE_TYPE deviceType = DEVICE_TYPE.NONE;

    private int printerId = 0;

    /**
     * Held in a field so the anonymous listener can remove itself; each "connectPrinter" action
     * replaces it with a new listener.
     */
    private PreferenceManager.OnActivityResultListener listener;

    /**
     * Set and cleared by the ServiceConnection callbacks built in onModuleInited.
     */
    private GpService mGpService = null;

    private final String DEBUG_TAG = "PdaPrinter";

    /**
     * Used for the U_BO_XUN model only.
     */
    private UBPrinter ubPrinter;

    /**
     * Shared singleton for the JIA_BO model; a non-null getPortManager() is what this class treats
     * as connected.
     */
    private Printer printer;

    /**
     * The JIA_BO connect call still to be answered, and its data, until onSuccess or onFailure.
     */
    private CallbackContext connectCallbackContext;

    /**
     * Holds {"btAddress": address}, sent back with the pending JIA_BO connect result.
     */
    private JSONObject connectData;

    /**
     * Resized to the label count on every U_BO_XUN print request; only its length is read, for
     * logging.
     */
    private String labelStrings[];

    /**
     * Rebuilt on each JIA_BO print request, with one built command stored at each label's index.
     */
    private LabelCommand labelCommands[];

    private int printCount = 0;

    public PdaPrinter() {
        ubPrinter = new UBPrinter(getActivity());
        // Printer is a process-wide singleton, so its connection state is shared with any other
        // user of Printer.getInstance().
        printer = Printer.getInstance();
    }

    @Override
    public Object execute(String action, JSONObject args, final CallbackContext callbackContext) {
        Log.d("test", "Hello World!!!!");

        // getBluetoothDevice starts either the enable prompt or the device picker, and the
        // listener is registered right after it. Its results are delivered later, once the started
        // activity finishes.
        if (action.equals("connectPrinter")) {
            getBluetoothDevice();
            listener = new PreferenceManager.OnActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // Example path: Bluetooth is off, so the enable prompt returns code 2.
                        // With RESULT_OK the picker starts with code 3, and a RESULT_OK from the
                        // picker carries the address in the "Device" extra, which goes on to
                        // connectPrinter.
                        if (requestCode == REQUEST_ENABLE_BT) {
                            if (resultCode == Activity.RESULT_OK) {
                                Intent serverIntent = new Intent(getActivity(), BluetoothDeviceList.class);
                                getActivity().startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                            } else {
                                Toast.makeText(getActivity(), "蓝牙打开失败！", Toast.LENGTH_SHORT).show();
                                callbackContext.call(false, jsonObject, "蓝牙打开失败！");
                            }
                        } else if (requestCode == REQUEST_CONNECT_DEVICE) {
                            if (resultCode == Activity.RESULT_OK) {
                                String address = data.getExtras().getString(
                                        "Device");
                                Toast.makeText(getActivity(), "蓝牙连接成功：" + address,
                                        Toast.LENGTH_SHORT).show();
                                // Which model is connected, and how the call is answered, depends
                                // on deviceType at this moment, not when the action began.
                                connectPrinter(address, callbackContext);
                            } else {
                                callbackContext.call(false, jsonObject, "连接打印机蓝牙设备失败！");
                            }
                        }
                    } catch (CallbackContext.JsCallbackException e) {
                        e.printStackTrace();
                    }
                    // The listener removes itself after the first result it sees, whatever the
                    // request code, except a successful enable, whose picker result it still
                    // awaits. It returns false, so the result is never marked handled.
                    if (requestCode != REQUEST_ENABLE_BT || resultCode != Activity.RESULT_OK) {
                        removeOnActivityResultListener(listener);
                    }
                    return false;
                }
            };
            addOnActivityResultListener(listener);
        } else if (action.equals("printTestPage")) {
            printTestPageClicked(callbackContext);
        } else if (action.equals("tryConnect")) {
            // A missing "address" is only logged, and the call is never answered.
            try {
                connectPrinter(args.getString("address"), callbackContext);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (action.equals("printLabel")) {
            // With no model chosen, a toast is shown and the call is never answered.
            if (deviceType == DEVICE_TYPE.JIA_BO) {
                printWithJB(args, callbackContext);
            } else if (deviceType == DEVICE_TYPE.U_BO_XUN) {
                printWithUBX(args, callbackContext);
            } else {
                Toast.makeText(getActivity(), "请先选择打印机型号", Toast.LENGTH_SHORT).show();
            }
        } else if (action.equals("getPrinterConnectStatus")) {
            try {
                // Only the JIA_BO port manager is checked, so a U_BO_XUN connection does not
                // change this result.
                callbackContext.call(printer.getPortManager() != null, new JSONObject(), "");
                Log.d(DEBUG_TAG, "getPrinterConnectStatus , is connected ? " + (printer.getPortManager() != null));
            } catch (CallbackContext.JsCallbackException e) {
                e.printStackTrace();
            }
        } else if (action.equals("setPrinterType")) {
            try {
                // The type string must match one of the two fixed names exactly; any other value
                // resets the model to NONE. The call is still answered with true in that case. A
                // missing "printerType" is only logged, with no callback.
                String type = args.getString("printerType");
                if (type.equals("佳博")) {
                    deviceType = DEVICE_TYPE.JIA_BO;
                } else if (type.equals("优博讯")) {
                    deviceType = DEVICE_TYPE.U_BO_XUN;
                } else {
                    deviceType = DEVICE_TYPE.NONE;
                }
                callbackContext.call(true, new JSONObject(), "");
            } catch (JSONException | CallbackContext.JsCallbackException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    @Override
    protected void onModuleInited() {
        super.onModuleInited();
        new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(DEBUG_TAG, "onServiceDisconnected() called");
                mGpService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(DEBUG_TAG, "GpPrintService service connected");
                mGpService = GpService.Stub.asInterface(service);
            }
        };
    }

    /**
     * For JIA_BO, connect returns at once; onSuccess or onFailure below answers the call once the
     * outcome is known. For U_BO_XUN, the callback reports the connect result.
     */
    private void connectPrinter(String address, CallbackContext callbackContext) {
        JSONObject jsonObject = new JSONObject();
        if (deviceType == DEVICE_TYPE.JIA_BO) {
            try {

                /**
                 * 调用连接方法
                 */
                PrinterDevices printerDevices = new PrinterDevices.Build()
                        .setContext(getActivity())
                        .setConnMethod(ConnMethod.BLUETOOTH)
                        .setMacAddress(address)
                        .setCommand(Command.TSC)
                        .setCallbackListener(this)
                        .build();
                jsonObject.put("btAddress", address);
                // Stored before printer.connect so that onSuccess or onFailure can find the call.
                // A later JIA_BO connect replaces both, and only the newest call is answered.
                connectCallbackContext = callbackContext;
                connectData = jsonObject;

                printer.connect(printerDevices);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (deviceType == DEVICE_TYPE.U_BO_XUN) {
            try {
                // UBPrinter.connect returns the outcome directly, so the call is answered right
                // here with true or false and the address.
                boolean result = ubPrinter.connect(address);
                jsonObject.put("btAddress", address);
                Toast.makeText(getActivity(), result ? "优博讯打印机连接成功" : "优博讯打印机连接失败", Toast.LENGTH_SHORT).show();
                callbackContext.call(result, jsonObject, result ? "打印机连接成功！" : "打印机连接失败！");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (CallbackContext.JsCallbackException e) {
                e.printStackTrace();
            }
        } else {
            // With no model chosen, only a toast is shown and the call is never answered.
            Toast.makeText(getActivity(), "请先选择打印机型号", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Three cases. With no Bluetooth adapter it only logs, so no result arrives and the pending
     * call stays unanswered. With Bluetooth off it starts the enable prompt. With Bluetooth on it
     * goes straight to the device picker.
     */
    private void getBluetoothDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.d("Printer Plugin", "Bluetooth is not supported by the device");
        } else if (!adapter.isEnabled()) {
            // 若未打开蓝牙，则开启蓝牙
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getActivity().startActivityForResult(enabler, REQUEST_ENABLE_BT);
        } else {
            Intent serverIntent = new Intent(getActivity(), BluetoothDeviceList.class);
            getActivity().startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }
    }

    /**
     * Answers false when there is no port manager, when the state query fails, or when the write
     * fails. An IOException is only logged, with no callback.
     */
    private void printTestPageClicked(CallbackContext callbackContext) {
        try {
            if (printer.getPortManager() == null) {
                callbackContext.call(false, new JSONObject(), "测试页面打印失败");
                return;
            }
            Command command = printer.getPortManager().getCommand();
            // The state is queried with a 2000 ms timeout, and any value other than 0 is treated
            // as a device fault.
            if (printer.getPrinterState(command, 2000L) != 0) {
                Toast.makeText(getActivity(), "设备状态异常，打印失败", Toast.LENGTH_SHORT).show();
                callbackContext.call(false, new JSONObject(), "测试页面打印失败");
                return;
            }
            // Writes the label that PrintContent builds for argument 2.
            if (printer.getPortManager().writeDataImmediately(PrintContent.getLabel(getActivity(), 2))) {
                callbackContext.call(true, new JSONObject(), "测试页面打印成功");
            } else {
                callbackContext.call(false, new JSONObject(), "测试页面打印失败");
            }
        } catch (CallbackContext.JsCallbackException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Labels are built and written one by one, in array order. A bad field stops the remaining
     * labels; the callback below reports success only when every label was written. A missing
     * "labels" array shows a toast and makes no callback.
     */
    private void printWithJB(JSONObject jsonObject, CallbackContext callbackContext) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("labels");
            boolean success = true;
            try {
                Log.d(DEBUG_TAG, "请求中打印次数： " + jsonArray.length());
                // Sized to the request so that each built command lands at its own index.
                labelCommands = new LabelCommand[jsonArray.length()];
                for (int count = 0; count < jsonArray.length(); count++) {
                    JSONObject json = jsonArray.getJSONObject(count);
                    String name = json.getString("name");
                    String weight = json.getString("weight");
                    String time = json.getString("time");
                    String barcode = json.getString("barcode");
                    String number = json.getString("number");
                    String shortName = json.getString("shortName");
                    int width = json.getInt("width");
                    int height = json.getInt("height");
                    int gap = json.getInt("gap");
                    LabelCommand tsc = makeLabelCommand(width, height, gap, shortName, name, weight, time, barcode, number);
                    labelCommands[count] = tsc;
                    // If there is no port manager, nothing is written and the label counts as
                    // failed, but the loop still goes on. Example: with 3 labels where the 2nd
                    // write returns false, the 3rd is still written and the callback reports
                    // false.
                    boolean result = printer.getPortManager() != null
                            && printer.getPortManager().writeDataImmediately(tsc.getCommand());
                    if (result) {
                        Log.d(DEBUG_TAG, "第" + count + "次打印成功!");
                    } else {
                        Log.d(DEBUG_TAG, "第" + count + "次打印失败!");
                        success = false;
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(getActivity(), "JSON 解析失败", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                success = false;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
            callbackContext.call(success, new JSONObject(), "");
        } catch (JSONException e) {
            Toast.makeText(getActivity(), "打印失败，请联系开发人员", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (CallbackContext.JsCallbackException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first missing or mistyped field stops the loop, and labels already printed stay printed.
     * A JSON error is called back as a failure.
     */
    private void printWithUBX(JSONObject jsonObject, CallbackContext callbackContext) {
        // 优博讯打印方式
        JSONArray jsonArray;
        try {
            jsonArray = jsonObject.getJSONArray("labels");
            Log.d(DEBUG_TAG, "请求中打印次数： " + jsonArray.length());
            labelStrings = new String[jsonArray.length()];
            for (int count = 0; count < jsonArray.length(); count++) {
                JSONObject json = jsonArray.getJSONObject(count);
                String name = json.getString("name");
                String weight = json.getString("weight");
                String time = json.getString("time");
                String barcode = json.getString("barcode");
                String number = json.getString("number");
                String shortName = json.getString("shortName");
                // Width and height are passed as received; UBPrinter scales them by 10 before page
                // setup.
                int width = json.getInt("width");
                int height = json.getInt("height");
                int gap = json.getInt("gap");
                // The print result is not checked, so the call is answered true once every label
                // has been sent.
                ubPrinter.print(width, height, gap, shortName, name, weight, time, barcode, number);
            }
            Log.d(DEBUG_TAG, "即将打印，打印次数 " + labelStrings.length);
            callbackContext.call(true, new JSONObject(), "");
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                callbackContext.call(false, new JSONObject(), "JSON 解析失败");
            } catch (CallbackContext.JsCallbackException e1) {
                e1.printStackTrace();
            }
        } catch (CallbackContext.JsCallbackException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a single TSC label. Size, gap, direction, status query, origin and tear mode come
     * first, then a buffer clear. The four text lines sit at x=20 and y=20, 50, 80 and 110,
     * followed by a CODE128 barcode 60 high at y=140 and the number at y=230. It ends with one
     * print command and a cash-drawer pulse on F5.
     */
    private LabelCommand makeLabelCommand(int width, int height, int gap, String shortName, String name, String weight, String time, String barcode, String number) {
        LabelCommand tsc = new LabelCommand();
        tsc.addSize(width, height); // 设置标签尺寸，按照实际尺寸设置
        tsc.addGap(gap); // 设置标签间隙，按照实际尺寸设置，如果为无间隙纸则设置为0
        tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL);// 设置打印方向
        tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON);
        tsc.addReference(0, 0);// 设置原点坐标
        tsc.addTear(LabelCommand.RESPONSE_MODE.ON); // 撕纸模式开启
        tsc.addCls();// 清除打印缓冲区
        // 绘制简体中文
        tsc.addText(20, 20, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                shortName);
        tsc.addText(20, 50, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                name);
        tsc.addText(20, 80, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                weight);
        tsc.addText(20, 110, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                time);

        tsc.add1DBarcode(20, 140, LabelCommand.BARCODETYPE.CODE128, 60, LabelCommand.READABEL.EANBEL, LabelCommand.ROTATION.ROTATION_0, barcode);

        tsc.addText(20, 230, LabelCommand.FONTTYPE.SIMPLIFIED_24_CHINESE, LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
                number);

        tsc.addPrint(1, 1); // 打印标签
        tsc.addCashdrwer(LabelCommand.FOOT.F5, 255, 255);
        return tsc;
    }

    /**
     * Writes one label's command bytes; the write result is ignored and an IOException is only
     * logged.
     */
    private void print(LabelCommand labelCommand) {
        try {
            printer.getPortManager().writeDataImmediately(labelCommand.getCommand());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * These CallbackListener events log and show toasts; onSuccess and onFailure also answer the
     * pending JIA_BO connect call.
     */
    @Override
    public void onConnecting() {
        Log.d(DEBUG_TAG, "连接打印机中");
        Toast.makeText(getActivity(), "连接打印机中", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCheckCommand() {
        Log.d(DEBUG_TAG, "查询打印机指令");
    }

    @Override
    public void onSuccess(PrinterDevices printerDevices) {
        Log.d(DEBUG_TAG, "打印机连接成功");
        Toast.makeText(getActivity(), "打印机连接成功", Toast.LENGTH_SHORT).show();
        try {
            // Answers the call stored by connectPrinter, together with its {"btAddress": ...}
            // data.
            connectCallbackContext.call(true, connectData, "打印机连接成功！");
        } catch (CallbackContext.JsCallbackException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure() {
        Log.d(DEBUG_TAG, "打印机连接失败");
        Toast.makeText(getActivity(), "打印机连接失败", Toast.LENGTH_SHORT).show();
        try {
            connectCallbackContext.call(false, connectData, "打印机连接失败！");
        } catch (CallbackContext.JsCallbackException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bytes received from the printer are ignored.
     */
    @Override
    public void onReceive(byte[] ret) {
    }

    @Override
    public void onDisconnect() {
        // No callback is made on disconnect; getPrinterConnectStatus reads the port manager state
        // instead.
        Log.d(DEBUG_TAG, "打印机断开连接");
        Toast.makeText(getActivity(), "打印机断开连接", Toast.LENGTH_SHORT).show();
    }
}
