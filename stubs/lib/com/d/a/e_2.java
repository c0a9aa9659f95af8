// Stand-in for com.facebook.rebound.Spring (obfuscated as com.d.a.e_2): hands on to the real Spring.
package com.d.a;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;

public class e_2 {
    private final Spring spring;

    e_2(Spring spring) {
        this.spring = spring;
    }

    /** addListener */
    public e_2 a(final d_2 listener) {
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring s) {
                listener.a(e_2.this);
            }
        });
        return this;
    }

    /** getCurrentValue */
    public double b() {
        return spring.getCurrentValue();
    }

    /** setEndValue */
    public e_2 a(double endValue) {
        spring.setEndValue(endValue);
        return this;
    }
}
