/*
 * Wraps the device's NFC adapter. It reads tags passed to onNewTag into NfcTag objects and fires
 * them to listeners. It holds a pending write request and shows progress in a system-alert dialog.
 * The enabled flag is saved in preferences and becomes true only while the adapter exists and is
 * switched on. write stores the text and a listener; getWriteMap returns that text, and writeDone
 * clears the request and notifies the listener. setMifareKey parses the per-sector keys that
 * NfcTag uses to authenticate Mifare Classic sectors. NfcDialog posts all dialog work to the main
 * looper.
 */
package rs.core.hw;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.core.R;
import rs.core.api.RSCoreLog;
import rs.core.api.RSEventHandler;

@SuppressLint("InflateParams")
public class Nfc extends HWDevice {
    private static final String SEPARATOR = ";";
    private Context             _ctx;
    private Handler             _handler;
    private SharedPreferences   _SP;
    private NfcAdapter          _adapter;
    private boolean             _enabled;
    private NfcDialog           _nfcDialog = new NfcDialog();
    private String              _nfcMap;
    private WriteNotifyListener _listener;

    private static final String STATE_KEY  = "Nfc.State";

    /**
     * Holds one key per sector, indexed by sector number. A null entry or a null array makes
     * NfcTag use the default key for those sectors.
     */
    private byte[][]            MIFARE_KEY = null;

    public Nfc(Context ctx) {
        _ctx = ctx;
        _SP = PreferenceManager.getDefaultSharedPreferences(ctx);
        _handler = new Handler(ctx.getMainLooper());

        _adapter = NfcAdapter.getDefaultAdapter(_ctx);
        // Starts disabled when there is no adapter, when NFC is off in system settings, or when
        // the saved state is false.
        this._enabled = _adapter != null && _adapter.isEnabled() && _SP.getBoolean(STATE_KEY, true);
    }

    @Override
    public boolean isAvailable() {
        return _adapter != null;
    }

    @Override
    public boolean isEnabled() {
        return _enabled;
    }

    @Override
    public void setEnabled(boolean value) {
        // Enabling is ignored while the adapter is missing or off. The resulting state, not the
        // requested one, is what gets saved.
        if (value) {
            if (_adapter != null && _adapter.isEnabled()) {
                _enabled = true;
            }
        } else {
            _enabled = value;
        }
        _SP.edit().putBoolean(STATE_KEY, _enabled).commit();
    }

    public void onNewTag(Tag tag) {
        if (tag != null && _enabled) {
            RSCoreLog.d("TAG found ");
            for (String t : tag.getTechList()) {
                RSCoreLog.d("Tech supprted " + t);
            }
            // The reading dialog has no cancel button. The read runs on the caller's thread while
            // the dialog is posted. The dialog is dismissed in finally, and only a successful read
            // is fired.
            _nfcDialog.init(R.string.reading_nfc, false);
            NfcTag data = null;
            try {
                RSCoreLog.d("Reading NFC " + MIFARE_KEY);
                data = new NfcTag(tag, MIFARE_KEY);
                RSCoreLog.d("NFC read succesfully " + data.toString());
            } catch (Exception ex) {
                RSCoreLog.e("Error while reading NFC", ex);
            } finally {
                _nfcDialog.dismiss();
            }
            if (data != null) {
                fire(data);
            }
        }

    }

    @Override
    public void read(RSEventHandler handler, long maxTime) {
        if (handler == null) {
            return;
        }
        readOnce(handler, maxTime, null);
    }

    public void write(String result, WriteNotifyListener listener) {
        // A new request replaces any earlier map and listener, and the earlier listener is not
        // notified. This dialog has a cancel button.
        _nfcDialog.init(R.string.write_nfc, true);
        _nfcMap = result;
        _listener = listener;
    }

    public void write(String result) {
        write(result, null);
    }

    @SuppressLint("InlinedApi")
    public void showSettings() {
        try {
            _ctx.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ex) {

        }
    }

    public String getWriteMap() {
        return _nfcMap;
    }

