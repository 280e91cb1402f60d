/*
 * Converts JSON text into a small tree of JSObject nodes and back. parse lets org.json's tokener
 * read one value and rejects trailing text, and convert copies the result recursively: objects
 * keep key order in a LinkedHashMap, strings become JSString, numbers and booleans become JSNumber
 * holding their text. Every node answers the same accessors, so callers can ask an array or string
 * for a key and get null or a default rather than a cast error. toJSON writes the tree back, and
 * load and save move it through the library's private files.
 */
package com.jirbo.adcolony;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The library's JSON values. org.json reads the text and quotes strings; these classes hold what
 * was read. JSObject is a JSON object and the base type of every value.
 */
class JSON
{
    /** Gives the value of the text, or null when the text is not JSON. **/
    static JSObject parse(String text)
    {
        try
        {
            JSONTokener tokener = new JSONTokener(text);
            JSObject result = convert(tokener.nextValue());
            // One value must cover the whole text: "{} x" reads {} and then finds x left over,
            // giving null.
            if (tokener.more()) return null;
            return result;
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    /** Reads and parses a private file; a missing file throws. **/
    static JSObject load(String filename) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataDownloader.copy(AdColony.openPrivateInputFile(filename), bytes, null);
        return parse(bytes.toString("UTF-8"));
    }

    static JSObject convert(Object value) throws JSONException
    {
        // JSON null becomes Java null, which set stores as a key with no value: contains is then
        // true while get is null, and toJSON writes null.
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof String) return new JSString((String) value);
        // Numbers arrive as org.json's Java values and keep their Java text; true and false share
        // this class, so getInt on them falls back to the default.
        if (value instanceof Number || value instanceof Boolean) return new JSNumber(value.toString());
        if (value instanceof JSONArray)
        {
            JSONArray source = (JSONArray) value;
            JSArray array = new JSArray();
            for (int i = 0; i < source.length(); i++)
                array.add(convert(source.get(i)));
            return array;
        }
        JSONObject source = (JSONObject) value;
        JSObject object = new JSObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            object.set(key, convert(source.get(key)));
        }
        return object;
    }

    static String toJSON(JSObject value)
    {
        return value == null ? "null" : value.toJSON();
    }

    static class JSObject
    {
        LinkedHashMap<String,JSObject> members = new LinkedHashMap<String,JSObject>();

        JSObject get(String key) { return members.get(key); }
        /**
         * Only JSArray has elements; every other node answers null.
         */
        JSObject get(int index) { return null; }

        void set(String key, JSObject value) { members.put(key, value); }
        void set(String key, String value) { members.put(key, value == null ? null : new JSString(value)); }
        void set(String key, long value) { members.put(key, new JSNumber(value)); }

        boolean contains(String key) { return members.containsKey(key); }
        Iterable<String> keys() { return members.keySet(); }
        int count() { return members.size(); }

        String getString(String key) { return getString(key, null); }

        String getString(String key, String default_value)
        {
            JSObject value = get(key);
            // Uses toString, so a string member gives its bare text while an object or array
            // member gives its JSON text.
            return value == null ? default_value : value.toString();
        }

        int getInt(String key) { return getInt(key, 0); }

        int getInt(String key, int default_value)
        {
            JSObject value = get(key);
            if (value == null) return default_value;
            try
            {
                // Goes through double so "3.7" reads as 3 and " 12 " as 12; text that isn't a
                // number gives the default.
                return (int) Double.parseDouble(value.toString().trim());
            }
            catch (NumberFormatException e)
            {
                return default_value;
            }
        }

        int toInt()
        {
            try
            {
                return (int) Double.parseDouble(toString().trim());
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }

        public String toString() { return toJSON(); }

        /**
         * A comma goes before every key but the first, detected by the builder holding only the
         * opening brace.
         */
        String toJSON()
        {
            StringBuilder text = new StringBuilder("{");
            for (String key : members.keySet())
            {
                if (text.length() > 1) text.append(',');
                text.append(JSONObject.quote(key)).append(':').append(JSON.toJSON(members.get(key)));
            }
            return text.append('}').toString();
        }

        /**
         * The file is closed even when the write fails.
         */
        void save(String filename) throws IOException
        {
            OutputStream out = AdColony.openPrivateOutputFile(filename);
            try
            {
                out.write(toJSON().getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
        }
    }

    static class JSArray extends JSObject
    {
        /**
         * Arrays keep their values here; the inherited members map stays empty, so keyed lookups
         * on an array find nothing.
         */
        ArrayList<JSObject> elements = new ArrayList<JSObject>();

        void add(JSObject value) { elements.add(value); }
        void add(String value) { elements.add(value == null ? null : new JSString(value)); }

        /**
         * Unlike getString(int, String), an index out of range throws.
         */
        JSObject get(int index) { return elements.get(index); }
        int count() { return elements.size(); }

        String getString(int index, String default_value)
        {
            if (index < 0 || index >= elements.size() || elements.get(index) == null) return default_value;
            return elements.get(index).toString();
        }

        String toJSON()
        {
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < elements.size(); i++)
            {
                if (i > 0) text.append(',');
                text.append(JSON.toJSON(elements.get(i)));
            }
            return text.append(']').toString();
        }
    }

    static class JSString extends JSObject
    {
        String value;

        JSString(String value_in) { value = value_in; }

        int count() { return 0; }
        public String toString() { return value; }
        /**
         * quote escapes and wraps the text, while toString gives it unquoted.
         */
        String toJSON() { return JSONObject.quote(value); }
    }

    /** A number, or another bare literal (true, false), kept as its JSON text. **/
    static class JSNumber extends JSObject
    {
        String literal;

        JSNumber(long value) { literal = Long.toString(value); }
        JSNumber(String literal_in) { literal = literal_in; }

        int count() { return 0; }
        String toJSON() { return literal; }
    }
}
