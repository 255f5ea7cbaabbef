package unnamed;

/** A LOCALE text attribute: the range's language tag. */
public final class LocaleTextAttribute extends TextAttribute {
    public final String locale;

    public LocaleTextAttribute(int start, int end, String locale) {
        super(start, end, Type.LOCALE);
        this.locale = locale;
    }
}
