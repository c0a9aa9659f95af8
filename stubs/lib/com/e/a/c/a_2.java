// Stand-in for com.google.gson.reflect.TypeToken (obfuscated as com.e.a.c.a_2): the type
// argument of the anonymous subclass.
package com.e.a.c;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class a_2<T> {
    private final Type type;

    protected a_2() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /** getType */
    public Type b() {
        return type;
    }
}
