package unnamed;

import android.content.Intent;

/** An activity result: the result code and the returned intent. */
public final class IntentResult {
    public final Intent data;
    public final int resultCode;

    public IntentResult(Intent data, int resultCode) {
        this.data = data;
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        return "ActivityResult{resultCode=" + this.resultCode + ", data=" + this.data + '}';
    }
}
