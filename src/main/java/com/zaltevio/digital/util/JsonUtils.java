package com.zaltevio.digital.util;

import android.text.TextUtils;

import com.google.a.f;
import com.google.a.g;
import com.google.a.p;
import com.google.a.t;

import java.util.ArrayList;

public class JsonUtils {

    public static <T> T fromJson(String json, Class<T> classOfT) {
        f gson = new g().a().b();
        T result = null;
        try {
            if (!TextUtils.isEmpty(json)) {
                result = gson.a(json, classOfT);
            }
        } catch (t e) {
            e.printStackTrace();
        } catch (p e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String toJson(Object src) {
        String strRet = null;
        g gb = new g();
        gb.a();
        f objGson = gb.b();
        strRet = objGson.a(src);
        return strRet;
    }

    public static <T> ArrayList<T> fromJsonList(String jsonString, final Class<T> cls) {
        ArrayList<T> list = null;
        f gson = new g().a().b();
        try {
            if(!TextUtils.isEmpty(jsonString)) {
                list = gson.a(jsonString, com.google.a.c.a_2.a(ArrayList.class, cls).b());
            }
        } catch (t e) {
            e.printStackTrace();
        } catch (p e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
