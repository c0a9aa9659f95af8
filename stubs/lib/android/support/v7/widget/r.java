// Stand-in for android.support.v7.widget.AppCompatPopupWindow (obfuscated as r): the framework PopupWindow.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.PopupWindow;

public class r extends PopupWindow {
    public r(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
