package unnamed;

/** Makes class and method names safe for one-token log frames. */
public final class NameFormat {
    private NameFormat() {
    }

    /** Every character other than a letter, digit, '_' or '$' becomes '_'. */
    public static String clean(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            boolean plain = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_' || ch == '$';
            builder.append(plain ? ch : '_');
        }
        return builder.toString();
    }
}
