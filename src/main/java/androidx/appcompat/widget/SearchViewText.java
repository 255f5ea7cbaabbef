package androidx.appcompat.widget;

/** Reaches SearchView's package-private text-change update for a TextWatcher outside this package. */
public final class SearchViewText {
    private SearchViewText() {
    }

    public static void onTextChanged(SearchView searchView, CharSequence text) {
        searchView.onTextChanged(text);
    }
}
