package unnamed;

import android.view.View;

/**
 * Thin static wrappers over View state description accessors.
 */
public abstract class ViewStateHelper
{
	public static CharSequence getStateDescription(View view)
	{
		return view.getStateDescription();
	}

	public static void setStateDescription(View view, CharSequence description)
	{
		view.setStateDescription(description);
	}
}
