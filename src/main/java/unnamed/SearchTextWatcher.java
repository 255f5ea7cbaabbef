package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.SearchView;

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
		SearchView searchView = this.searchView;
		// The current query text is stored on the view before the visibility updates read it.
		boolean empty = TextUtils.isEmpty(searchView.b0 = searchView.s.getText());
		searchView.p(!empty);
		boolean a0 = searchView.a0;
		// 8 is View.GONE and 0 View.VISIBLE; z is shown and x hidden only when a0 is set, Q is
		// clear and the text is empty.
		int visibility = 8;
		if (a0 && !searchView.Q && empty) {
			searchView.x.setVisibility(8);
			visibility = 0;
		}
		searchView.z.setVisibility(visibility);
		searchView.l();
		searchView.o();
		// result unused; fails on a null sequence
		s.toString();
	}

	@Override
	public final void afterTextChanged(Editable s) {
	}
}
