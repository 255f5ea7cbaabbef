package unnamed;

/** Receives what the baseline profile installer reports: a compressed profile asset, and result codes. */
public interface InstallDiagnostics {
    void onCompressedProfile();

    void onResult(int code, Object data);
}
