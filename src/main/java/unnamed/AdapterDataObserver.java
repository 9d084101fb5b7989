/*
 * Forwards both the change and the invalidation callbacks of an adapter to the owning
 * ScrollableViewPager, which handles each by calling its refresh method.
 */
package unnamed;

import android.database.DataSetObserver;

import com.meltara.smartnotify.ScrollableViewPager;

/**
 * An Adapter listener tracking content updates.
 */
public final class AdapterDataObserver extends DataSetObserver {
	public final ScrollableViewPager owner;

	public AdapterDataObserver(ScrollableViewPager owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onChanged() {
		owner.refresh();
	}

	@Override
	public void onInvalidated() {
		owner.refresh();
	}
}
