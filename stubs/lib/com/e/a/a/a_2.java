// Stand-in for com.google.gson.annotations.Expose (obfuscated as com.e.a.a.a_2): a marker that
// the real Gson behind com.e.a.e_2 does not read.
package com.e.a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface a_2 {
}
