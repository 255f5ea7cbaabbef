package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;

/** A fragment that may show its content in a dialog. */
public abstract class DialogOwnerFragment {
    public Dialog dialog;
    public boolean showsDialog;
    public DialogInterface.OnDismissListener dismissListener;
}
