package unnamed;

import android.database.DataSetObserver;

/**
 * An Adapter listener tracking content updates.
 */
public final class AdapterDataObserver extends DataSetObserver {
	public final TabPager owner;

	public AdapterDataObserver(TabPager owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Content changes and invalidation both trigger a full refresh.
	 */
	@Override
	public void onChanged() {
		owner.refresh();
	}

	@Override
	public void onInvalidated() {
		owner.refresh();
	}
}
