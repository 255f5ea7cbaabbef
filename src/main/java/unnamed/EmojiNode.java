package unnamed;

import android.util.SparseArray;

/** A node of the emoji lookup trie: children by code point, and the emoji that ends here. */
public final class EmojiNode {
    public final SparseArray<EmojiNode> children;
    public EmojiEntry data;

    public EmojiNode(int size) {
        this.children = new SparseArray<>(size);
    }

    /** Files entry under its code points start through end, one level per code point. */
    public void put(EmojiEntry entry, int start, int end) {
        int codepoint = entry.codepointAt(start);
        EmojiNode node = children.get(codepoint);
        if (node == null) {
            node = new EmojiNode(1);
            children.put(codepoint, node);
        }
        if (end > start) {
            node.put(entry, start + 1, end);
        } else {
            node.data = entry;
        }
    }
}
