// Stand-in for com.facebook.rebound.SpringSystem (obfuscated as com.d.a.i): a real Rebound
// BaseSpringSystem run by a SynchronousLooper (Rebound's own create() needs Android's Choreographer).
package com.d.a;

import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SynchronousLooper;

public class i {
    private final BaseSpringSystem system;

    private i() {
        system = new BaseSpringSystem(new SynchronousLooper());
    }

    /** create */
    public static i c() {
        return new i();
    }

    /** createSpring */
    public e_2 b() {
        return new e_2(system.createSpring());
    }
}
