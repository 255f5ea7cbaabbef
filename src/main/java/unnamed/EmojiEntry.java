package unnamed;

/** One emoji of a metadata repo (a PlatformViewHost in its emoji role): entry index of its list. */
public final class EmojiEntry {
    public final PlatformViewHost repo;
    public final int index;

    public EmojiEntry(PlatformViewHost repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    /** The entry's table: element index of the list's vector at field 6. */
    public EmojiTable item() {
        EmojiTable list = (EmojiTable) repo.first;
        int vector = list.offset(6) + list.position;
        vector += list.buffer.getInt(vector) + 4;
        int element = vector + index * 4;
        return new EmojiTable(list.buffer, element + list.buffer.getInt(element));
    }

    /** The code point at i of the entry's sequence (vector field 16); 0 when absent. */
    public int codepointAt(int i) {
        EmojiTable item = item();
        int field = item.offset(16);
        if (field == 0) {
            return 0;
        }
        int vector = field + item.position;
        vector += item.buffer.getInt(vector) + 4;
        return item.buffer.getInt(vector + i * 4);
    }
}
