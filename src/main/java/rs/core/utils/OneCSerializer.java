/*
 * Converts between XML text and nested Java maps and lists, in both directions. Reading walks an
 * XmlPullParser event stream: each Key element's text becomes a map key, and each typed Value
 * element becomes a Java value. For Map and Array values, load calls itself on the same parser, so
 * the nested call consumes the child's events up to its own closing tag. Writing goes the other
 * way: storeValue picks an xsi:type from the object's Java class and recurses through storeContent
 * and storeArray for nested maps and lists. Strings are URL-encoded on write and URL-decoded on
 * read, so the two directions round-trip.
 */
package rs.core.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OneCSerializer {

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface XmlMapField {

        String name();
    }

    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface XmlMap {
    }

    /**
     * Only static methods are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private OneCSerializer() {

    }

    // Marker for xs:nil values; stored as null in the target collection.
    private static final Object NULL_OBJECT = new Object();

    /**
     * Encodes data as UTF-8 bytes and builds a fresh parser positioned at START_DOCUMENT, so the
     * delegate reads until the end of the document. Any exception is printed and turned into
     * false, including the NullPointerException that null data raises.
     */
    public static boolean load(final Object object, final String data) {
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes(Charset.forName("UTF-8")));
            try {
                final XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                xpp.setInput(bais, "UTF-8");
                return load(object, xpp);
            } finally {
                bais.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills object, which should be a Map<String, Object> or a List<Object>; other types are
     * parsed through but receive nothing. Returns true once the stop event is reached. Returns
     * false for null arguments or a parser or IO error, after which object may already hold some
     * entries.
     */
    public static boolean load(final Object object, final XmlPullParser xpp) {
        if (object == null) {
            return false;
        }
        if (xpp == null) {
            return false;
        }

        String field = null;
        Object value = null;
        String type = null;
        int typeValue = 0;
        try {

            // The stop event depends on where the parser stands. At START_DOCUMENT (a top-level
            // call), tag is null and the loop runs to END_DOCUMENT. On a nested call the parser
            // sits on a Value start tag, and the loop stops at the END_TAG with that name at the
            // same depth, so an inner </Value> one level deeper does not end it.
            int eventType = xpp.getEventType();
            final String tag = xpp.getName();
            int end = XmlPullParser.END_TAG;
            if (eventType == XmlPullParser.START_DOCUMENT) {
                end = XmlPullParser.END_DOCUMENT;
            }
            final int depth = xpp.getDepth();
            // Steps past the opening event so the Value tag that started this call is not handled
            // again as a new nested value.
            eventType = xpp.next();

            fin: while (true) {
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break fin;
                }
                // && binds tighter than ||, so a null tag ends on any event of type end, and a
                // named tag also needs a matching name and depth.
                if (eventType == end && (tag == null || tag.equals(xpp.getName()) && xpp.getDepth() == depth)) {
                    break fin;
                }

                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // typeValue records which element the next TEXT event belongs to: 1 for a key,
                    // 2 for a value, 0 for neither.
                    if ("Key".equals(xpp.getName())) {
                        typeValue = 1;
                    } else if ("Value".equals(xpp.getName())) {
                        typeValue = 2;
                        type = null;
                        // The type is accepted under either the plain or the xsi-prefixed
                        // attribute name; a Value without one is ignored.
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            if ("type".equals(xpp.getAttributeName(i)) || "xsi:type".equals(xpp.getAttributeName(i))) {
                                type = xpp.getAttributeValue(i);
                                break;
                            }
                        }
                        if (type == null) {
                            typeValue = 0;
                        } else if ("Map".equals(type)) {
                            value = new HashMap<String, Object>();
                            // The nested call consumes everything through this Value's end tag. On
                            // failure, the partial container and its pending key are dropped
                            // rather than stored.
                            if (!load(value, xpp)) {
                                value = null;
                                field = null;
                            }
                        } else if ("Array".equals(type)) {
                            value = new ArrayList<Object>();
                            if (!load(value, xpp)) {
                                value = null;
                                field = null;
                            }
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    if (typeValue == 1) {
                        field = xpp.getText();
                    } else if (typeValue == 2) {
                        try {

                            if ("xs:decimal".equals(type)) {
                                final String num = xpp.getText();
                                if (num.startsWith("0x")) {
                                    value = Long.parseLong(num.replace("0x", ""), 16);
                                } else {
                                    // "0x1F" becomes Long 31, "2.5" becomes Double 2.5 and "42"
                                    // becomes Long 42. Malformed text throws, and the catch below
                                    // leaves value unset.
                                    value = num.contains(".") ? (Object) Double.parseDouble(num) : Long.parseLong(num);
                                }
                            } else if ("xs:nil".equals(type)) {
                                // A marker is needed because a null value means nothing is pending
                                // in the storing step below.
                                value = NULL_OBJECT;
                            } else if ("xs:boolean".equals(type)) {
                                value = Boolean.parseBoolean(xpp.getText());
                            } else if ("xs:string".equals(type)) {
                                // Strings are URL-decoded to undo the encoding storeValue applies.
                                value = URLDecoder.decode(xpp.getText(), "UTF-8");
                            } else if ("xs:base64Binary".equals(type)) {
                                value = Base64.decode(xpp.getText(), Base64.DEFAULT);
                            } else if ("d4p1:Picture".equals(type)) {
                                // Wrapping in a ByteBuffer matches the ByteBuffer branch of
                                // storeValue.
                                value = ByteBuffer.wrap(Base64.decode(xpp.getText(), Base64.DEFAULT));
                            } else if ("xs:dateTime".equals(type)) {
                                // Starts from the current time, so any part missing from the text
                                // keeps the current value. Text without "T" yields the current
                                // date and time.
                                final Calendar value2 = Calendar.getInstance();
                                final String date = xpp.getText();
                                if (date != null && date.length() > 0) {
                                    final String[] dateParts = date.split("T");
                                    final String[] d = dateParts.length > 1 ? dateParts[0].split("-") : null;
                                    if (d != null) {
                                        if (d.length == 3) {
                                            value2.set(Calendar.YEAR, Integer.parseInt(d[0]));
                                            // Calendar months are zero-based, so "03" is stored as
                                            // 2.
                                            value2.set(Calendar.MONTH, Integer.parseInt(d[1]) - 1);
                                            value2.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d[2]));
                                        }
                                        // Indexing [1] is safe here, because d is non-null only
                                        // when the split produced at least two parts.
                                        final String[] tm = dateParts[1].split(":");
                                        if (tm.length == 3) {
                                            value2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tm[0]));
                                            value2.set(Calendar.MINUTE, Integer.parseInt(tm[1]));
                                            value2.set(Calendar.SECOND, Integer.parseInt(tm[2]));
                                            // Milliseconds are zeroed because the format carries
                                            // only whole seconds.
                                            value2.set(Calendar.MILLISECOND, 0);
                                        }
                                    }
                                }
                                value = value2;
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Only the first text after a start tag counts; the reset stops later
                    // whitespace text from overwriting the field or value.
                    typeValue = 0;
                    break;
                case XmlPullParser.END_TAG:
                    // An empty string Value has no text event.
                    if (typeValue == 2 && "xs:string".equals(type)) {
                        value = "";
                    }
                    typeValue = 0;
                    break;
                }
                // A finished value goes into a map only once a key is pending; in a list it is
                // appended in document order. The marker is turned back into null at this point.
                if (value != null) {
                    if (object instanceof Map<?, ?> && field != null) {
                        @SuppressWarnings("unchecked")
                        final Map<String, Object> map = (Map<String, Object>) object;
                        map.put(field, value == NULL_OBJECT ? null : value);
                        value = null;
                        field = null;
                    }
                    else if (object instanceof List<?>) {
                        @SuppressWarnings("unchecked")
                        final List<Object> lst = (List<Object>) object;
                        lst.add(value == NULL_OBJECT ? null : value);
                        value = null;
                    }
                }
                // Advances here so each branch above handles exactly one event.
                eventType = xpp.next();
            }
            return true;
        } catch (final XmlPullParserException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes one typed Value element; null is written as xs:nil.
     */
    private static String storeValue(final Object value) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<Value xsi:type=\"");
        if (value == null) {
            sb.append("xs:nil\">null");
        } else if (value instanceof Number) {
            sb.append("xs:decimal\">");
            sb.append(value.toString());
        } else if (value instanceof Boolean) {
            sb.append("xs:boolean\">");
            sb.append(value.toString());
        } else if (value instanceof Calendar) {
            sb.append("xs:dateTime\">");
            final Calendar dt = (Calendar) value;
            // Adds 1 because Calendar months are zero-based, so index 0 prints as 01. The output
            // has no milliseconds or zone, matching what load parses.
            sb.append(String.format("%d-%02d-%02dT%02d:%02d:%02d", dt.get(Calendar.YEAR), dt.get(Calendar.MONTH) + 1,
                    dt.get(Calendar.DAY_OF_MONTH), dt.get(Calendar.HOUR_OF_DAY), dt.get(Calendar.MINUTE), dt.get(Calendar.SECOND)));
        } else if (value instanceof ByteBuffer) {
            final ByteBuffer data = (ByteBuffer) value;
            sb.append("d4p1:Picture\"  xmlns:d4p1=\"http://v8.1c.ru/8.1/data/ui\"  t=\"false\">");
            String v64 = Base64.encodeToString(data.array(), Base64.DEFAULT);
            try {
                if (v64.contains(">") || v64.contains("<")) {
                    v64 = URLEncoder.encode(v64, "UTF-8");
                }
            } catch (final UnsupportedEncodingException e) {
            }
            sb.append(v64);
        } else if (value instanceof String) {
            String vstr;
            sb.append("xs:string\">");
            vstr = value.toString();
            // URLEncoder uses form encoding: "a b&c" becomes "a+b%26c", and URLDecoder in load
            // turns it back. This also keeps <, > and & out of the XML text.
            try {
                // Every string is URL-encoded, as load URL-decodes every string.
                vstr = URLEncoder.encode(vstr, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
            }
            sb.append(vstr);
        } else if (value instanceof Map<?, ?>) {
            sb.append("Map\">");
            // Map and Array bodies are written recursively, and load's Map and Array branches read
            // them back through nested calls.
            sb.append(storeContent((Map<?, ?>) value));
        } else if (value instanceof List<?>) {
            sb.append("Array\">");
            sb.append(storeArray((List<?>) value));
        }
        sb.append("</Value>");
        return sb.toString();
    }

    /**
     * Writes one Value element per element, in list order, with no wrapper; an empty list yields
     * an empty string.
     */
    private static String storeArray(final List<?> map) {
        final StringBuilder sb = new StringBuilder();
        for (final Object key : map) {
            sb.append(storeValue(key));
        }
        return sb.toString();
    }

    /**
     * Writes one pair per entry, in the map's iteration order. Keys go through toString, so
     * non-string keys come back as strings after load.
     */
    private static String storeContent(final Map<?, ?> map) {
        final StringBuilder sb = new StringBuilder();
        for (final Object key : map.keySet()) {
            sb.append("<pair>");
            // The key text is XML-escaped; the parser unescapes it.
            sb.append("<Key xsi:type=\"xs:string\">" + TextUtils.htmlEncode(key.toString()) + "</Key>");
            sb.append(storeValue(map.get(key)));
            sb.append("</pair>");
        }
        return sb.toString();
    }

    /**
     * Wraps a map or list in a root element that declares the xs and xsi prefixes used by every
     * Value type. Any other object is returned as its toString() text, with no XML around it.
     */
    public static String store(final Object object) {
        final StringBuilder sb = new StringBuilder();
        if (object instanceof Map) {
            sb.append("<Map xmlns=\"http://v8.1c.ru/8.1/data/core\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            sb.append(storeContent((Map<?, ?>) object));
            sb.append("</Map>");
        } else if (object instanceof List) {
            sb.append("<Array xmlns=\"http://v8.1c.ru/8.1/data/core\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            sb.append(storeArray((List<?>) object));
            sb.append("</Array>");
        } else {
            return object.toString();
        }
        return sb.toString();
    }

    /**
     * Same output as store but without the namespace declarations. Objects that are neither a map
     * nor a list yield an empty string.
     */
    public static String storeraw(final Object object) {
        final StringBuilder sb = new StringBuilder();
        if (object instanceof Map) {
            sb.append("<Map>");
            sb.append(storeContent((Map<?, ?>) object));
            sb.append("</Map>");
        } else if (object instanceof List) {
            sb.append("<Array>");
            sb.append(storeArray((List<?>) object));
            sb.append("</Array>");
        }
        return sb.toString();
    }

}
