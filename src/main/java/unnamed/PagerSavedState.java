/*
 * Saved state for a pager that adds the current page position and a nested Parcelable to the
 * superclass state. The Parcel constructor reads the fields in the same order writeToParcel writes
 * them, so the two must change together. CREATOR rebuilds instances from a parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public final class PagerSavedState extends AbsSavedState {

        public int position;
        public Parcelable state;
        public PagerSavedState(Parcelable superState) {
            super(superState);
        }

        public PagerSavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            // Without a loader, the nested Parcelable is read with this class's own class loader.
            if (loader == null) {
                loader = getClass().getClassLoader();
            }
            position = in.readInt();
            state = in.readParcelable(loader);
        }
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
            out.writeParcelable(state, flags);
        }
        @Override
        public String toString() {
            return "FragmentPager.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " position=" + position + "}";
        }

        public static final Creator<PagerSavedState> CREATOR =
                new ParcelableCreator(1);
}