    /**
     * On success the dialog closes. On error it stays open with the error text and its button
     * relabelled OK. In both cases the request and listener are cleared, so a second call reaches
     * no listener.
     */
    public void writeDone(String requestId, String errorText) {
        _nfcMap = null;
        if (errorText == null) {
            _nfcDialog.dismiss();
        } else {
            _nfcDialog.setMessage(_ctx.getString(R.string.nfc_write_error, errorText));
        }
        if (_listener != null) {
            if (errorText == null) {
                _listener.onWriteSuccess(requestId);
            } else {
                _listener.onWriteFail(requestId);
            }
        }
        _listener = null;
    }

    public void setMifareKeyBytes(byte[][] key) {
        MIFARE_KEY = key;
    }

    public boolean setMifareKey(String key) {
        // Entries are separated by ';', and the bytes inside an entry are hex values separated by
        // ','. "A0,B1;FF" gives {0xA0,0xB1} and {0xFF}, and "A0;;FF" puts a null key at index 1.
        // Any bad number clears all keys and returns false. A null or blank string clears the keys
        // and returns true.
        if (key != null && !key.isEmpty() && !key.trim().isEmpty()) {
            List<byte[]> keys = new ArrayList<byte[]>();
            String[] entries = key.trim().split(SEPARATOR);

            for (String skey : entries) {
                byte[] bKey = null;
                if (skey.length() > 0) {
                    String v[] = skey.split(",");
                    bKey = new byte[v.length];
                    for (int i = 0; i < v.length; i++) {
                        try {
                            // Only the low byte is kept, so "1FF" becomes 0xFF.
                            bKey[i] = (byte) (Integer.parseInt(v[i], 16) & 0xFF);
                        } catch (NumberFormatException nfe) {
                            RSCoreLog.e("Incorrect number ", nfe);
                            setMifareKeyBytes(null);
                            return false;
                        }
                    }
                }
                keys.add(bKey);

            }
            setMifareKeyBytes(keys.toArray(new byte[keys.size()][]));
        } else {
            setMifareKeyBytes(null);
        }
        return true;
    }

    /**
     * Keeps at most one dialog. init reuses an existing dialog, so its message and buttons stay as
     * they were when it was built.
     */
    private class NfcDialog implements DialogInterface.OnClickListener {
        private TextView    _message;
        private AlertDialog _dialog;

        public void init(final int message, final boolean cancel) {
            _handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_dialog == null) {
                        AlertDialog.Builder b = new AlertDialog.Builder(_ctx);
                        View v = LayoutInflater.from(_ctx).inflate(R.layout.nfc_reading, null, false);
                        _message = (TextView) v.findViewById(R.id.lbl_nfc_message);
                        _message.setText(message);
                        b.setView(v);
                        if (cancel) {
                            b.setPositiveButton(android.R.string.cancel, NfcDialog.this);
                        }
                        _dialog = b.create();
                        // Shown as a system alert window, so it can appear from a non-activity
                        // context; this needs the system alert window permission.
                        _dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        _dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The identity check stops the dismissal of an older dialog from
                                // clearing a newer one.
                                if (dialog == _dialog) {
                                    _message = null;
                                    _dialog = null;
                                }
                            }
                        });
                    }
                    _dialog.show();
                }
            });
        }

        /**
         * Posted like init, so a dialog that init has yet to show is closed as well. The closed
         * dialog is dropped at once, so a following init builds a new one with its own message and
         * buttons.
         */
        public void dismiss() {
            _handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_dialog != null) {
                        _dialog.dismiss();
                        _dialog = null;
                        _message = null;
                    }
                }
            });
        }

        public void setMessage(final String text) {
            _handler.post(new Runnable() {

                @Override
                public void run() {
                    if (_dialog == null)
                        return;
                    _message.setText(text);
                    // Only dialogs built with cancel true, as write builds them, have a positive
                    // button.
                    _dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(android.R.string.ok);
                }
            });
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancelling drops the pending write map, so getWriteMap then returns null. The
            // listener stays set until the next write or writeDone. AlertDialog closes itself
            // after a button click.
            _dialog = null;
            _message = null;
            _nfcMap = null;
        }
    }

    public static interface WriteNotifyListener {
        void onWriteSuccess(String requestId);

        void onWriteFail(String requestId);
    }

}
