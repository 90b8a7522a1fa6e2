/*
 * Lets a user keep a list of printers in the PRINTERS table, and prints text, barcodes and images
 * through a driver chosen for each printer. Driver classes are registered by key in
 * SUPPORTED_DEVICES, and each stored row holds a name, a default flag, that key and a JSON config.
 * The UI class lists the rows and edits them through one shared dialog. A Printer instance opens
 * one row, builds its driver by reflection, turns lines and barcodes into bitmaps and queues them
 * with the driver. Calls go in the order open, then print calls, then close.
 */
package rs.core.hw;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import rs.core.Application;
import rs.core.DB;
import rs.core.R;
import rs.core.ui.views.PrinterConfig;

import settings.AppSettings;

/**
 * Suppresses the lint warning for inflating the dialog layout with a null parent.
 */
@SuppressLint("InflateParams")
public class Printer implements CorePrinter {

    /**
     * Keyed by the value stored in each row's DRV column; one plain HashMap shared by all
     * instances and filled through registerPrinterType.
     */
    public static Map<String, Class<? extends IPrinter>> SUPPORTED_DEVICES = new HashMap<>();

    public static void registerPrinterType(String key, Class<? extends IPrinter> clazz){
        // Registering the same key again replaces the earlier class.
        SUPPORTED_DEVICES.put(key, clazz);
    }

    /**
     * Controller attached to a printer list view; it keeps the list adapter, the config dialog and
     * the row being edited, if any.
     */
    public static class UI implements View.OnClickListener, DialogInterface.OnShowListener{

        private View v;
        private PrinterConfig _cfgWindow;
        private Context _ctx;
        private PrinterAdapter ADAPTER;
        /**
         * Row being edited, or null while a new printer is being added.
         */
        private PrinterAdapter.Holder _holder;
        /**
         * Config shown in the dialog; when a save starts, null means the dialog was opened to add
         * a printer, which selects insert over update.
         */
        private BasePrinterConfig _config;
        private AlertDialog _dialog;

        /**
         * Expects the view to contain a ListView v_listview and a v_add button; the dialog is
         * built once and reused for both add and edit.
         */
        public UI(View v){
            this.v = v;
            _ctx = v.getContext();
            this.v.setTag(this);
            ADAPTER = new PrinterAdapter();
            ((ListView) v.findViewById(R.id.v_listview)).setAdapter(ADAPTER);
            v.findViewById(R.id.v_add).setOnClickListener(this);

            AlertDialog.Builder b = new AlertDialog.Builder(_ctx);
            _cfgWindow = (PrinterConfig) LayoutInflater.from(_ctx).inflate(R.layout.printer_config, null, false);
            b.setView(_cfgWindow);
            // The null listener is replaced in onShow, so the dialog does not close on its own
            // when the config fails to store.
            b.setPositiveButton(android.R.string.ok, null);
            _dialog = b.create();
            _dialog.setOnShowListener(this);
        }

        @Override
        public void onClick(View v) {
            // Handles both the dialog's positive button (android.R.id.button1) and the add button.
            switch (v.getId()){
                case android.R.id.button1:
                    // The dialog stays open when store() rejects the input; the row is written
                    // only after it succeeds.
                    if(_cfgWindow.store()) {
                        _dialog.dismiss();
                        // Read before _config is overwritten: null here means add mode, which the
                        // v_add branch sets.
                        boolean insert = _config == null;
                        _config = _cfgWindow.getConfig();
                        ContentValues cv = new ContentValues();
                        cv.put("CONFIG", AppSettings.store(_config, _ctx).toString());
                        if(insert) {
                            cv.put("NAME", _cfgWindow.getName());
                            // The first printer added to an empty list becomes the default.
                            // Example: a count of 0 gives IS_DEFAULT 1, and a count of 2 gives 0.
                            cv.put("IS_DEFAULT", ADAPTER.getCount() <= 0 ? 1 :0);
                            cv.put("DRV", _config.DRIVER);
                            DB.getInstance(_ctx).getWritableDatabase().insert("PRINTERS", null, cv);
                        }else{
                            // Updates the row matched by the holder's old name, so a rename works
                            // too; the config comes from _config, which was just set above.
                            _holder.store(_cfgWindow.getName());
                        }
                        // Requeries so the list shows the inserted or changed row.
                        ADAPTER.refresh();
                    }
                    break;
                case R.id.v_add:
                    // Clearing both puts the next save into insert mode and gives the dialog an
                    // empty config.
                    _holder = null;
                    _config = null;
                    _cfgWindow.setName(_ctx.getString(R.string.new_printer));
                    _cfgWindow.setConfig(_config);
                    _dialog.show();
                    break;
            }
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // Runs once the dialog is visible and its buttons exist; replacing the listener takes
            // over the default dismiss-on-click.
            _dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
        }

