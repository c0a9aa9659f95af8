// Stand-in for com.facebook.rebound.SimpleSpringListener (obfuscated as com.d.a.d_2).
package com.d.a;

public class d_2 {
    /** onSpringUpdate */
    public void a(e_2 spring) {
    }
}
