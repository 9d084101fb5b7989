/*
 * Content observer that turns data-change notifications into refresh work on its owning activity's
 * controller, with the constructor's mode choosing the reaction. Depending on that mode and on the
 * controller's own mode, it posts a debounced handler message, refreshes directly while the
 * activity is resumed, or sets pending flags on the activity when it is paused. Activity states
 * other than resumed (1) and paused (0) drop the change.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

public final class ContentChangeObserver extends ContentObserver
{
	public final int mode;
	public final BaseActivity owner;

	public ContentChangeObserver(BaseActivity owner, Handler handler, int mode)
	{
		super(handler);
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final boolean deliverSelfNotifications()
	{
		// Every mode falls through to default, so self notifications are always delivered.
		switch (mode)
		{
			default:
				return true;
		}
	}

	@Override
	public final void onChange(boolean selfChange)
	{
		switch (mode)
		{
			case 0:
			{
				super.onChange(selfChange);
				AppController controller = owner.controller;
				if (controller.handler == null)
					return;
				switch (controller.mode)
				{
					case 2:
					case 5:
					{
						// Removing before re-posting debounces: a burst of changes within 2000 ms
						// ends in a single 159 message.
						controller.handler.removeMessages(159);
						owner.controller.handler.sendEmptyMessageDelayed(159, 2000L);
						break;
					}

					case 0:
					{
						// When the activity is not resumed (1) but paused (0) the refresh is deferred
						// to onResume through pendingRefresh; any other state drops it.
						if (owner.resumedState == 1 && !owner.controller.sections[2].loading)
							controller.refreshList();
						else if (owner.resumedState == 0)
							owner.pendingRefresh = true;
						break;
					}
				}
				break;
			}

			case 1:
			{
				super.onChange(selfChange);
				// A resumed activity gets message 154 at once; a paused one records all three
				// pending flags instead, and any other state drops the change.
				if (owner.resumedState == 1)
					owner.controller.handler.sendEmptyMessage(154);
				else if (owner.resumedState == 0)
				{
					owner.pendingStart = true;
					owner.pendingRefresh = true;
					owner.pendingSync = true;
				}
				break;
			}

			case 2:
			{
				if (owner.controller.handler == null)
					return;
				// Message 153 is only scheduled when refreshLevel is above zero and autoRefresh is
				// on, using the same remove-then-delay debounce.
				if (AppSettings.refreshLevel > 0 && AppSettings.autoRefresh)
				{
					owner.controller.handler.removeMessages(153);
					owner.controller.handler.sendEmptyMessageDelayed(153, 2000L);
				}
				super.onChange(selfChange);
				break;
			}

			default:
			{
				super.onChange(selfChange);
				AppController controller = owner.controller;
				if (controller.handler == null)
					return;
				switch (controller.mode)
				{
					case 5:
					case 2:
					case 3:
					{
						controller.handler.removeMessages(159);
						owner.controller.handler.sendEmptyMessageDelayed(159, 2000L);
						break;
					}

					case 0:
					{
						// Unlike mode 0, the resumed case calls refreshData and the paused case
						// sets pendingSync rather than pendingRefresh.
						if (owner.resumedState == 1)
							controller.refreshData();
						else if (owner.resumedState == 0)
							owner.pendingSync = true;
						break;
					}
				}
			}
		}
	}
}