        private class PrinterAdapter extends BaseAdapter{

            /**
             * One cursor over every PRINTERS row, opened at construction and re-read by refresh();
             * all rows share it.
             */
            private Cursor c;
            private LayoutInflater _infalter;

            public PrinterAdapter() {
                // A null projection selects all columns in table order, which the Holder reads by
                // position.
                c = DB.getInstance(_ctx).getReadableDatabase().query("PRINTERS", null, null, null, null, null, null);
                _infalter = LayoutInflater.from(_ctx);
            }

            @Override
            public int getCount() {
                return c.getCount();
            }

            @Override
            public Cursor getItem(int i) {
                // Walks from the first row to position i and returns the shared cursor itself, so
                // values must be read before the next getItem call. Example: i = 2 moves to the
                // first row, then moves next twice, reaching the third row.
                c.moveToFirst();
                while (i-->0) c.moveToNext();
                return c;
            }

            @Override
            public long getItemId(int i) {
                // The position serves as the id.
                return i;
            }

            @Override
            public View getView(int i, View v, ViewGroup viewGroup) {
                // New views get a Holder, which stores itself as the tag; recycled views reuse
                // theirs.
                if(v == null){
                    v = _infalter.inflate(android.R.layout.two_line_list_item, viewGroup, false);
                    new Holder(v);
                }
                ((Holder) v.getTag()).update(i);
                return v;
            }

            public void refresh() {
                // requery re-runs the same query on the open cursor before the list redraws.
                c.requery();
                notifyDataSetChanged();
            }

            /**
             * Per-row state, holding the row's name and parsed config, plus the long-press menu
             * for delete, edit, set default and test print.
             */
            private class Holder implements View.OnLongClickListener, PopupMenu.OnMenuItemClickListener{

                private TextView t1,t2;
                private String _name;
                /**
                 * Reused for each row this holder shows; update() overwrites its fields from that
                 * row's JSON.
                 */
                private BasePrinterConfig cfg = new BasePrinterConfig();

                public Holder(View v) {
                    v.setOnLongClickListener(this);
                    v.setTag(this);
                    t1 = v.findViewById(android.R.id.text1);
                    t2 = v.findViewById(android.R.id.text2);
                }

                @Override
                public boolean onLongClick(View view) {
                    PopupMenu pop = new PopupMenu(_ctx, view);
                    (new MenuInflater(_ctx)).inflate(R.menu.printer_menu, pop.getMenu());
                    pop.setOnMenuItemClickListener(this);
                    pop.show();
                    return true;
                }

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()){
                        case R.id.mi_delete:
                            // Deletes by name, so every row with that name is removed.
                            DB.getInstance(_ctx).getWritableDatabase().delete("PRINTERS", "NAME=?", new String[]{_name});
                            ADAPTER.refresh();
                            break;
                        case R.id.mi_edit:
                            // Marks this row as the edit target; _config becomes non-null, so the
                            // next save updates instead of inserting.
                            _holder = this;
                            _config = cfg;
                            _cfgWindow.setConfig(cfg);
                            _cfgWindow.setName(_name);
                            _dialog.show();
                            break;
                        case R.id.mi_set_default:{
                            // Clears the default flag on every row, then sets it on rows with this
                            // name, leaving this name as the only default.
                            SQLiteDatabase db = DB.getInstance(_ctx).getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("IS_DEFAULT", 0);
                            db.update("PRINTERS", cv, null, null);
                            cv.put("IS_DEFAULT", 1);
                            db.update("PRINTERS", cv, "NAME=?", new String[]{_name});
                            ADAPTER.refresh();
                        }
                            break;
                        case R.id.mi_test_print:{
                            // Uses the app's printer when an Application instance exists,
                            // otherwise a standalone Printer on this context; nothing prints if
                            // the row cannot be opened.
                            Printer p = Application.getInstance() == null ? new Printer(_ctx) : Application.getInstance().driver().printer();
                            if(p.open(_name)){
                                p.printLine("Тестовая печать");
                                p.printLine(" ");
                                p.close();
                            }
                        }
                            break;
                    }
                    return true;
                }

