package unnamed;

import java.io.Serializable;

/** Reports one profile install status to the installer form's diagnostics, on its executor. */
public final class PostStatusTask implements Runnable {
    public final EnginePluginRegistry registry;
    public final int code;
    public final Serializable data;

    public PostStatusTask(EnginePluginRegistry registry, int code, Serializable data) {
        this.registry = registry;
        this.code = code;
        this.data = data;
    }

    @Override
    public void run() {
        ((InstallDiagnostics) registry.engineHandle).onResult(code, data);
    }
}
