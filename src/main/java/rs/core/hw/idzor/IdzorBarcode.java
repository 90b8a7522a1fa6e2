/*
 * Connects a broadcast-driven scanner to the BarcodeReader contract: startScan sends a start
 * broadcast, and decoded results come back as scan-result broadcasts caught by the receiver
 * registered in the constructor. The receiver looks up the type name from the intent in typeMap,
 * converts the matching key through the DeviceCode decoder registered under 99, and fires a
 * Barcode. The on/off flag lives in default shared preferences under the class name plus ".ON", so
 * it survives restarts.
 */
package rs.core.hw.idzor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;
import rs.core.hw.BarcodeReader;
import rs.core.hw.urovo.DeviceCode;

public class IdzorBarcode extends BarcodeReader {

    private SharedPreferences _sp;
    private Context _ctx;
    private boolean _isOn;
    public static final String SCAN_RESULT_BROADCAST = "com.caltetor.tools.action.scan_result";
    public static final String EXTRA_BARCODE_STRING = "decode_rslt";
    public static final String ACTION_START_DECODE = "com.caltetor.tools.action.scan_start";
    public static final String EXTRA_BARCODE_TYPE = "decode_type";
    /**
     * Shared by all instances; each constructor refills it with the same nine keys, so the map is
     * overwritten rather than grown. Its keys must stay in step with the cases in IdzorType.
     */
    private static HashMap<Integer, String> typeMap = new HashMap<Integer, String>();


    public IdzorBarcode(Context context) {
        super(context);
        _ctx = context;
        fillBarcodeTypes();
        _sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when nothing has been stored yet.
        _isOn = _sp.getBoolean(this.getClass().getName() + ".ON", true);
        setEnabled(_isOn);
        RSCoreLog.d("IDZOR scaner initialized state is " + _isOn);
        context.registerReceiver(this.DecodeWedgeReceiver, new IntentFilter(SCAN_RESULT_BROADCAST));
    }

    private static void fillBarcodeTypes() {
        typeMap.put(0, "Code 128");
        typeMap.put(1, "Data Matrix");
        typeMap.put(2, "EAN-8");
        typeMap.put(3, "EAN-13");
        typeMap.put(4, "QR Code");
        typeMap.put(5, "UPC-A");
        typeMap.put(6, "UPC-E");
        typeMap.put(7, "PDF417");
        typeMap.put(8, "GS1 DataBar Omni/Truncated");
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return _isOn;
    }

    @Override
    public void setEnabled(boolean value) {
        _isOn = value;
        _sp.edit().putBoolean(this.getClass().getName() + ".ON", value).commit();

    }

    @Override
    public void startScan() {
        // Only requests a scan; the result arrives later through DecodeWedgeReceiver.
        _ctx.sendBroadcast(new Intent(ACTION_START_DECODE));
    }

    @Override
    public void stopScan() {


    }

    @Override
    public void showSettings() {

    }

    @Override
    public String id() {
        return "Idzor";
    }

    private BroadcastReceiver DecodeWedgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RSCoreLog.d("BARCODE_ACTION: " + intent.getAction());
            if (intent.getAction().equals(SCAN_RESULT_BROADCAST)) {
                String barcodeValue = intent.getStringExtra(EXTRA_BARCODE_STRING);
                String barcodeType = intent.getStringExtra(EXTRA_BARCODE_TYPE);
                RSCoreLog.d("TYPE: " + barcodeType);
                Barcode.BarcodeTypes type = Barcode.BarcodeTypes.unknown;
                // Reverse lookup from name to key; a name with no entry, or a missing type extra,
                // leaves the type unknown. For example "EAN-13" matches key 3, which IdzorType
                // maps to ean13.
                for (Map.Entry<Integer, String> code : typeMap.entrySet()) {
                    if (code.getValue().equals(barcodeType))
                        type = DeviceCode.getDecoder(99).getCode(code.getKey());
                }
                fire(new Barcode(type, barcodeValue));


            }


        }
    };

    @Override
    public boolean isSymbologyEnabled(Barcode.BarcodeTypes type) {
        return false;
    }

    @Override
    public void setSymbologyEnabled(Barcode.BarcodeTypes type, boolean state) {

    }

}