                /**
                 * Reads columns by position: 0 as the name, 1 as the default flag (bold when 1)
                 * and 3 as the config JSON.
                 */
                public void update(int i){
                    Cursor c = getItem(i);
                    _name = c.getString(0);
                    t1.setText(_name);
                    if(c.getInt(1) == 1) t1.setTypeface(Typeface.DEFAULT_BOLD);
                    else t1.setTypeface(Typeface.DEFAULT);
                    AppSettings.loadFromJson(cfg, c.getString(3));
                    t2.setText(cfg.DRIVER + " на " + cfg.ADDRESS);
                }

                /**
                 * Writes the config from _config, not this holder's cfg, and matches the row by
                 * the name it had before the edit.
                 */
                public void store(String name){
                    ContentValues cv = new ContentValues();
                    cv.put("CONFIG", AppSettings.store(_config, _ctx).toString());
                    cv.put("NAME", name);
                    DB.getInstance(_ctx).getWritableDatabase().update("PRINTERS", cv,  "NAME=?", new String[]{_name});
                }
            }
        }
    }

    /**
     * The printer extensions print through: open(name) starts the driver registered for that
     * printer's DRV with its stored config; without an open driver the print methods do nothing.
     */
    protected Context _context;
    /**
     * Null before a successful open and after close; every print method checks it first.
     */
    private IPrinter _driver;
    /**
     * Config loaded at open and passed along with each queued job.
     */
    private BasePrinterConfig _config;

    public Printer(Context ctx) {
        _context = ctx;
    }

    @Override
    public boolean isAvailable() {
        // Reports available whether or not any printer is configured.
        return true;
    }

    @Override
    public boolean open() {
        // Picks the first row flagged IS_DEFAULT; returns false when no row is flagged.
        Cursor c = DB.getInstance(_context).getReadableDatabase().query("PRINTERS", null, "IS_DEFAULT=1", null, null, null, null);
        try {
            if(!c.moveToFirst()) return false;
            return open(c.getString(c.getColumnIndex("NAME")));
        } finally {
            // The cursor is closed on every path, including the early returns.
            c.close();
        }
    }

    /**
     * Opens the named printer's driver with its config; false with no such row or no registered
     * driver.
     */
    public boolean open(String name) {
        Cursor c = DB.getInstance(_context).getReadableDatabase().query("PRINTERS", null, "NAME=?", new String[]{name}, null, null, null);
        try {
            if(!c.moveToFirst()) return false;
            // Column 2 holds the driver key, which looks up both the driver class and its config
            // type.
            String drv = c.getString(2);
            IPrinter driver = createPrinter(drv, _context);
            // Null when the key is not registered or the class cannot be built with a Context.
            if(driver == null) return false;
            // Cannot be null here, because createPrinter already found this key in
            // SUPPORTED_DEVICES.
            BasePrinterConfig config = createConfigFor(drv);
            AppSettings.loadFromJson(config, c.getString(3));
            // Fields are replaced only after the driver opens, so a failed open leaves any earlier
            // driver in place.
            if(!driver.open(config)) return false;
            _driver = driver;
            _config = config;
            return true;
        } finally {
            c.close();
        }
    }

    /**
     * Renders the line in the driver's default typeface and size and queues it; returns its height.
     */
    @Override
    public int printLine(String data) {
        if(_driver == null) return 0;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(IPrinter.DEFAULT_TYPEFACE, Typeface.NORMAL));
        paint.setTextSize(IPrinter.DEFAULT_SIZE);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Width is the measured text width rounded up, at least 1 so an empty string still gives a
        // valid bitmap; height spans the font from top to bottom. Example: top -30 and bottom 8
        // give 38 rows.
        Bitmap bm = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(paint.measureText(data))), fm.bottom - fm.top, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.BLACK);
        // Top is negative, so placing the baseline at -top puts the tallest glyphs at row 0; with
        // top -30 the baseline sits at y = 30.
        canvas.drawText(data, 0, -fm.top, paint);
        return printImage(bm);
    }

    @Override
    public int printBarcode(String data, String type) {
        Barcode.BarcodeTypes bt;
        // Rendered at its height, which is returned: 72 for linear codes, 140 for pdf417 and 280 for QR.
        int BARCODE_HEIGHT = 72;
        // Type names match case-insensitively; anything unrecognised, null included, prints as
        // code128.
        if("ean13".equalsIgnoreCase(type)){
            bt = Barcode.BarcodeTypes.ean13;
        }else if("ean8".equalsIgnoreCase(type)) {
            bt = Barcode.BarcodeTypes.ean8;
        }else if("code39".equalsIgnoreCase(type)) {
            bt = Barcode.BarcodeTypes.code39;
        }else if("code93".equalsIgnoreCase(type)) {
            bt = Barcode.BarcodeTypes.code93;
        }else if("upca".equalsIgnoreCase(type) || "upc".equalsIgnoreCase(type)) {
            bt = Barcode.BarcodeTypes.upca;
        }else if("pdf417".equalsIgnoreCase(type)) {
            bt = Barcode.BarcodeTypes.pdf417;
            BARCODE_HEIGHT = 140;
        }else if("qr".equalsIgnoreCase(type) || "qrcode".equalsIgnoreCase(type)) {
            bt = Barcode.BarcodeTypes.qr;
            BARCODE_HEIGHT = 280;
        }else bt = Barcode.BarcodeTypes.code128;

        // Without an open driver this returns the barcode height, while printLine and printImage
        // return 0.
        if(_driver == null) return BARCODE_HEIGHT;
        try {
            // Width 0 lets ZXing use the code's minimum width, and QR gets a width equal to its
            // height so it is square. Any encoding error, such as data the format cannot hold,
            // returns 0.
            BitMatrix m = new MultiFormatWriter().encode(data, BarcodeFormat.valueOf(ZXING_FORMATS.get(bt)),
                    bt == Barcode.BarcodeTypes.qr ? BARCODE_HEIGHT : 0, BARCODE_HEIGHT);
            // Copies the matrix pixel by pixel into a black-on-white bitmap.
            Bitmap bm = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    bm.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            return printImage(bm);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Names of ZXing BarcodeFormat constants, resolved with valueOf; every type that printBarcode
     * can choose has an entry.
     */
    private static final Map<Barcode.BarcodeTypes, String> ZXING_FORMATS = new HashMap<>();
    static {
        ZXING_FORMATS.put(Barcode.BarcodeTypes.ean13, "EAN_13");
        ZXING_FORMATS.put(Barcode.BarcodeTypes.ean8, "EAN_8");
        ZXING_FORMATS.put(Barcode.BarcodeTypes.code39, "CODE_39");
        ZXING_FORMATS.put(Barcode.BarcodeTypes.code93, "CODE_93");
        ZXING_FORMATS.put(Barcode.BarcodeTypes.upca, "UPC_A");
        ZXING_FORMATS.put(Barcode.BarcodeTypes.pdf417, "PDF_417");
        ZXING_FORMATS.put(Barcode.BarcodeTypes.qr, "QR_CODE");
        ZXING_FORMATS.put(Barcode.BarcodeTypes.code128, "CODE_128");
    }

    /**
     * Queues the image with the open driver; returns its height.
     */
    @Override
    public int printImage(Bitmap bm) {
        // Returns 0 without printing before open or after close.
        if(_driver == null) return 0;
        int height = bm.getHeight();
        _driver.addJob(bm, _config);
        return height;
    }

    @Override
    public boolean close() {
        // Returns true even when nothing was open; _config stays set until the next successful
        // open.
        if(_driver != null) _driver.close();
        _driver = null;
        return true;
    }

    private static IPrinter createPrinter(String key,  Context ctx){
        try{
            Class<? extends IPrinter> clazz = SUPPORTED_DEVICES.get(key);
            if(clazz == null) return null;
            // Drivers need a public constructor taking a Context; any reflection failure,
            // including an exception thrown by that constructor, yields null.
            Constructor<? extends IPrinter > ctr= clazz.getConstructor(Context.class);
            return ctr.newInstance(ctx);
        }catch (Exception e){
            return null;
        }
    }

    public static BasePrinterConfig createConfigFor(String key){
        Class<? extends IPrinter> clazz = SUPPORTED_DEVICES.get(key);
        // Returns null for an unregistered key.
        if(clazz == null) return null;
        BasePrinterConfig result = IPrinter.createConfigFor(clazz);
        // Stamps the key into the config, so a config saved from it carries the driver key that
        // the insert path writes to DRV.
        result.DRIVER = key;
        return result;
    }
}
