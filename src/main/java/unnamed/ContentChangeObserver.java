package unnamed;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * One observer class for several content sources; mode chooses how a change is turned into a
 * refresh.
 */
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
		// Every mode also reacts to changes this app made itself.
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
				ListController controller = owner.controller;
				// No handler means the controller is not set up, so the change is ignored.
				if (controller.handler == null)
					return;
				switch (controller.viewMode)
				{
					case 2:
					case 5:
					{
						// Removing before resending debounces bursts of changes into one refresh
						// two seconds after the last.
						controller.handler.removeMessages(159);
						owner.controller.handler.sendEmptyMessageDelayed(159, 2000L);
						break;
					}

					case 0:
					{
						// When the page is not in state 1 but in state 0 the refresh is deferred
						// by marking data stale; any other state drops it.
						if (owner.pageState == 1 && !owner.controller.panels[2].busy)
							controller.refreshList();
						else if (owner.pageState == 0)
							owner.listStale = true;
						break;
					}
				}
				break;
			}

			case 1:
			{
				super.onChange(selfChange);
				if (owner.pageState == 1)
					owner.controller.handler.sendEmptyMessage(154);
				else if (owner.pageState == 0)
				{
					owner.messagesStale = true;
					owner.listStale = true;
					owner.dataStale = true;
				}
				break;
			}

			case 2:
			{
				if (owner.controller.handler == null)
					return;
				// Only debounced when auto refresh is on and the refresh level is above zero.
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
				ListController controller = owner.controller;
				if (controller.handler == null)
					return;
				switch (controller.viewMode)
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
						if (owner.pageState == 1)
							controller.refreshData();
						else if (owner.pageState == 0)
							owner.dataStale = true;
						break;
					}
				}
			}
		}
	}
}
