/*
 * Publishes up to three dynamic launcher shortcuts in the fixed order connect, fastest, drive.
 * Labels come from items by id and are trimmed and cut to 25 characters; ids with a missing or
 * blank label are skipped. Each remaining entry becomes a builder with consecutive rank, a per-id
 * icon and an intent that opens MainActivity with the shortcut id as an extra. On API 25 and above
 * the built list replaces the app's dynamic shortcuts through ShortcutManager, and a false result
 * from that call ends the method early.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import st.nexoro.vpn.MainActivity;

public abstract class ShortcutPublisher {
    /**
     * This order sets the ranks: connect gets rank 0 when its label is present.
     */
    public static final List SHORTCUT_IDS = ListUtils.listOf(new String[]{"connect", "fastest", "drive"});

    public static void publishShortcuts(final Context context, LinkedHashMap items) {
        ArrayList resolved = new ArrayList();

        for (Iterator idIterator = SHORTCUT_IDS.iterator(); idIterator.hasNext(); ) {
            String id = (String) idIterator.next();
            String label = (String) items.get(id);
            CacheKey entry = null;
            if (label != null) {
                String trimmed = StringUtils.trim(label).toString();
                if (trimmed != null) {
                    // Labels longer than 25 characters are cut; a label that is empty after
                    // trimming yields no shortcut.
                    String shortened = StringUtils.take(trimmed, 25);
                    if (shortened.length() <= 0) {
                        shortened = null;
                    }

                    if (shortened != null) {
                        entry = new CacheKey(id, shortened);
                    }
                }
            }

            if (entry != null) {
                resolved.add(entry);
            }
        }

        ArrayList descriptors = new ArrayList(ListUtils.sizeOrDefault(resolved));
        int size = resolved.size();
        int rank = 0;
        int position = 0;
        while (position < size) {
            CacheKey entry = (CacheKey) resolved.get(position);
            position++;
            // rank only goes negative after int overflow, which the helper reports.
            if (rank < 0) {
                ListUtils.throwIndexOverflow();
                throw null;
            }

            String id = (String) entry.first;
            String label = (String) entry.second;
            ShortcutBuilder builder = new ShortcutBuilder();
            builder.context = context;
            builder.id = id;
            builder.shortLabel = label;
            builder.longLabel = label;
            builder.rank = rank;
            // connect and fastest have their own icons, and every other id, drive here, shares the
            // third.
            int iconRes = SharedHelpers.bothNullOrEqual(id, "connect") ? 2131230840
                    : SharedHelpers.bothNullOrEqual(id, "fastest") ? 2131230842 : 2131230841;
            builder.icon = IconCompat.createWithResource(context.getResources(), context.getPackageName(), iconRes);
            builder.intents = new Intent[]{(new Intent(context, MainActivity.class)).setAction("st.nexoro.vpn.action.SHORTCUT").putExtra("st.nexoro.vpn.extra.SHORTCUT_ID", id).addFlags(335544320)};
            // Labels are non-empty and the intent array is set just above, so neither check fails
            // for these entries.
            if (TextUtils.isEmpty(builder.shortLabel)) {
                ThrowHelper.throwIllegalArgumentMessage("Shortcut must have a non-empty label");
                return;
            }

            if (builder.intents == null || builder.intents.length == 0) {
                ThrowHelper.throwIllegalArgumentMessage("Shortcut must have an intent");
                return;
            }

            descriptors.add(builder);
            rank++;
        }

        List shortcuts = descriptors;
        // On API 32 and below the list is replaced by a copy, and the loop only requires each
        // builder to be non-null.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            List copy = new ArrayList(descriptors);
            int count = descriptors.size();

            for (int i = 0; i < count; ++i) {
                ((ShortcutBuilder) descriptors.get(i)).getClass();
            }

            shortcuts = copy;
        }

        // setDynamicShortcuts exists only from API 25 and replaces the whole set of dynamic
        // shortcuts with this list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ArrayList<ShortcutInfo> infos = new ArrayList<>(shortcuts.size());
            int count = shortcuts.size();

            for (int i = 0; i < count; ++i) {
                infos.add(((ShortcutBuilder) shortcuts.get(i)).toShortcutInfo());
            }

            if (!context.getSystemService(ShortcutManager.class).setDynamicShortcuts(infos)) {
                return;
            }
        }

        ViewHost.shortcutSaver(context).getClass();
        ViewHost.shortcutSaver(context).getClass();
        Iterator listeners = ((ArrayList) ViewHost.shortcutListeners(context)).iterator();
        if (listeners.hasNext()) {
            listeners.next().getClass();
            ThrowHelper.throwClassCast();
            return;
        }
    }
}
