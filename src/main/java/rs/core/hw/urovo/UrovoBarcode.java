/*
 * Drives the device's ScanManager as a BarcodeReader: the constructor reads the engine id to pick
 * a DeviceCode decoder, restores and applies the saved on/off state, then registers a receiver for
 * decode-data broadcasts. Each broadcast is checked, turned into a string and given a type by the
 * decoder before being fired to listeners. Enabling and disabling lock or unlock the trigger, and
 * on releases before KitKat also open or close the scanner, with the flag saved to default shared
 * preferences under the class name plus ".ON".
 */
package rs.core.hw.urovo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.device.ScanManager;
import android.device.scanner.configuration.Symbology;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import rs.core.api.RSCoreLog;
import rs.core.hw.Barcode;
import rs.core.hw.BarcodeReader;

public class UrovoBarcode extends BarcodeReader {

    private SharedPreferences _sp;
    /**
     * Created at field initialization, so it already exists when the constructor calls
     * getEngineModule.
     */
    private ScanManager _scanner = new ScanManager();
    private boolean _isOn;
    /**
     * Set once in the constructor and used for every received scan.
     */
    private DeviceCode DECODER;

    private BroadcastReceiver UROVO_RECEIVER = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When disabled, broadcasts still arrive but are dropped here without firing.
            if (_isOn) {
                RSCoreLog.d("Sending to core");
                byte[] bcData = intent.getByteArrayExtra("barcode");
                int length = intent.getIntExtra("length", 0);
                // Rejects a missing array and a length outside 0 to the array size; for example
                // length 12 with a 10-byte array returns without firing. A missing length extra
                // defaults to 0, which gives an empty string below that is not fired.
                if (bcData == null || length < 0 || length > bcData.length)
                    return;
                // Decodes the bytes with the platform default charset.
                String value = new String(bcData, 0, length);
                if (!value.isEmpty())
                    fire(new Barcode(DECODER.getCode(intent.getByteExtra("barcodeType", (byte) 0)), value));

            }

        }
    };

    @Override
    public boolean isSymbologyEnabled(Barcode.BarcodeTypes type) {
        // Types without a Symbology case, such as gs1Stacked, ean13_2of5 and unknown, reach the
        // default and report false.
        if (type == null || _scanner == null) return false;
        switch (type) {
            case azcode:
                return _scanner.isSymbologyEnabled(Symbology.AZTEC);
            case qr:
                return _scanner.isSymbologyEnabled(Symbology.QRCODE);
            case ean13:
                return _scanner.isSymbologyEnabled(Symbology.EAN13);
            case gs1Expanded:
                return _scanner.isSymbologyEnabled(Symbology.GS1_EXP);
            case gs1Limited:
                return _scanner.isSymbologyEnabled(Symbology.GS1_LIMIT);
            case ean8:
                return _scanner.isSymbologyEnabled(Symbology.EAN8);
            case gs128:
                return _scanner.isSymbologyEnabled(Symbology.GS1_128);
            case code39:
                return _scanner.isSymbologyEnabled(Symbology.CODE39);
            case code93:
                return _scanner.isSymbologyEnabled(Symbology.CODE93);
            case code128:
                return _scanner.isSymbologyEnabled(Symbology.CODE128);
            case pdf417:
                return _scanner.isSymbologyEnabled(Symbology.PDF417);
            case interleaved2of5:
                return _scanner.isSymbologyEnabled(Symbology.INTERLEAVED25);
            case upca:
                return _scanner.isSymbologyEnabled(Symbology.UPCA);
            case upce:
                return _scanner.isSymbologyEnabled(Symbology.UPCE);
            case datamatrix:
                return _scanner.isSymbologyEnabled(Symbology.DATAMATRIX);
            case maxicode:
                return _scanner.isSymbologyEnabled(Symbology.MAXICODE);
            case micropdf417:
                return _scanner.isSymbologyEnabled(Symbology.MICROPDF417);
            case msi:
                return _scanner.isSymbologyEnabled(Symbology.MSI);
            default:
                break;
        }
        return false;
    }

    @Override
    public void setSymbologyEnabled(Barcode.BarcodeTypes type, boolean state) {
        // Types without a case, the same set as in isSymbologyEnabled, are ignored without error.
        if (type == null || _scanner == null) return;
        switch (type) {
            case azcode:
                _scanner.enableSymbology(Symbology.AZTEC, state);
                break;
            case qr:
                _scanner.enableSymbology(Symbology.QRCODE, state);
                break;
            case ean13:
                _scanner.enableSymbology(Symbology.EAN13, state);
                break;
            case gs1Expanded:
                _scanner.enableSymbology(Symbology.GS1_EXP, state);
                break;
            case gs1Limited:
                _scanner.enableSymbology(Symbology.GS1_LIMIT, state);
                break;
            case ean8:
                _scanner.enableSymbology(Symbology.EAN8, state);
                break;
            case gs128:
                _scanner.enableSymbology(Symbology.GS1_128, state);
                break;
            case code39:
                _scanner.enableSymbology(Symbology.CODE39, state);
                break;
            case code93:
                _scanner.enableSymbology(Symbology.CODE93, state);
                break;
            case code128:
                _scanner.enableSymbology(Symbology.CODE128, state);
                break;
            case pdf417:
                _scanner.enableSymbology(Symbology.PDF417, state);
                break;
            case interleaved2of5:
                _scanner.enableSymbology(Symbology.INTERLEAVED25, state);
                break;
            case upca:
                _scanner.enableSymbology(Symbology.UPCA, state);
                break;
            case upce:
                _scanner.enableSymbology(Symbology.UPCE, state);
                break;
            case datamatrix:
                _scanner.enableSymbology(Symbology.DATAMATRIX, state);
                break;
            case maxicode:
                _scanner.enableSymbology(Symbology.MAXICODE, state);
                break;
            case micropdf417:
                _scanner.enableSymbology(Symbology.MICROPDF417, state);
                break;
            case msi:
                _scanner.enableSymbology(Symbology.MSI, state);
                break;
            default:
                break;
        }
    }

    public UrovoBarcode(Context context) {
        super(context);
        // Must run before the receiver is registered so that DECODER is set when the first
        // broadcast arrives.
        getEngineModule();
        _sp = PreferenceManager.getDefaultSharedPreferences(context);
        _isOn = _sp.getBoolean(this.getClass().getName() + ".ON", true);
        // Pushes the restored state to the hardware and writes it back to preferences.
        setEnabled(_isOn);
        RSCoreLog.d("Urovo scaner initialized state is " + _isOn);
        context.registerReceiver(UROVO_RECEIVER, new IntentFilter(
                "android.intent.ACTION_DECODE_DATA"));
    }

    private void getEngineModule() {

        // The value read is used as the key into DeviceCode's table; a value with no entry yields
        // UnknownType, and every scan is then typed unknown.
        DECODER = DeviceCode.getDecoder(_scanner.getOutputParameter(7));
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return _isOn;
    }

    @Override
    public void setEnabled(boolean value) {
        // Before KitKat the scanner is opened or closed along with the trigger, and enabling also
        // switches output mode to 0; from KitKat on only the trigger lock changes and the scanner
        // is left as it was.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (value) {
                _scanner.openScanner();
                _scanner.unlockTrigger();
                _scanner.switchOutputMode(0);
            } else {
                _scanner.stopDecode();
                _scanner.closeScanner();
                _scanner.lockTrigger();
            }
        } else
            if (value) {
                _scanner.unlockTrigger();
            } else {
                _scanner.lockTrigger();
            }
        Log.d("RSCore", "Requerst " + value + " Scaner " + _scanner.getScannerState() + " button " + _scanner.getTriggerLockState());
        _isOn = value;

        // commit writes synchronously, so the flag is stored before this method returns.
        _sp.edit().putBoolean(this.getClass().getName() + ".ON", _isOn).commit();
    }

    @Override
    public void startScan() {
        _scanner.startDecode();
    }

    @Override
    public void stopScan() {
        _scanner.stopDecode();
    }

    @Override
    public void showSettings() {
        // FLAG_ACTIVITY_NEW_TASK lets the inherited context start the activity even when it is not
        // an Activity.
        _context.startActivity(new Intent("android.intent.action.SCANNER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public String id() {
        return "Urovo";
    }
}
