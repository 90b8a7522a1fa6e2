/*
 * Turns hardware key broadcasts into KeyEvents for listeners, and injects key presses and text
 * into the device's input. The constructor picks a KeyMapper from the model that KeyboardHelper
 * reports and restores the enabled state saved under the class name. setEnabled registers or
 * unregisters the receiver for the internal key broadcast. sendText splits text into chunks of up
 * to six characters, asks the virtual keyboard map for matching key events and injects each one
 * with an optional pause. sendSpecialCharacters parses bracketed names and braces into modifiers
 * and single keys, then passes plain runs to sendText.
 */
package rs.core.hw;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;

import java.util.Stack;

import rs.core.api.RSCoreLog;
import rs.core.api.RSEventHandler;
import rs.core.hw.devices.DT40Mapper;
import rs.core.hw.devices.I6200Mapper;
import rs.core.hw.devices.IDZ3000Mapper;
import rs.core.hw.devices.UnknownMapper;
import rs.core.hw.devices.V5000Mapper;
import rs.core.hw.idzor.IdzorBarcode;
import rs.core.utils.KeyboardHelper;

@SuppressLint("DefaultLocale")
public class Keyboard extends HWDevice {
    /**
     * These are compared against KeyboardHelper.getModel(). IDZ3000 is checked only by the
     * constructor that takes an IdzorBarcode.
     */
    private static final int   MODEL_6200 = 1;
    private static final int   MODEL_5000 = 2;
    private static final int   DT40       = 3;
    private static final int   IDZ3000    = 4;


    /**
     * This is the action of the broadcast that KeyReceiver listens for; its int extra "Key"
     * carries the hardware code.
     */
    private static final String      KEY_INTENT = "rs.core.key.internal";

    protected Context                _ctx;
    private SharedPreferences        _sp;

    private boolean                  _enabled;
    private KeyCharacterMap          _keyChars;
    private KeyMapper                _mapper;
    private KeyReceiver              _rcvr;

    public Keyboard(Context ctx) {
        if (KeyboardHelper.getModel() == MODEL_5000) _mapper = new V5000Mapper();
        else if (KeyboardHelper.getModel() == MODEL_6200) _mapper = new I6200Mapper();
        else if (KeyboardHelper.getModel() == DT40) _mapper = new DT40Mapper();
        else _mapper = new UnknownMapper();

        _ctx = ctx;
        _keyChars = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        // Set before setEnabled, which checks isAvailable. The saved preference then decides the
        // final state and defaults to enabled.
        _enabled = isAvailable();

        _sp = PreferenceManager.getDefaultSharedPreferences(_ctx);
        setEnabled(_sp.getBoolean(this.getClass().getName(), true));
    }
    
    /**
     * Only this constructor can select IDZ3000Mapper, which needs the barcode reader. Every other
     * model gets UnknownMapper here, including those the other constructor recognises.
     */
    public Keyboard(Context ctx, IdzorBarcode reader) {
        if (KeyboardHelper.getModel() == IDZ3000) _mapper = new IDZ3000Mapper(reader);
        else _mapper = new UnknownMapper();

        _ctx = ctx;
        _keyChars = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        _enabled = isAvailable();

        _sp = PreferenceManager.getDefaultSharedPreferences(_ctx);
        setEnabled(_sp.getBoolean(this.getClass().getName(), true));
    }

    public void sendKeyEvent(int keycode, boolean down) {
        sendKeyEvent(keycode, down, 0);
    }

    /**
     * Injects the key into the device's input, as the handheld's system app may do.
     */
    public void sendKeyEvent(int keycode, boolean down, int modifier) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The repeat count is 0 and the device id is the
        // virtual keyboard.
        android.view.KeyEvent e = new android.view.KeyEvent(now, now, down ? android.view.KeyEvent.ACTION_DOWN : android.view.KeyEvent.ACTION_UP,
                keycode, 0, modifier, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
        try {
            InputManager im = (InputManager) _ctx.getSystemService(Context.INPUT_SERVICE);
            // injectInputEvent is looked up by reflection and called with mode 0. Any failure is
            // only logged, and the key is then not delivered.
            InputManager.class.getMethod("injectInputEvent", InputEvent.class, int.class).invoke(im, e, 0);
        } catch (Exception ex) {
            RSCoreLog.e("Key injection failed", ex);
        }
    }

    public void sendText(String string, int modifiers) {
        sendText(string, modifiers, 5);
    }

