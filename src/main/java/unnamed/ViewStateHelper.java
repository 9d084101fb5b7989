/*
 * Static wrappers around the platform state-description accessors on View and
 * AccessibilityNodeInfo, which need API level 30 or later.
 */
package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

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

	public static void setStateDescription(AccessibilityNodeInfo info, CharSequence description)
	{
		info.setStateDescription(description);
	}
}
