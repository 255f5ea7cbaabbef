package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.graphics.drawable.IconCompat;

/** One launcher shortcut as ShortcutPublisher fills it in; built by AndroidX's ShortcutInfoCompat. */
public final class ShortcutBuilder {
    public Context context;
    public String id;
    public CharSequence shortLabel;
    public CharSequence longLabel;
    public int rank;
    public IconCompat icon;
    public Intent[] intents;

    /** Needs API 25, where ShortcutManager exists. */
    public ShortcutInfo toShortcutInfo() {
        return new ShortcutInfoCompat.Builder(context, id).setShortLabel(shortLabel).setLongLabel(longLabel)
                .setRank(rank).setIcon(icon).setIntents(intents).build().toShortcutInfo();
    }
}
