package unnamed;

import android.os.Handler;

/** Owner of the handler its tasks are posted to. */
public class Host {
    public final Handler handler;

    public Host(Handler handler) {
        this.handler = handler;
    }
}
