package unnamed;

import android.content.Intent;

/** Gets the activity's results (Flutter's ActivityResultListener); true when it handled one. */
public interface ActivityResultHandler {
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
