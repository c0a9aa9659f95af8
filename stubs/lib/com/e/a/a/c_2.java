// Stand-in for com.google.gson.annotations.SerializedName (obfuscated as com.e.a.a.c_2). Real
// Gson reads its own annotation, not this one; the app's field names already match their keys.
package com.e.a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface c_2 {
    String a();
}
