// Stand-in for com.google.gson.Gson (obfuscated as com.e.a.e_2): hands on to the real Gson.
package com.e.a;

import java.lang.reflect.Type;

public class e_2 {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    /** fromJson */
    public <T> T a(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
