package unnamed;

import android.hardware.display.VirtualDisplay;

/** A platform view shown on a virtual display (Flutter's VirtualDisplayController). */
public final class VirtualDisplayHolder {
    public final VirtualDisplay display;

    public VirtualDisplayHolder(VirtualDisplay display) {
        this.display = display;
    }
}