    public void sendText(String string, int modifiers, long delay) {
        if (string == null || string.isEmpty()) return;
        while (string.length() > 0) {
            // Chunks hold at most six characters, so for "abcdefgh" the loop sends "abcdef" and
            // then "gh". The string is shortened before getEvents, so a chunk the map cannot type
            // is skipped and the loop goes on with the rest.
            int maxStr = string.length() <= 6 ? string.length() : 6;
            String str = string.substring(0, maxStr);
            string = string.substring(maxStr);
            android.view.KeyEvent events[] = _keyChars.getEvents(str.toCharArray());
            if (events == null) {
                continue;
            }
            for (android.view.KeyEvent e : events) {
                // The caller's modifiers are ORed into each event's own meta state, so the shift
                // that the map adds for "A" is kept.
                sendKeyEvent(e.getKeyCode(), e.getAction() == android.view.KeyEvent.ACTION_DOWN, e.getMetaState() | modifiers);
                if (delay > 0) {
                    try {
                        // An interrupt during the pause is swallowed and sending continues.
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
    }

    public void sendText(String string) {
        sendText(string, 0);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return _enabled;
    }

    @Override
    public void setEnabled(boolean value) {
        // The requested value is saved to preferences even when the device is unavailable and
        // _enabled stays unchanged.
        if (isAvailable()) {
            _enabled = value;
        }
        _sp.edit().putBoolean(this.getClass().getName(), value).commit();

        // A receiver is created only when none exists, so repeated enables register once.
        // Disabling unregisters the receiver and clears it so that a later enable registers again.
        if (_enabled && _rcvr == null) {
            _rcvr = new KeyReceiver();
            _ctx.registerReceiver(_rcvr, new IntentFilter(KEY_INTENT));
        } else if (!_enabled) {
            if (_rcvr != null) _ctx.unregisterReceiver(_rcvr);
            _rcvr = null;
        }
    }

    @Override
    public void read(final RSEventHandler handler, final long maxTime) {
        readOnce(handler, maxTime, null);
    }

    public void sendSpecialCharacters(String string) {
        sendSpecialCharacters(string, 3);
    }

    /**
     * Send a string containing regular letters and placeholders like [ctrl].
     * 
     * <li><code>[key]</code> press one {@link android.view.KeyEvent} key,
     * named without the <code>KEYCODE_</code> prefix
     * <li><code>[shift]</code> {@link android.view.KeyEvent#META_SHIFT_ON}
     * <li><code>[ctrl]</code> {@link android.view.KeyEvent#META_CTRL_ON}
     * <li><code>[alt]</code> {@link android.view.KeyEvent#META_ALT_ON}
     * <li><code>[win]</code> {@link android.view.KeyEvent#META_META_ON}
     * <li><code>{</code> saves the active modifiers and starts a group
     * <li><code>}</code> sends the group and restores the saved modifiers
     * 
     * Example <code>[ctrl]a</code> means <code>Ctrl+A</code>
     * 
     * @param string
     *            string to parse
     */
    public void sendSpecialCharacters(String string, int delay) {
        // open and group collect a bracketed name. group becomes null once a name ends, so later
        // letters go to buf until the next '['. meta accumulates modifiers and keeps them for the
        // rest of the string. savedMeta holds the values pushed by '{'.
        boolean open = false;
        int meta = 0;
        String group = "";
        String buf = "";
        Stack<Integer> savedMeta = new Stack<Integer>();
        while (!string.isEmpty()) {
            char ch = string.charAt(0);
            string = string.substring(1);
            switch (ch) {
            case '[':
                if (!buf.isEmpty()) {
                    // Text before a '[' is sent with sendText's default pause, not with the delay
                    // argument.
                    sendText(buf, meta);
                }
                buf = "";
                open = true;
                group = "";
                break;
            case '{':
                // '{' saves modifiers only when some are active; otherwise it is plain text. For
                // "[ctrl]{[shift]a}b", 'a' goes out with Ctrl+Shift, then '}' restores Ctrl alone
                // and 'b' goes out with Ctrl.
                if (meta != 0) {
                    savedMeta.push(meta);
                } else {
                    buf += ch;
                }
                break;
            case '}':
                if (!savedMeta.isEmpty()) {
                    if (!buf.isEmpty()) {
                        sendText(buf, meta, delay);
                    }
                    meta = savedMeta.pop();
                    buf = "";
                } else {
                    buf += ch;
                }
                break;
            case ']':
                // A ']' with no name collected is sent as plain text.
                if (group == null || group.isEmpty()) {
                    buf += ch;
                } else {
                    open = false;
                    if ("shift".equalsIgnoreCase(group)) {
                        meta |= android.view.KeyEvent.META_SHIFT_ON | android.view.KeyEvent.META_SHIFT_LEFT_ON;
                    } else if ("alt".equalsIgnoreCase(group)) {
                        meta |= android.view.KeyEvent.META_ALT_ON | android.view.KeyEvent.META_ALT_LEFT_ON;
                    } else if ("ctrl".equalsIgnoreCase(group)) {
                        meta |= (android.view.KeyEvent.META_CTRL_ON | android.view.KeyEvent.META_CTRL_LEFT_ON);
                    } else if ("win".equalsIgnoreCase(group)) {
                        meta |= android.view.KeyEvent.META_META_ON | android.view.KeyEvent.META_META_LEFT_ON;
                    } else {
                        // Other names become key codes, so "[enter]" looks up KEYCODE_ENTER. A
                        // name that yields code 0 sends nothing.
                        int code = android.view.KeyEvent.keyCodeFromString("KEYCODE_" + group.toUpperCase());
                        if (code != 0) {
                            sendKeyEvent(code, true, meta);
                            sendKeyEvent(code, false, meta);
                            if (delay > 0) {
                                try {
                                    Thread.sleep(delay);
                                } catch (InterruptedException e1) {
                                }
                            }
                        }
                    }
                    group = null;
                }
                break;
            default:
                if (open && group != null) {
                    group += ch;
                } else {
                    buf += ch;
                }
            }
        }
        if (!buf.isEmpty()) {
            sendText(buf, meta, delay);
        }
    }

    private class KeyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int key = intent.getIntExtra("Key", 0);
            if (_mapper != null) {
                // The broadcast's code is translated by the model's mapper before it is fired. A
                // broadcast without the extra arrives as 0.
                fire(new KeyEvent(1, _mapper.mapKey(key)));
            }
        }
    }
}
