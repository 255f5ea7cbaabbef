package unnamed;

/** A plugin that also follows the activity the engine is attached to (Flutter's ActivityAware). */
public interface ActivityAwarePlugin {
    void onAttachedToActivity(ActivityBinding binding);

    void onDetachedFromActivity();

    void onReattachedToActivityForConfigChanges(ActivityBinding binding);
}
