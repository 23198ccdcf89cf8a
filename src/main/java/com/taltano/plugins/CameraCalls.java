/*
 * Launches the system camera on the "takePicture" action, saves the returned picture as a JPEG
 * under the external storage root, and answers the call's callback with the saved path. execute
 * sends the action to takePicture. takePicture registers an activity-result listener and then
 * starts the capture activity with request code 200. The listener handles only that code; it saves
 * the bitmap through saveImage and answers the callback from a newly started thread.
 */
package com.taltano.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.midaria.baseplatform.lib.BasePlugin;
import com.midaria.baseplatform.lib.CallbackContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraCalls extends BasePlugin {

    /**
     * Only "takePicture" is acted on. Any other action does nothing and leaves its callback
     * unanswered, and the method returns null in every case.
     */
    @Override
    public Object execute(String action, JSONObject args, final CallbackContext callbackContext) {
        switch (action) {
            case "takePicture":
                takePicture(callbackContext);
                break;
        }
        return null;
    }

    /**
     * The listener is added before startActivityForResult so that it is in place when the result
     * comes back; the 200 used here must match the request code the listener checks.
     */
    public void takePicture(final CallbackContext callbackContext) {
        addOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // A cancelled capture, or a result for another request code, returns false without
                // touching the callback, so the JavaScript side gets no answer.
                if (resultCode == Activity.RESULT_OK && requestCode == 200) {
                    Log.e("test", "进入回调!");
                    // With no output location set on the intent, ACTION_IMAGE_CAPTURE returns only
                    // a small thumbnail Bitmap in the "data" extra.
                    Bitmap image = (Bitmap) data.getExtras().get("data");
                    // basePath ends with a separator so that saveImage can append the file name
                    // directly to it.
                    String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
                    // saveImage runs on the thread that delivers the result; if it throws, the
                    // RuntimeException escapes before the callback thread is started.
                    final String picPath = saveImage(image, basePath);
                    // The callback is made on a separate thread with a JSONObject of the form
                    // {"picPath": "<basePath><millis>.jpg"}.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("picPath", picPath);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                callbackContext.call(true, object, null);
                            } catch (CallbackContext.JsCallbackException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    Log.e("test", "回调结束!");
                    // Returning true reports this result as handled.
                    return true;
                }
                return false;
            }
        });
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        getActivity().startActivityForResult(openCameraIntent, 200);
    }

    public void showAlertInAndroid(String title) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("测试").setMessage(title).create();
        dialog.show();
    }

    /**
     * Names the file after the current time in milliseconds plus ".jpg" and writes the bitmap as a
     * JPEG at quality 85. It returns basePath + fileName, which is the same path as the File it
     * wrote.
     */
    private String saveImage(Bitmap bmp, String basePath) {
        try {
            File path = new File(basePath);
            // mkdir creates only the last directory level, and its boolean result is ignored.
            if (!path.exists()) {
                path.mkdir();
            }
            String fileName = Calendar.getInstance().getTimeInMillis() + ".jpg";
            File file = new File(basePath, fileName);
            file.createNewFile();
            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            stream.flush();
            stream.close();
            return basePath + fileName;
        } catch (IOException e) {
            // Any IOException from creating or writing the file is rethrown unchecked, with the
            // base path in the message.
            throw new RuntimeException("IOException occurred when saving image: " + basePath, e);
        }
    }

}
