/*
 * Layout parameters with extra weight, order, selected and visible fields; both constructors leave
 * these at 0 and false.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ExtendedLayoutParams extends ViewGroup.LayoutParams {
	public float weight;
	
	public int order;
	public boolean selected;
	public boolean visible;

	public ExtendedLayoutParams(Context c, AttributeSet a) {
		super(c, a);
	}

	public ExtendedLayoutParams(int w, int h) {
		super(w, h);
	}
}
