package unnamed;

/** An attribute of a text range in a semantics label: spell it out (SPELLOUT) or its locale (LOCALE). */
public class TextAttribute {
    public enum Type {
        SPELLOUT,
        LOCALE
    }

    public final int start;
    public final int end;
    public final Type type;

    public TextAttribute(int start, int end, Type type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }
}
