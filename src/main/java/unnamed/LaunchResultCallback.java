package unnamed;

/** Gets the result of a launch made through HostActivity.registerForResult (AndroidX's ActivityResultCallback). */
public interface LaunchResultCallback {
    void onResult(Object result);
}
