/*
 * Creates saved-state objects from a Parcel. Kind 0 returns the shared AbsSavedState.EMPTY_STATE
 * after checking that the parcel's leading super state is null, and any other kind builds a
 * PagerSavedState. The two-argument form passes its class loader on, and the one-argument form
 * uses null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public final class ParcelableCreator implements Parcelable.ClassLoaderCreator {
	
	public final int kind;
	
	
	public ParcelableCreator(int k) {
		kind = k;
	}
	
	
	@Override
	public final Object createFromParcel(Parcel source) {
		switch(kind){
			case 0:
				// EMPTY_STATE has no super state, so a parcel that carries one is rejected.
				if (source.readParcelable((ClassLoader) null) != null) {
					throw new IllegalStateException("superState must be null");
				}
				return AbsSavedState.EMPTY_STATE;
			default:return new PagerSavedState(source, null);
		}
	}
	
		@Override
	public final Object createFromParcel(Parcel source, ClassLoader loader) {
		switch(kind){
			case 0:
				if (source.readParcelable((ClassLoader) loader) != null) {
					throw new IllegalStateException("superState must be null");
				}
				return AbsSavedState.EMPTY_STATE;
			default:return new PagerSavedState(source, loader);
		}
	}
	
	@Override
	public final Object[] newArray(int size) {
		switch(kind){
			case 0:return new AbsSavedState[size];
			default:return new PagerSavedState[size];
		}
	}
}
