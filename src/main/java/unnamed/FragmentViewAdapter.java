/*
 * Looks views up through the delegate host when it reports itself available, otherwise in the
 * owner's dialog, returning null if neither exists. The adapter counts as available when the
 * delegate is available or the owner shows a dialog.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

public final class FragmentViewAdapter extends ViewHost {
  public final DialogOwnerFragment owner;
  public final ViewHost delegate;

  public FragmentViewAdapter(DialogOwnerFragment owner, ViewHost delegate) {
    this.owner = owner;
    this.delegate = delegate;
  }

  @Override
  public final View findView(int id) {
    ViewHost delegate = this.delegate;
    if (delegate.isHostAvailable()) {
      return delegate.findView(id);
    }
    Dialog dialog = owner.dialog;
    if (dialog != null) {
      return dialog.findViewById(id);
    }
    return null;
  }

  @Override
  public final boolean isHostAvailable() {
    return delegate.isHostAvailable() || owner.showsDialog;
  }
}
