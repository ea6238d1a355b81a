/*
 * Lets the web layer drive native Android features through a Capacitor plugin. These include
 * scanning a code in another activity, picking a file and reading it as text or as a spreadsheet,
 * saving a base64 photo to DCIM, sending broadcasts to other screens, and Bluetooth SPP links to a
 * device and to a printer through the BTSPPManager singleton. Most methods call saveCall, so that
 * handleOnActivityResult and handleRequestPermissionsResult can later resolve that call through
 * getSavedCall. Only one call is saved at a time, so each new saveCall replaces the one before it.
 * Discovered devices, received bytes and results from other screens reach JavaScript as events
 * through notifyListeners, not as call results.
 */
package com.weldania.plugins.cm;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.weldania.plugins.cm.bluetooth.BTSPPManager;
import com.weldania.plugins.cm.colormetercapacitorplugin.R;
import com.weldania.plugins.cm.data.ColorMatchData;
import com.weldania.plugins.cm.data.TranslateBean;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.gson.Gson;
import com.jeremy.fastsharedpreferences.FastSharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Registers the plugin with the Capacitor bridge as "WeldaNia". The requestCodes list names the
 * codes Capacitor links to this plugin when it routes results back. The switch in
 * handleOnActivityResult acts on codes 1 to 3, 5 to 8 and 11.
 */
@NativePlugin(
        name = "WeldaNia",
        permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,

        },
        requestCodes = {
                com.weldania.plugins.cm.WeldaNia.RC_CAMERA,
                com.weldania.plugins.cm.WeldaNia.RC_WRITE_EXTERNAL_STORAGE,
                com.weldania.plugins.cm.WeldaNia.RC_TAKE_PICTURE,
                5,
                6,
                7,
                8,
                9,
                11,
                12
        }
)
public class WeldaNia extends Plugin implements EasyPermissions.PermissionCallbacks {

    // RC_CAMERA serves as both the camera permission request code and the scanner activity code.
    // RC_WRITE_EXTERNAL_STORAGE serves as both the storage permission code and the file picker
    // code. As a result, the same number means different things in handleRequestPermissionsResult
    // and in handleOnActivityResult.
    public static final int RC_CAMERA = 1;
    public static final int RC_WRITE_EXTERNAL_STORAGE = 2;
    // RC_TAKE_PICTURE is used only as a case in the activity result switch, where it reads the
    // "RESULT_RECEIVE_FILE" extra.
    public static final int RC_TAKE_PICTURE = 3;

