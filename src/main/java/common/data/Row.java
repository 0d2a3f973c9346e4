/*
 * A HashMap for one row, with getters that convert values. A missing or null key reads as "".
 * Numbers are read through BigDecimal, with a blank value giving zero. Dates are parsed with a
 * pattern chosen by length, and JSON text is parsed into JSONObject.
 */
package common.data;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 一行数据
 */
public class Row extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String getString(String key) {
        Object value = get(key);
        // Missing keys and null values both give "", so the getters below never see null.
        return value == null ? "" : value.toString();
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String s = getString(key).trim();
        // " 12.5 " gives 12.5 and a blank value gives 0. Text that is not a number throws
        // NumberFormatException.
        return s.equals("") ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public long getLong(String key) {
        // longValue drops the fraction, so "12.9" gives 12. getInteger, getDouble and getFloat
        // convert the same BigDecimal.
        return getBigDecimal(key).longValue();
    }

    public int getInteger(String key) {
        return getBigDecimal(key).intValue();
    }

    public double getDouble(String key) {
        return getBigDecimal(key).doubleValue();
    }

    public float getFloat(String key) {
        return getBigDecimal(key).floatValue();
    }

    public boolean getBoolean(String key) {
        String s = getString(key);
        // Only "1" or a case-insensitive "true" gives true. "yes", "0" and missing keys give
        // false.
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    public Date getDate(String key) {
        Object value = get(key);
        if (value instanceof Date) {
            return (Date) value;
        }
        String s = getString(key);
        if (s.equals("")) {
            return null;
        }
        try {
            // Text longer than 10 characters is parsed with the date-time pattern, and shorter
            // text with the date-only pattern.
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            // The checked ParseException is rethrown unchecked, with both the key and the value in
            // the message.
            throw new IllegalArgumentException(key + "不是日期：" + s);
        }
    }

    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        String s = getString(key);
        // An empty value gives a new empty object, not null. JSON text that is not an object makes
        // the parse throw.
        return s.equals("") ? new JSONObject() : JSONObject.parseObject(s);
    }

    public ArrayList<Object> toList(ArrayList<String> fields) {
        ArrayList<Object> list = new ArrayList<>();
        for (String field : fields) {
            // A missing field adds null, so positions stay aligned with the field list.
            list.add(get(field));
        }
        return list;
    }

    public JSONObject toJsonObject() {
        return new JSONObject(this);
    }
}
