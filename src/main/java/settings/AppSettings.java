/*
 * Turns the fields marked with SettingsField into a JSON object, reads that JSON back into
 * objects, and builds an editable Android form from the same fields. store(Object, Context) and
 * storeValue write each field as an entry under its annotation name, recursing into nested objects
 * and lists, and loadFromJson reads that same layout back into the field objects and lists the
 * target already holds. bind adds one row per visible field to a holder and tags each row with an
 * EditorInfo naming the owning object and field. store(ViewGroup) later walks those tagged rows to
 * write edited values back, so it has to run on a holder that bind has filled.
 */
package settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.corelibrary.R;

@SuppressLint("ClickableViewAccessibility")
@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class AppSettings {

    // Keys of each per-field entry that storeValue writes and loadFromJson reads back.
    private static final String TYPE_TAG = "type";
    private static final String DESCRIPTION_TAG = "description";
    private static final String VALUE_TAG = "value";
    private static final String OPTIONS_TAG = "options";

    // Parses the text and delegates; returns false for null input or text that is not a JSON
    // object, and otherwise returns whatever the JSONObject overload returns.
    public static boolean loadFromJson(Object target, String json) {
        if (target == null || json == null) {
            return false;
        }
        try {
            return loadFromJson(target, new JSONObject(json));
        } catch (JSONException e) {
            return false;
        }
    }

    // Walks the class and every superclass below Object, so inherited annotated fields load too. A
    // field is skipped when its name is absent from data or its entry has no "value", and errors
    // on one field are logged without stopping the rest. So the result is true whenever both
    // arguments are non-null, even if some fields failed.
    public static boolean loadFromJson(Object target, JSONObject data) {
        if (target == null || data == null) {
            return false;
        }
        for (Class<?> clazz = target.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (!field.isAnnotationPresent(SettingsField.class)) {
                    continue;
                }
                Class<?> fType = field.getType();
                SettingsField annotation = field.getAnnotation(SettingsField.class);
                if (!data.has(annotation.name())) {
                    continue;
                }
                try {
                    // Each name maps to an entry object such as {"value": 5, "type": "int"}, not
                    // to a bare value.
                    JSONObject val = data.getJSONObject(annotation.name());
                    if (!val.has(VALUE_TAG)) {
                        continue;
                    }
                    // Needed for private fields; without it set and get throw
                    // IllegalAccessException and the field is only logged.
                    field.setAccessible(true);
                    // set unboxes for primitive fields, so boxed and primitive fields load alike.
                    if (fType == int.class || fType == Integer.class) {
                        field.set(target, val.getInt(VALUE_TAG));
                    } else if (fType == long.class || fType == Long.class) {
                        field.set(target, val.getLong(VALUE_TAG));
                    } else if (fType == boolean.class || fType == Boolean.class) {
                        field.set(target, val.getBoolean(VALUE_TAG));
                    } else if (fType == byte.class || fType == Byte.class) {
                        // Only the low eight bits of the int survive the narrowing, so 300 becomes
                        // 44.
                        field.set(target, (byte) val.getInt(VALUE_TAG));
                    } else if (String.class.isAssignableFrom(fType)) {
                        field.set(target, val.getString(VALUE_TAG));
                    } else if (List.class.isAssignableFrom(fType)) {
                        @SuppressWarnings("unchecked")
                        List<Object> lst = (List<Object>) field.get(target);
                        JSONArray arr = val.getJSONArray(VALUE_TAG);
                        lst.clear();
                        for (int i=0; i<arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            // The annotation's type names the element type; any name other than
                            // these five means objects of elementClass, each loaded recursively
                            // from its array entry.
                            String etype = annotation.type();
                            if ("int".equals(etype)) {
                                lst.add(obj.getInt(VALUE_TAG));
                            } else if ("long".equals(etype)) {
                                lst.add(obj.getLong(VALUE_TAG));
                            } else if ("bool".equals(etype)) {
                                lst.add(obj.getBoolean(VALUE_TAG));
                            } else if ("byte".equals(etype)) {
                                // As with byte fields, only the low eight bits are kept: 257
                                // becomes 1.
                                lst.add((byte) (obj.getInt(VALUE_TAG) & 0xff));
                            } else if ("string".equals(etype)) {
                                lst.add(obj.getString(VALUE_TAG));
                            } else {
                                //object
                                try {
                                    // elementClass needs an accessible no-argument constructor; if
                                    // it fails, only that element is dropped and the remaining
                                    // elements still load.
                                    Object element = annotation.elementClass().newInstance();
                                    loadFromJson(element, obj);
                                    lst.add(element);
                                } catch (Exception e) {
                                    Log.e("RSCore", "Instance error", e);
                                }
                            }
                        }
                    } else if (Object.class.isAssignableFrom(fType)) {
                        // Other objects are loaded in place into the instance the field already
                        // holds; if that instance is null, the recursive call returns false and
                        // nothing is loaded.
                        Object subField = field.get(target);
                        JSONObject subData = val.getJSONObject(VALUE_TAG);
                        loadFromJson(subField, subData);
                    }
                } catch (Exception e) {
                    Log.e("RSCore", "Load error " + clazz.getName() + "." + annotation.name(), e);
                }
            }
        }
        return true;
    }

    // Builds one entry holding the raw options string, a description, the value and a type tag. A
    // null value gives an empty object, which loadFromJson skips because it has no "value". The
    // branch is chosen by the runtime class of the value, so boxed numbers and booleans are
    // matched.
    private static JSONObject storeValue(Object value, SettingsField field, Context ctx) throws JSONException {
        JSONObject result = new JSONObject();
        if (value == null) {
            return result;
        }
        result.put(OPTIONS_TAG, field.options());
        // A non-zero resource id wins over the literal description and is resolved through ctx, so
        // ctx must be non-null in that case.
        if (field.descrId() != 0) {
            result.put(DESCRIPTION_TAG, ctx.getString(field.descrId()));
        } else {
            result.put(DESCRIPTION_TAG, field.description());
        }

        Class<?> c = value.getClass();
        if (c == Boolean.class || c == boolean.class) {
            result.put(VALUE_TAG, ((Boolean) value).booleanValue());
            result.put(TYPE_TAG, "bool");
        } else if (c == Integer.class || c == int.class) {
            result.put(VALUE_TAG, ((Number) value).intValue());
            result.put(TYPE_TAG, "int");
        } else if (c == Long.class || c == long.class) {
            result.put(VALUE_TAG, ((Number) value).longValue());
            result.put(TYPE_TAG, "long");
        } else if (c == Byte.class || c == byte.class) {
            result.put(VALUE_TAG, ((Number) value).byteValue());
            result.put(TYPE_TAG, "byte");
        } else if (String.class.isAssignableFrom(c)) {
            result.put(VALUE_TAG, value.toString());
            // For strings the annotation's type, such as "password", becomes the type tag when it
            // is set.
            if (field.type().isEmpty()) {
                result.put(TYPE_TAG, "string");
            } else {
                result.put(TYPE_TAG, field.type());
            }
        } else if (List.class.isAssignableFrom(c)) {
            // The value is an array holding one entry per list element.
            result.put(TYPE_TAG, "list");
            JSONArray a = new JSONArray();
            for (Object aItem : (List<?>) value) {
                // Objects are stored with their own SettingsField fields; numbers, booleans and
                // strings as {"value": item}, which loadFromJson reads back by the list's type.
                a.put(aItem instanceof Number || aItem instanceof Boolean || aItem instanceof String
                        ? new JSONObject().put(VALUE_TAG, aItem) : store(aItem, ctx));
            }
            result.put(VALUE_TAG, a);
        } else if (Object.class.isAssignableFrom(c)) {
            result.put(VALUE_TAG, store(value, ctx));
            // Nested objects are tagged with their class name, and their value is a full store()
            // result of their own annotated fields.
            result.put(TYPE_TAG, c.getName());
        }
        return result;
    }

    // Writes each annotated field, including those of superclasses, under its annotation name;
    // hidden fields are stored as well. A null storage gives an empty object, and a field that
    // throws is logged and left out. Subclass fields are visited first, so if a superclass field
    // has the same name, its put replaces the earlier entry.
    public static JSONObject store(Object storage, Context ctx) {
        JSONObject result = new JSONObject();
        if (storage != null) {
            for (Class<?> clazz = storage.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
                for (Field field : clazz.getDeclaredFields()) {

                    if (!field.isAnnotationPresent(SettingsField.class)) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        SettingsField sfield = field.getAnnotation(SettingsField.class);
                        result.put(sfield.name(), storeValue(field.get(storage), sfield, ctx));
                    } catch (Exception e) {
                        Log.e("RSCore", "Settings error ", e);
                    }
                }
            }
        }
        return result;
    }

    // Binds the top level with no extra left indentation.
    public static void bind(Object target, ViewGroup holder) {
        bind(target, holder, 0);
    }

    // Only direct children whose tag is an EditorInfo are read, and bind lays each row out as
    // label at index 0 and editor at index 1. The first failure returns false: an unparsable
    // number, a blank NotNull string, a failing nested panel or any thrown exception. Rows before
    // that point have already been written back, while later rows are left untouched.
    public static boolean store(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (!(v.getTag() instanceof EditorInfo)) {
                continue;
            }
            EditorInfo ei = (EditorInfo) v.getTag();
            Field field = ei.field;
            Class<?> fType = field.getType();
            View editor = ((ViewGroup) v).getChildAt(1);

            try {
                if (Integer.class == fType || int.class == fType) {
                    if (editor instanceof Spinner) {
                        // The selected item id is the "k" value that SelectionAdapter reports, not
                        // the position, narrowed to int.
                        field.set(ei.target, (int) ((Spinner) editor).getSelectedItemId());
                    } else {
                        // Empty or non-numeric text makes parseInt throw, which the catch below
                        // turns into a false result.
                        field.set(ei.target, Integer.parseInt(((TextView) editor).getText().toString()));
                    }
                } else if (Long.class == fType || long.class == fType) {
                    field.set(ei.target, Long.parseLong(((TextView) editor).getText().toString()));
                } else if (Boolean.class == fType || boolean.class == fType) {
                    // Boolean rows have no editor; the CheckBox sits at index 0 in place of the
                    // label.
                    editor = ((ViewGroup) v).getChildAt(0);
                    field.set(ei.target, ((CheckBox) editor).isChecked());
                } else if (String.class.isAssignableFrom(fType)) {
                    // A NotNull field rejects text that is empty after trimming, but accepted text
                    // is written untrimmed.
                    if (field.isAnnotationPresent(NotNull.class) && ((TextView) editor).getText().toString().trim().isEmpty()) {
                        return false;
                    }
                    field.set(ei.target, ((TextView) editor).getText().toString());
                } else {
                    // Nested object rows recurse; a failure inside makes this call return false.
                    if (editor instanceof ViewGroup && !store((ViewGroup) editor)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                Log.e("RSCore", "Error while reading " + ei.target.getClass().getName() + "." + field.getName() + " from " + editor, e);
                return false;
            }
        }
        return true;

    }

    // Finds a method with this name that takes one View, declared on the target's class or the
    // nearest superclass below Object, private ones included; returns null if none is found.
    private static Method findMethod(Object target, String pick) {
        Class<?> cls = target.getClass();
        while (cls != Object.class) {
            try {
                return cls.getDeclaredMethod(pick, View.class);
            } catch (NoSuchMethodException e) {
                cls = cls.getSuperclass();
            }
        }
        return null;
    }

    // Returns with nothing added for a null target. Rows follow the annotation order and skip
    // hidden fields; each row is a vertical LinearLayout with the label, or a CheckBox for
    // booleans, above the editor. Because holder.addView runs last, a field whose setup throws
    // adds no row at all, and the remaining fields still bind.
    public static void bind(Object target, ViewGroup holder, int indentation) {
        if (target == null) {
            return;
        }
        Class<?> clazz = target.getClass();
        Context ctx = holder.getContext();

        // A list whose add keeps fields sorted ascending by order. A field goes before the first
        // field with a larger order, so fields with equal order keep the order they were found in,
        // subclass fields before superclass ones. Example: with orders [1, 3], adding 2 stops at
        // index 1 to give [1, 2, 3], while adding another 3 goes after the existing 3.
        List<Field> fields = new ArrayList<Field>() {

            @Override
            public boolean add(Field value) {
                int order = value.getAnnotation(SettingsField.class).order();
                int i = 0;
                boolean inserted = false;
                while (!inserted && i < size()) {
                    inserted = order < get(i).getAnnotation(SettingsField.class).order();
                    if (!inserted) {
                        i++;
                    }
                }
                add(i, value);
                return true;
            }
        };

        for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {

                if (!field.isAnnotationPresent(SettingsField.class)) {
                    continue;
                }

                fields.add(field);
            }
        }

        for (Field field : fields) {
            try {
                SettingsField annotation = field.getAnnotation(SettingsField.class);

                if (annotation.hidden()) {
                    continue;
                }

                // Options are JSON text, and an empty string becomes an empty object; text that
                // fails to parse throws, so that field gets no row.
                JSONObject options = new JSONObject(annotation.options().isEmpty() ? " {}" : annotation.options());

                field.setAccessible(true);

                LinearLayout row = new LinearLayout(ctx);
                // Nested calls raise indentation by 4, so rows two levels deep get a left padding
                // of 6 + 8 = 14.
                row.setPadding(6 + indentation, 2, 6, 2);
                row.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

                TextView label = new TextView(ctx);

                // This tag is how store(ViewGroup) later finds the object and field behind the
                // row.
                row.setTag(new EditorInfo(target, field));
                View editor = null;
                Class<?> fType = field.getType();
                if (String.class.isAssignableFrom(fType)) {
                    editor = new EditText(ctx);
                    // Only the presence of the key matters, not its value.
                    if (options.has("readonly")) {
                        ((EditText) editor).setInputType(InputType.TYPE_NULL);
                    }
                    if (options.has("pick")) {
                        // The named method receives the EditText when the browse icon at the end
                        // of the field is tapped.
                        final Method m = findMethod(target, options.getString("pick"));
                        if (m != null) {
                            m.setAccessible(true);
                            ((EditText) editor).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.browse, 0);
                            ((EditText) editor).setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        // The tap counts only when it is within the drawable's
                                        // width from the view's right edge, both in the view's own
                                        // coordinates.
                                        if (event.getX() >= v.getWidth() - ((TextView) v).getCompoundDrawables()[2].getBounds().width()) {
                                            try {
                                                m.invoke(target, v);
                                            } catch (InvocationTargetException | IllegalAccessException e) {
                                                // failures of the pick handler are ignored
                                            }
                                            // Consuming the release keeps the tap on the icon from
                                            // also going to the text field.
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                    ((EditText) editor).setText((String) field.get(target));
                    // A recognised type sets the input type again after the readonly setting
                    // above, replacing TYPE_NULL; unrecognised types leave the earlier input type
                    // in place.
                    if (!annotation.type().isEmpty()) {
                        if ("password".equals(annotation.type())) {
                            ((EditText) editor).setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        } else if ("pin".equals(annotation.type())) {
                            ((EditText) editor).setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                        } else if ("uri".equals(annotation.type())) {
                            ((EditText) editor).setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
                        } else if ("email".equals(annotation.type())) {
                            ((EditText) editor).setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                        }
                    }
                } else if (Boolean.class == fType || boolean.class == fType) {
                    // The CheckBox takes the label's place and editor stays null, so a boolean row
                    // has a single child.
                    label = new CheckBox(ctx);
                    ((CheckBox) label).setChecked((Boolean) field.get(target));
                } else if (Integer.class == fType || int.class == fType || Long.class == fType || long.class == fType) {
                    // A list option shows a Spinner built from options["value"]; the stored int is
                    // the selected item's "k" id, not its position. Long values get a number box.
                    if (options.has("type") && "list".equals(options.getString("type"))) {
                        editor = new Spinner(ctx);
                        // Expects options like {"type": "list", "value": [{"k": 1, "v": "One"},
                        // ...]}.
                        SelectionAdapter adapter = new SelectionAdapter(ctx, options.getJSONArray(VALUE_TAG));
                        ((Spinner) editor).setAdapter(adapter);
                        ((Spinner) editor).setSelection(adapter.positionById((Integer) field.get(target)));
                    } else {
                        // Numbers are otherwise shown as right-aligned text in a number-only
                        // keyboard box, which store(ViewGroup) parses back.
                        editor = new EditText(ctx);
                        ((EditText) editor).setText(String.valueOf(field.get(target)));
                        ((EditText) editor).setGravity(Gravity.END);
                        ((EditText) editor).setInputType(InputType.TYPE_NUMBER_VARIATION_NORMAL | InputType.TYPE_CLASS_NUMBER);
                    }
                } else if (Object.class.isAssignableFrom(fType)) {
                    // Nested objects get a vertical sub-panel filled by a recursive bind into the
                    // object the field already holds.
                    editor = new LinearLayout(ctx);
                    ((LinearLayout) editor).setOrientation(LinearLayout.VERTICAL);
                    Object subTarget = field.get(target);
                    bind(subTarget, (ViewGroup) editor, indentation + 4);
                    // The sub-panel starts collapsed; tapping the highlighted, enlarged label
                    // toggles it between visible and gone.
                    editor.setVisibility(View.GONE);
                    final View subPanel = editor;
                    label.setBackgroundColor(0xff3aff57);
                    label.setTextSize(20);
                    label.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (subPanel.getVisibility() == View.VISIBLE) {
                                subPanel.setVisibility(View.GONE);
                            } else {
                                subPanel.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                // Label text is chosen in this order: resource id, then a non-empty description,
                // then the annotation name.
                if (annotation.descrId() != 0) {
                    label.setText(annotation.descrId());
                } else if (annotation.description().isEmpty()) {
                    label.setText(annotation.name());
                } else {
                    label.setText(annotation.description());
                }

                label.setPadding(6, 6, 6, 6);
                row.addView(label, params);
                if (editor != null) {
                    row.addView(editor, params);
                }
                holder.addView(row);
            } catch (Exception e) {
                Log.e("RSCore", "Build view ", e);
            }
        }

    }

    // Spinner adapter over a JSONArray of objects such as {"k": 3, "v": "Three"}, where "k" gives
    // the item id and "v" the text shown.
    private static class SelectionAdapter extends BaseAdapter {
        private JSONArray data;
        private LayoutInflater inflater;

        public SelectionAdapter(Context ctx, JSONArray data) {
            this.data = data;
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return data.length();
        }

        @Override
        public JSONObject getItem(int position) {
            try {
                return data.getJSONObject(position);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            try {
                // An item without a numeric "k" falls back to its position as its id.
                return getItem(position).getLong("k");
            } catch (JSONException e) {
                return position;
            }
        }

        /**
         * Linear scan mapping a stored id to its spinner position, or -1 when no item has that id.
         * Example: for [{"k": 5}, {"k": 9}], positionById(9) returns 1.
         */
        public int positionById(long id) {
            for (int i = 0; i < getCount(); i++) {
                if (getItemId(i) == id) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public View getView(int position, View v, ViewGroup vg) {
            // Reuses the recycled view and inflates a new one only when none is passed.
            if (v == null) {
                v = inflater.inflate(android.R.layout.simple_spinner_item, vg, false);
            }
            try {
                ((TextView) v).setText(getItem(position).getString("v"));
            } catch (JSONException e) {
                //INVALID DATA
            }
            return v;
        }
    }

    // Row tag that pairs the object owning a field with that Field, so rows in nested panels write
    // back to the nested object rather than the top-level target.
    private static class EditorInfo {
        private Object target;
        private Field field;

        public EditorInfo(Object target, Field field) {
            this.target = target;
            this.field = field;
        }
    }
}