    // BTSPPManager supplies the filter, and initBluetooth pairs it with bluetoothReceiver, so only
    // actions listed in the filter reach onReceive.
    private final IntentFilter bluetoothFilter = BTSPPManager.INSTANCE.getBluetoothFilter();
    // Acts only on ACTION_FOUND. Each device found during discovery goes to
    // filterDiscoveryDevices, which decides whether JavaScript hears about it. Any other action in
    // the filter is ignored here.
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //Finding devices
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("deep", String.format("foundDevices: deviceName: %s, deviceHardwareAddress: %s, deviceType: %d", device.getName(), device.getAddress(), device.getType()));
                filterDiscoveryDevices(device);
            }
        }
    };

    @PluginMethod
    public void backHome(PluginCall call) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        getActivity().startActivity(intent);
    }

    @PluginMethod
    public void scanQRCode(PluginCall call) {
        saveCall(call);
        checkCameraPermissions(call);
    }

    @PluginMethod
    public void CMFilePicker(PluginCall call) {
        saveCall(call);
        intentFilePicker(call);
    }

    @PluginMethod
    public void savePhoto(PluginCall call) {
        saveCall(call);
        checkFilePermissions(call);
    }

    @PluginMethod()
    public void showIdeaView(PluginCall call) {
        saveCall(call);
        try {
            Gson gson = new Gson();
            Intent intent = new Intent("ACTION_SHOW_IDEA_VIEW");
            JSONObject translate = call.getObject("translate");
            JSArray colors = call.getArray("colors");
            Integer schema = call.getInt("schema");
            String imageData = call.getString("imageData");
            String maskData = call.getString("maskData");
            JSArray points = call.getArray("points");
            Boolean resume = call.getBoolean("resume");
            String setColor = call.getString("setColor");

            if (translate != null) {
                // The translate object is turned into JSON text and parsed into a TranslateBean,
                // so it can travel as one extra.
                TranslateBean translateBean = gson.fromJson(translate.toString(), TranslateBean.class);
                Log.d("deep", "showIdeaView: Parse TranslateBean" + translateBean.getResetConfirm());
                intent.putExtra("translate", translateBean);
            }

            // A missing schema means no "schema" extra at all, not a default value, so the
            // receiver must handle its absence.
            if (schema != null) {
                Log.d("deep", "showIdeaView: Parse schema" + schema.toString());
                intent.putExtra("schema", schema);
            }

            if (colors != null) {
                Log.d("deep", "showIdeaView: Parse Colors:" + colors);
                // The JSArray items are copied into a String[] because an intent carries plain
                // arrays. A JSONException while reading an item jumps to the catch at the end, and
                // no broadcast is sent.
                String[] colorsStr = new String[colors.length()];
                for (int i = 0; i < colors.length(); i++) {
                    colorsStr[i] = colors.getString(i);
                }
                intent.putExtra("colors", colorsStr);
            }

            // An empty or missing imageData leaves any earlier value stored under "imageData" as
            // it was, and no "imageData" key extra is sent. The receiver can tell there is fresh
            // data only from the presence of the extra.
            if (imageData != null && !imageData.isEmpty()) {
                Log.d("deep", "showIdeaView: Parse ImageData");
                FastSharedPreferences.get("WeldaNia").edit().putString("imageData", imageData).apply();
                // The broadcast carries only the key name; the image payload itself is stored in
                // the "WeldaNia" FastSharedPreferences store under "imageData", so the receiver
                // must read it from there. The same applies to "maskData" below.
                intent.putExtra("imageData", "imageData");
            }

            if (maskData != null && !maskData.isEmpty()) {
                Log.d("deep", "showIdeaView: Parse MaskData");
                FastSharedPreferences.get("WeldaNia").edit().putString("maskData", maskData).apply();
                intent.putExtra("maskData", "maskData");
            }

            if (points != null) {
                Log.d("deep", "showIdeaView: Parse Point");
                // Points are copied into a String[] in the same way as colors, one string per
                // item, in the same order.
                String[] pointsStr = new String[points.length()];
                for (int i = 0; i < points.length(); i++) {
                    pointsStr[i] = points.getString(i);
                }
                intent.putExtra("points", pointsStr);
            }

            if (resume != null) {
                Log.d("deep", "showIdeaView: Parse Resume:" + resume);
                intent.putExtra("resume", resume);
            }

            if (setColor != null) {
                Log.d("deep", "showIdeaView: Parse setColor:" + setColor);
                intent.putExtra("setColor", setColor);
            }

            // The broadcast goes out even if no option was present, carrying only its action.
            getActivity().sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @PluginMethod
    public void connectState(PluginCall call) {
        saveCall(call);
        Boolean isConnected = call.getBoolean("isConnected");
        if (isConnected != null) {
            Intent intent = new Intent("ACTION_IS_CONNECTED");
            intent.putExtra("connectState", isConnected);
            getActivity().sendBroadcast(intent);
        }
    }

    @PluginMethod
    public void ideaRGB(PluginCall call) {
        Log.d("deep", "ideaRGB: ");
        saveCall(call);
        String colorStr = call.getString("color");
        String messageStr = call.getString("message");
        Intent intent = new Intent("ACTION_IDEA_RGB");

        if (colorStr != null && !colorStr.isEmpty()) {
            Log.d("deep", "ideaRGB: " + colorStr);
            intent.putExtra("color", colorStr);
        }

        if (messageStr != null && !messageStr.isEmpty()) {
            Log.d("deep", "ideaRGB: " + messageStr);
            intent.putExtra("message", messageStr);
        }

        getActivity().sendBroadcast(intent);
    }

    @PluginMethod
    public void locationSetting(PluginCall call) {
        saveCall(call);
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(call, intent, 12);
    }

    @PluginMethod
    public void startDiscovery(PluginCall call) {
        saveCall(call);
        Log.d("deep", "startDiscovery: ");
        BTSPPManager.INSTANCE.startDiscovery();
    }

    @PluginMethod
    public void initBluetooth(PluginCall call) {
        saveCall(call);
        Log.d("deep", "initBluetooth: ");
        getActivity().registerReceiver(bluetoothReceiver, bluetoothFilter);
    }

    @PluginMethod
    public void releaseBluetooth(PluginCall call) {
        saveCall(call);
        try {
            getActivity().unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @PluginMethod
    public void cancelDiscovery(PluginCall call) {
        BTSPPManager.INSTANCE.cancelDiscovery();
        call.success();
        saveCall(call);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        Log.d("deep", "connect: ");
        String address = call.getString("address");
        if (TextUtils.isEmpty(address)) {
            call.error("address error");
            saveCall(call);
            return;
        }

        BTSPPManager.INSTANCE.connect(address, new BTSPPManager.OnConnectCallBack() {
            @Override
            public void onConnectSuccess(BluetoothDevice device) {
                JSObject jsObject = new JSObject();
                jsObject.put("name", device.getName());
                jsObject.put("address", device.getAddress());
                // isBond is true only for BOND_BONDED and false for BOND_NONE. While bonding is
                // still in progress (BOND_BONDING) the key is left out.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        jsObject.put("isBond", false);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        jsObject.put("isBond", true);
                        break;
                    default:
                        break;
                }
                call.success(jsObject);
                saveCall(call);
            }

            @Override
            public void onConnectError(String msg) {
                call.error(msg);
                saveCall(call);
            }

            @Override
            public void onReceiveBytes(byte[] bytes) {
                Log.d("deep", "onReceiveBytes: " + Arrays.toString(bytes));
                JSObject jsObject = new JSObject();
                JSArray jsArray = new JSArray();
                // Each byte is widened to a signed int, so 0xFF reaches JavaScript as -1 and 0x7F
                // as 127.
                for (byte aByte : bytes) {
                    jsArray.put(aByte);
                }

                jsObject.put("receiveData", jsArray);
                sendEvent("dataReceive", jsObject);
            }

        });
        saveCall(call);
    }

    @PluginMethod
    public void isConnect(PluginCall call) {
        boolean isConnect = BTSPPManager.INSTANCE.isConnect();
        JSObject jsObject = new JSObject();
        jsObject.put("isConnect", isConnect);
        call.success(jsObject);
        saveCall(call);
    }

    @PluginMethod
    public void cancelConnect(PluginCall call) {
        try {
            BTSPPManager.INSTANCE.cancelConnect();
            call.success();
        } catch (IOException e) {
            e.printStackTrace();
            call.error(e.getMessage());
        }
        saveCall(call);
    }

    @PluginMethod
    public void sendData(PluginCall call) {
        try {
            List<Integer> data = call.getArray("data").toList();
            Log.d("deep", "sendData: " + call.getArray("data").toList().size());
            if (data != null && data.size() > 0) {
                byte[] sByte = new byte[data.size()];
                for (int i = 0; i < data.size(); i++) {
                    sByte[i] = data.get(i).byteValue();
                }
                Log.d("deep", "sendData: " + Arrays.toString(sByte));
                BTSPPManager.INSTANCE.send(sByte);
                call.success();
            } else {
                call.error("data is null");
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            call.error(e.getMessage());
        }

        saveCall(call);
    }

    @PluginMethod
    public void connectPrinter(PluginCall call) {
        Log.d("deep", "connect: ");
        String address = call.getString("address");
        if (TextUtils.isEmpty(address)) {
            call.error("address error");
            saveCall(call);
            return;
        }

        BTSPPManager.INSTANCE.connectPrinter(address, new BTSPPManager.OnConnectCallBack() {
            @Override
            public void onConnectSuccess(BluetoothDevice device) {
                JSObject jsObject = new JSObject();
                jsObject.put("name", device.getName());
                jsObject.put("address", device.getAddress());
                // The bond flag follows the same rule as in connect: present for BOND_NONE and
                // BOND_BONDED only.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        jsObject.put("isBond", false);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        jsObject.put("isBond", true);
                        break;
                    default:
                        break;
                }
                call.success(jsObject);
                saveCall(call);
            }

            @Override
            public void onConnectError(String msg) {
                call.error(msg);
                saveCall(call);
            }

            @Override
            public void onReceiveBytes(byte[] bytes) {
                Log.d("deep", "onReceiveBytes: " + Arrays.toString(bytes));
                JSObject jsObject = new JSObject();
                JSArray jsArray = new JSArray();
                for (byte aByte : bytes) {
                    jsArray.put(aByte);
                }

                jsObject.put("receiveData", jsArray);
                sendEvent("dataReceive", jsObject);
            }

        });
        saveCall(call);
    }

    @PluginMethod
    public void isPrinterConnect(PluginCall call) {
        // The result uses the same "isConnect" key as isConnect, so JavaScript reads both answers
        // the same way.
        boolean isPrinterConnect = BTSPPManager.INSTANCE.isPrinterConnect();
        Log.d("deep", "isPrinterConnect: " + isPrinterConnect);
        JSObject jsObject = new JSObject();
        jsObject.put("isConnect", isPrinterConnect);
        call.success(jsObject);
        saveCall(call);
    }

    @PluginMethod
    public void cancelPrinterConnect(PluginCall call) {
        try {
            BTSPPManager.INSTANCE.cancelPrinterConnect();
            call.success();
        } catch (IOException e) {
            e.printStackTrace();
            call.error(e.getMessage());
        }
        saveCall(call);
    }

    @PluginMethod
    public void sendPrinterData(PluginCall call) {
        try {
            List<Integer> data = call.getArray("data").toList();
            Log.d("deep", "sendData: " + call.getArray("data").toList().size());
            if (data != null && data.size() > 0) {
                byte[] sByte = new byte[data.size()];
                int[] unsignedInts = new int[data.size()];
                for (int i = 0; i < data.size(); i++) {
                    sByte[i] = data.get(i).byteValue();
                    if (sByte[i] < 0) {
                        unsignedInts[i] = sByte[i] + 256;
                    } else {
                        unsignedInts[i] = sByte[i];
                    }
                }
                Log.d("deep", "sendData: " + Arrays.toString(unsignedInts));
                BTSPPManager.INSTANCE.sendPrinter(sByte);
                call.success();
            } else {
                call.error("data is null");
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            call.error(e.getMessage());
        }

        saveCall(call);
    }

    @PluginMethod
    public void onAgreement(PluginCall call) {
        Boolean isAgree = call.getBoolean("isAgree");
        if (isAgree) {
            com.obtenia.easyandroid.easy.EasyPermissions.create(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE).request(getActivity());
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);

        PluginCall call = getSavedCall();
        Log.d("deep", "onActivityResult: requestCode===>" + requestCode);
        Log.d("deep", "onActivityResult: resultCode===>" + resultCode);
        if (data != null && data.getData() != null) {
            Log.d("deep", "onActivityResult: data===>" + data.getData().toString());
        }


        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case WeldaNia.RC_CAMERA: {
                    // The scanner activity returns its decoded text under "SCAN_RESULT".
                    String result = data.getStringExtra("SCAN_RESULT");
                    Log.i("deep", result);
                    JSObject jsObject = new JSObject();
                    jsObject.put("value", result);
                    call.success(jsObject);
                    break;
                }

                case WeldaNia.RC_WRITE_EXTERNAL_STORAGE: {

                    try {
                        String content = null;
                        // "ext" is a name supplied by JavaScript, and only the part after its last
                        // dot counts. For example, "shop.qtx" is read as text, "shop.sheet" is
                        // parsed as a spreadsheet, and "shop.csv" fails with "select file type
                        // error".
                        String ext = call.getString("ext", "");
                        if (ext.isEmpty()) {
                            call.error("ext is empty");
                        } else {
                            if (judgeFileName(ext)) {
                                content = readTextFromUri(data.getData());
                                JSObject jsObject = new JSObject();
                                jsObject.put("url", data.getDataString());
                                jsObject.put("content", content);
                                call.success(jsObject);
                            } else {
                                if (judgeXLSXFileName(ext)) {
                                    content = parseXLSXFile(data.getData());
                                    if (content == null) {
                                        call.error("parse err");
                                    } else {
                                        JSObject jsObject = new JSObject();
                                        jsObject.put("url", data.getDataString());
                                        jsObject.put("content", content);
                                        call.success(jsObject);
                                    }
                                } else {
                                    call.error("select file type error");
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        call.error(e.getMessage());
                    }
                    break;
                }

                case WeldaNia.RC_TAKE_PICTURE: {
                    // This activity returns its content as a string extra, sent together with the
                    // data URI. An empty string fails the call.
                    String result = data.getStringExtra("RESULT_RECEIVE_FILE");
                    if (!TextUtils.isEmpty(result)) {
                        JSObject jsObject = new JSObject();
                        jsObject.put("url", data.getDataString());
                        jsObject.put("content", result);
                        call.success(jsObject);
                    } else {
                        call.error("Content is empty");
                    }

                    break;
                }
                // Codes 5, 6 and 8 carry no data. Their events only signal that the screen
                // returned with RESULT_OK.
                case 5: {
                    Log.d("deep", "handleOnActivityResult: REQUEST_CODE_IS_CONNECTED");
                    JSObject jsObject = new JSObject();
                    sendEvent("isConnected", jsObject);
                    break;
                }
                case 6: {
                    Log.d("deep", "handleOnActivityResult: REQUEST_CODE_RGB_MEASURE");
                    JSObject jsObject = new JSObject();
                    sendEvent("RGBWithMeasure", jsObject);
                    break;
                }
                case 7: {
                    Log.d("deep", "handleOnActivityResult: REQUEST_CODE_RGB_MATCH");
                    // The color array is passed on unchanged as an "RGBWithMatch" event. No event
                    // is sent if the extra is missing.
                    int[] colorValues = data.getIntArrayExtra("color");
                    if (colorValues != null) {
                        JSArray jsArray = toJSArray(colorValues);
                        JSObject jsObject = new JSObject();
                        jsObject.put("color", jsArray);
                        sendEvent("RGBWithMatch", jsObject);
                    } else {
                        Log.d("deep", "handleOnActivityResult: REQUEST_CODE_RGB_MATCH colorValues is null");
                    }
                    break;
                }
                case 8: {
                    Log.d("deep", "handleOnActivityResult: REQUEST_CODE_RGB_LIBRARY");
                    JSObject jsObject = new JSObject();
                    sendEvent("RGBWithLibrary", jsObject);
                    break;
                }
                case 11: {
                    Log.d("deep", "handleOnActivityResult: REQUEST_CODE_SAVE_TO_MY_IDEA");

                    // This reads the ColorMatchData that the other screen stores under
                    // "color_match_data" in the "WeldaNia" store.
                    ColorMatchData colorMatchData = (ColorMatchData) FastSharedPreferences.get("WeldaNia").getSerializable("color_match_data", null);
                    JSObject jsObject = new JSObject();
                    if (colorMatchData != null) {
                        String imageData = colorMatchData.getImageData();
                        String maskData = colorMatchData.getMaskData();
                        // Each output layer is one flat array of its position values followed by
                        // its color values. For example, position {10,20} and color {255,0,0} give
                        // [10,20,255,0,0]. layersPosition is read at the same index as
                        // layersColor, so it needs at least as many entries.
                        List<int[]> layersColor = colorMatchData.getLayersColor();
                        List<int[]> layersPosition = colorMatchData.getLayersPosition();

                        if (imageData != null && maskData != null && layersColor != null) {
                            jsObject.put("imageData", imageData);
                            jsObject.put("maskData", maskData);
                            JSArray jsArrayL = new JSArray();
                            for (int i = 0; i < layersColor.size(); i++) {
                                JSArray jsArray = new JSArray();
                                int[] posValues = layersPosition.get(i);
                                for (int posValue : posValues) {
                                    jsArray.put(posValue);
                                }

                                int[] colorValues = layersColor.get(i);
                                for (int colorValue : colorValues) {
                                    jsArray.put(colorValue);
                                }

                                jsArrayL.put(jsArray);
                            }
                            Log.d("deep", "handleOnActivityResult: " + jsArrayL);

                            jsObject.put("layers", jsArrayL);
                        }

                    }
                    // "saveToMyIdea" is sent even when nothing was stored or a field was missing.
                    // In that case its payload is an empty object.
                    sendEvent("saveToMyIdea", jsObject);
                    break;
                }
            }
        }
    }

    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        PluginCall savedCall = getSavedCall();
        Log.d("deep", "requestCode: " + requestCode);
        Log.d("deep", "permissions: " + Arrays.toString(permissions));
        Log.d("deep", "grantResults: " + Arrays.toString(grantResults));


        // Without a saved call there is nothing to resolve or continue, so the result is dropped.
        if (savedCall == null) {
            return;
        }

        // Android delivers an empty grantResults when a request is interrupted. This loop then
        // finds no denial, and the granted branch runs.
        for (int i : grantResults) {
            if (i == PackageManager.PERMISSION_DENIED) {
                savedCall.error("User denied permission");
                return;
            }
        }

        if (requestCode == WeldaNia.RC_CAMERA) {
            Log.d("deep", "handleRequestPermissionsResult: ");
            Intent intent = new Intent("com.weldania.scan");
            startActivityForResult(savedCall, intent, WeldaNia.RC_CAMERA);
        } else if (requestCode == WeldaNia.RC_WRITE_EXTERNAL_STORAGE) {
            if (savedCall != null) {
                boolean isSuccess = false;
                String base64Str = savedCall.getString("dataUrl");
                // The file goes to DCIM under a name built from Util.timestamp2Date. From Android
                // 10, savePhotoToPhone ignores this file and writes through MediaStore instead.
                String name = "/" + Util.timestamp2Date() + ".jpg";
                File file = new File(Environment.getExternalStorageDirectory() + "/DCIM" + name);
                try {
                    isSuccess = savePhotoToPhone(base64Str, file);
                } catch (IOException e) {
                    savedCall.error(e.getMessage());
                    e.printStackTrace();
                    return;
                }
                if (isSuccess) {
                    savedCall.success();
                } else {
                    savedCall.error("save fail");
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @AfterPermissionGranted(WeldaNia.RC_CAMERA)
    private void checkCameraPermissions(PluginCall call) {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            Log.d("deep", "checkCameraPermissions: 有权限");
            Intent intent = new Intent("com.weldania.scan");
            startActivityForResult(call, intent, RC_CAMERA);
        } else {
            Log.d("deep", "checkCameraPermissions: 没权限");
            EasyPermissions.requestPermissions(getActivity(), getContext().getString(R.string.camera_error), RC_CAMERA, perms);
        }
    }

    @AfterPermissionGranted(WeldaNia.RC_WRITE_EXTERNAL_STORAGE)
    private void checkFilePermissions(PluginCall call) {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            boolean isSuccess = false;
            Log.d("deep", "checkFilePermissions: 有权限");
            String name = "/" + Util.timestamp2Date() + ".jpg";
            if (call != null) {
                String base64Str = call.getString("dataUrl");
                File file = new File(Environment.getExternalStorageDirectory() + "/DCIM" + name);
                try {
                    isSuccess = savePhotoToPhone(base64Str, file);
                } catch (IOException e) {
                    call.error(e.getMessage());
                    e.printStackTrace();
                    return;
                }
            }
            if (isSuccess) {
                call.success();
            } else {
                call.error("save fail");
            }

        } else {
            Log.d("deep", "checkFilePermissions: 没权限");
            EasyPermissions.requestPermissions(getActivity(), getContext().getString(R.string.file_permission_error), WeldaNia.RC_WRITE_EXTERNAL_STORAGE, perms);
        }
    }

    private void intentFilePicker(PluginCall call) {
        // Accepts any MIME type but only openable content. The file type is therefore checked
        // afterwards, from the call's "ext" option, in handleOnActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(call, intent, RC_WRITE_EXTERNAL_STORAGE);
    }

    private String readTextFromUri(Uri uri) throws IOException {
        // Decodes the file as UTF-8 line by line and appends "\n" after every line. Windows line
        // endings become "\n", and a non-empty file always ends with one, so "a\r\nb" gives
        // "a\nb\n".
        StringBuilder stringBuilder = new StringBuilder();
        try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(Objects.requireNonNull(inputStream), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
        }
        return stringBuilder.toString();
    }

    private String parseXLSXFile(Uri uri) throws IOException {
        // Reads only the first sheet and returns a JSON array with one array of cell strings per
        // data row. The opened stream and the workbook are both closed by try-with-resources.
        try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
             XSSFWorkbook workbook = new XSSFWorkbook(inputStream)) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            int rowNum = sheet.getLastRowNum() + 1;
            // Row 0 is treated as a header and skipped. A sheet with nothing past row 0 yields
            // null, which the caller reports as "parse err". For example, rows 0 to 3 give 3
            // output arrays.
            if (rowNum <= 1) {
                return null;
            }
            XSSFFormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();

            String[][] rows = new String[rowNum - 1][];
            // Rows are indexed by position up to the last one, so an empty row in between gives
            // an array of "".
            for (int i = 1; i < rowNum; i++) {
                XSSFRow row = sheet.getRow(i);
                // Every row reads a fixed 56 columns, whatever the sheet's real width. Cells past
                // a row's data come back as "".
                int cellNum = 56;
                String[] columns = new String[cellNum];
                for (int j = 0; j < cellNum; j++) {
                    columns[j] = getCellAsString(row, j, evaluator);
                }
                rows[i - 1] = columns;
            }
            Gson gson = new Gson();
            // Gson serialises the String[][] directly, for example as
            // [["Red","255.0",""...],["Blue","0.0",""...]].
            return gson.toJson(rows);

        }
    }


    // Formula cells are evaluated first, so the formula's result is returned rather than its text.
    // A missing cell or row evaluates to null in POI and so gives "".
    private String getCellAsString(Row row, int c, FormulaEvaluator formulaEvaluator) {
        String value = "";
        // A null row gives a null cell. The evaluator then returns null, so rows with no content
        // still fill their array.
        Cell cell = row == null ? null : row.getCell(c);
        CellValue cellValue = formulaEvaluator.evaluate(cell);

        if (cellValue == null) {
            return value;
        }
        //判断数据的类型
        switch (cellValue.getCellType()) {
            case Cell.CELL_TYPE_NUMERIC: //数字
                // Numbers become Java double text, so a cell holding 3 gives "3.0". Booleans,
                // errors and blanks fall through to the default and stay "".
                value = String.valueOf(cellValue.getNumberValue());
                break;
            case Cell.CELL_TYPE_STRING: //字符串
                value = cellValue.getStringValue();
                break;
            default:
                break;
        }
        return value;
    }

    private boolean savePhotoToPhone(String base64Str, File file) throws IOException {
        // Decodes the base64 text through Util. A null bitmap returns false, which callers report
        // as "save fail". Below Android 10 it writes the JPEG at quality 100 straight to the given
        // file. From Android 10 it ignores that file and inserts the image into MediaStore under
        // DCIM/ at quality 90, with a new timestamp name.
        boolean isSuccess = false;
        OutputStream outputStream = null;
        Bitmap bitmap = Util.stringBase64ToBitmap(base64Str);

        if (bitmap == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            outputStream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            return true;
        }
        // The display name is built again here from the current time, separately from the caller's
        // file name.
        String name = "/" + Util.timestamp2Date() + ".jpg";
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");

        Uri insertUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        // If MediaStore returns no URI, or no stream can be opened, nothing is written and the
        // method returns false.
        if (insertUri != null) {
            outputStream = getContext().getContentResolver().openOutputStream(insertUri);
        }

        if (outputStream != null) {
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            isSuccess = true;
        }

        return isSuccess;
    }

    private boolean judgeFileName(String ext) {
        // Compares only the text after the last dot, ignoring case. "Shop.Colors" matches through
        // "Colors", a bare "qtx" matches as a whole, and "a." splits to ["a"] and does not match.
        boolean isFile = false;
        String[] parts = ext.split("\\.");
        Log.d("deep", "judgeFileName: " + Arrays.toString(parts));
        if (parts != null && parts.length > 0) {
            String fileExt = parts[parts.length - 1];
            if (fileExt.equalsIgnoreCase("qtx") || fileExt.equalsIgnoreCase("colors") || fileExt.equalsIgnoreCase("colorlibrary")) {
                isFile = true;
            }
        }
        return isFile;
    }

    private boolean judgeXLSXFileName(String ext) {
        // Accepts only the extension "sheet", ignoring case, by the same last-dot rule as
        // judgeFileName.
        boolean isFile = false;
        String[] parts = ext.split("\\.");
        Log.d("deep", "judgeFileName: " + Arrays.toString(parts));
        if (parts != null && parts.length > 0) {
            String fileExt = parts[parts.length - 1];
            if (fileExt.equalsIgnoreCase("sheet")) {
                isFile = true;
            }
        }
        return isFile;
    }

    private void sendEvent(String eventName, JSObject jsObject) {
        // Sends the payload to JavaScript listeners registered for eventName.
        notifyListeners(eventName, jsObject);
    }

    private JSArray toJSArray(int[] colorValues) {
        // Copies the values in order. An empty input gives an empty JSArray.
        JSArray jsArray = new JSArray();
        for (int colorValue : colorValues) {
            jsArray.put(colorValue);
        }
        return jsArray;
    }

    private void filterDiscoveryDevices(BluetoothDevice device) {
        // Drops null devices, devices with no name, and devices whose type is exactly
        // DEVICE_TYPE_LE. Classic, dual-mode and unknown types pass. Each device that passes is
        // sent as a "devicesFound" event, with the same bond rule as connect.
        if (device == null) {
            return;
        }
        if (TextUtils.isEmpty(device.getName())) {
            return;
        }
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            return;
        }
        JSObject jsObject = new JSObject();
        jsObject.put("name", device.getName());
        jsObject.put("address", device.getAddress());
        switch (device.getBondState()) {
            case BluetoothDevice.BOND_NONE:
                jsObject.put("isBond", false);
                break;
            case BluetoothDevice.BOND_BONDED:
                jsObject.put("isBond", true);
                break;
            default:
                break;
        }
        sendEvent("devicesFound", jsObject);
    }
}
