package unnamed;

import java.util.Locale;

import kotlin.jvm.functions.Function1;

/** Label of a cleanup shortfall in log lines, e.g. "core_retained". */
public final class ShortfallLabel implements Function1<Object, CharSequence> {
    public final int kind;

    public ShortfallLabel(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Object shortfall) {
        return ((CleanupShortfall) shortfall).name().toLowerCase(Locale.ROOT);
    }
}
