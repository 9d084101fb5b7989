/*
 * Preference saved state that carries an extra Bundle. The Bundle is written after the superclass
 * data and read back in that order by ParcelCreator(0), its CREATOR.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

public final class SettingsSavedState extends Preference.BaseSavedState {
	public static final Parcelable.Creator<SettingsSavedState> CREATOR = new ParcelCreator(0);
	public Bundle state;
	
	public SettingsSavedState(Parcel parcel) {
		super(parcel);
	}
	
	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeBundle(state);
	}
	
	public SettingsSavedState(Parcelable superState) {
		super(superState);
	}
}
