package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SearchViewText;

public final class SearchTextWatcher implements TextWatcher {
	public final SearchView searchView;

	public SearchTextWatcher(SearchView searchView) {
		this.searchView = searchView;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Stores the query text and updates the submit, voice and close buttons and the submit
		// area; the served SearchView keeps that update package-private, so SearchViewText
		// reaches it.
		SearchViewText.onTextChanged(this.searchView, s);
	}

	@Override
	public final void afterTextChanged(Editable s) {
	}
}
