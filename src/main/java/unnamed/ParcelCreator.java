/*
 * A Creator chosen by type. Type 0 rebuilds a SettingsSavedState, reading the superclass data in
 * its constructor and then the Bundle, the order writeToParcel writes them. Any other type defers
 * to ParcelImpl.CREATOR, and newArray follows the same split.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class ParcelCreator implements Parcelable.Creator {
	public final int type;
	
	public ParcelCreator(int type) {
		this.type = type;
	}
	
	@Override
	public final Object createFromParcel(Parcel parcel) {
		switch (type) {
			case 0:
				SettingsSavedState savedState = new SettingsSavedState(parcel);
				savedState.state = parcel.readBundle();
				return savedState;
			default:
				return ParcelImpl.CREATOR.createFromParcel(parcel);
		}
	}
	
	@Override
	public final Object[] newArray(int size) {
		switch (type) {
			case 0:
				return new SettingsSavedState[size];
			default:
				return new ParcelImpl[size];
		}
	}
}
