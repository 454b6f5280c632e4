/*
 * Thin wrappers over Gson with nulls serialized. The readers return null, rather than throwing, on
 * empty input or any parse failure, after printing the stack trace.
 */
package com.zaltevio.digital.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class JsonUtils {

    /**
     * Null or empty json returns null without parsing. Any exception during parsing is printed and
     * also yields null.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        T result = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                result = gson.fromJson(json, classOfT);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null fields are written as JSON null rather than left out.
     */
    public static String toJson(Object src) {
        return new GsonBuilder().serializeNulls().create().toJson(src);
    }

    public static <T> ArrayList<T> fromJsonList(String jsonString, final Class<T> cls) {
        ArrayList<T> list = null;
        Gson gson = new GsonBuilder().serializeNulls().create();
        try {
            if(!TextUtils.isEmpty(jsonString)) {
                // The parameterized ArrayList type makes Gson build elements of cls rather than
                // generic maps. Empty or failed input returns null, not an empty list.
                list = gson.fromJson(jsonString, TypeToken.getParameterized(ArrayList.class, cls).getType());
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
