package unnamed;

/**
 * The styleable parseStyleOptions reads (indexes 0, 8, 9 and 10). Its attribute ids are not known
 * in this tree, so the 11 slots hold no attribute and every option takes its default.
 */
public final class StyleableAttrs {
    public static final int[] OPTIONS = new int[11];

    private StyleableAttrs() {
    }
}
