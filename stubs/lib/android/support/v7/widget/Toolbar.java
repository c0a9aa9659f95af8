// Stand-in for android.support.v7.widget.Toolbar: the framework Toolbar, so an activity can make it its action bar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
