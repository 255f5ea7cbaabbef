/*
 * Runs one small callback against a single stored target, chosen by the kind byte, and casts the
 * target to the type that kind expects. Kinds 0 to 6 forward a dialog dismissal, flush a binder,
 * run pending actions, hand over a pending value, notify a client, set a sign-out message on a
 * client and report a failed connection. Kind 13 passes the device country. A target whose type
 * does not match its kind makes the cast throw ClassCastException.
 */
package unnamed;

public final class DispatchRunnable implements Runnable {
    public final byte kind;
    public final Object target;

    /**
     * Stores only the controller as the target, with the kind fixed at 7; the owner argument is
     * not kept.
     */
    public DispatchRunnable(ChannelOwner channelOwner, ChannelController channelController) {
        this.kind = 7;
        this.target = channelController;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DialogOwnerFragment dialogOwnerFragment = (DialogOwnerFragment) this.target;
                dialogOwnerFragment.dismissListener.onDismiss(dialogOwnerFragment.dialog);
                break;
            case 1:
                DeferredBinder deferredBinder = (DeferredBinder) this.target;
                // Flushes only while a binder is attached; otherwise the run does nothing.
                if (deferredBinder.attached != null) {
                    deferredBinder.flush();
                }
                break;
            case 2:
                ((PendingActionQueue) this.target).runPending(true);
                break;
            case 3: {
                Object obj;
                // The value is read and the slot is reset to NOT_SET under the lock, so each
                // posted value is handed over once. setValue runs after the lock is released.
                synchronized (((PendingValueHolder) this.target).lock) {
                    obj = ((PendingValueHolder) this.target).pendingValue;
                    ((PendingValueHolder) this.target).pendingValue = PendingValueHolder.NOT_SET;
                }
                ((PendingValueHolder) this.target).setValue(obj);
                break;
            }
            case 4:
                ((ConnectedClient) this.target).notifyListener();
                break;
            case 5:
                TunnelController tunnelController = ((ConnectedClient) ((SidecarState) this.target).listener).client;
                tunnelController.setServerName(tunnelController.getClass().getName().concat(" disconnecting because it was signed out."));
                break;
            case 6:
                ((StatusReporter) this.target).listener.report(new com.google.android.gms.common.ConnectionResult(4));
                break;
            case 13: {
                // storeCountry: the device's country (ISO 3166 code, upper case), null when unset.
                String country = java.util.Locale.getDefault().getCountry().toUpperCase(java.util.Locale.ROOT);
                ((ReplyAdapter) this.target).accept(country.length() != 0 ? country : null);
                break;
            }
            // Any kind other than 0 to 6 and 13 throws a NullPointerException.
            default:
                throw null;
        }
    }

    public DispatchRunnable(Object obj, byte kind) {
        this.kind = kind;
        this.target = obj;
    }
}
