// Stand-in for me.drakeet.materialdialog.MaterialDialog (obfuscated as c.a.a.a_2): a content view and title shown in a framework AlertDialog.
package c.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class a_2 {

    private final Context context;
    private View content;
    private CharSequence title;
    private boolean cancelOnTouchOutside;
    private AlertDialog dialog;

    public a_2(Context context) {
        this.context = context;
    }

    /** setContentView */
    public a_2 a(View view) {
        content = view;
        return this;
    }

    /** setCanceledOnTouchOutside */
    public a_2 a(boolean cancel) {
        cancelOnTouchOutside = cancel;
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
        return this;
    }

    /** setTitle */
    public a_2 a(CharSequence title) {
        this.title = title;
        if (dialog != null) {
            dialog.setTitle(title);
        }
        return this;
    }

    /** show */
    public void a() {
        if (dialog == null) {
            if (content != null && content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            // A plain framework AlertDialog is built here, without the library's own material
            // layout and buttons.
            dialog = new AlertDialog.Builder(context).setTitle(title).setView(content).create();
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        }
        dialog.show();
    }

    /** dismiss */
    public void b() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
