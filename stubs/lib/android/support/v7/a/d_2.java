// Stand-in for android.support.v7.app.AppCompatActivity (obfuscated as d_2): a framework Activity with the support-style action bar and fragment manager accessors.
package android.support.v7.a;

import android.app.Activity;
import android.support.v4.b.q;
import android.widget.Toolbar;

public class d_2 extends Activity {

    /** getSupportActionBar: a wrapper that ignores calls when the window has no action bar. */
    public a g() {
        return new a(this);
    }

    /** getSupportFragmentManager. */
    public q f() {
        return new q(getFragmentManager(), this);
    }

    /** setSupportActionBar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
