/*
 * Holds one history entry (a call, SMS, MMS, app notification, calendar event or reminder, told
 * apart by type) together with its bound list views, and acts on it through the shared
 * AppController. Callers fill the public fields, then updateViews, updateIcon and loadCallLabel
 * turn type, flagBits, stateFlags and deliveryStatus into drawables, colors and label text. The
 * reply-box methods open and close editView, keep draftText in step with the saved drafts, and
 * hand text to sendReply. markRead, markSeen, saveReadState and delete write to the SMS, MMS or
 * call-log providers by the row _id kept in number. processAndDisplay, clearNotification and
 * resendMessage update the reminder database, the stored notification records and the controller's
 * lists.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meltara.smartnotify.CallRecord;
import com.meltara.smartnotify.ItemFrameLayout;
import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SNNotificationService;
import com.meltara.smartnotify.SMSCallLinearLayout;

import java.util.ArrayList;

import app.util.NPFog;

/**
 * Every field is public and assigned from outside, so each method works on whatever values were
 * last written; view methods return early while itemView is null.
 */
public final class HistoryItem {

	/**
	 * Appended to secondaryLine by updateViews only when stateFlags bit 0x800 is set and the
	 * status is not -13.
	 */
	public String detail;

	/**
	 * Index into controller.sections; it picks the section kind, items and adapter used by
	 * updateIcon, clearNotification and updateViews.
	 */
	public int listIndex;
	/**
	 * Chooses the tile color (slotIndex % 10) and is written into buildDescriptor; -1 brings back
	 * the add-person icon when the reply box closes, and -2 changes the key that resendMessage
	 * builds.
	 */
	public int slotIndex;
	/**
	 * May hold several addresses separated by ';', which sendReply splits; it is also the key for
	 * saved drafts.
	 */
	public String recipient;
	/**
	 * 0 shows the first-SIM icon and any value above 0 the second; it is also passed to send and
	 * removal calls.
	 */
	public int simSlot;
	public int maxLength;
	public long rowId;
	public String summary;
	/**
	 * 0 and 1 count as received, 64 as a warning, -1 as scheduled while timestamp is still ahead,
	 * and -10 to -13 select bell or pending icons; see getStatusDrawable.
	 */
	public int deliveryStatus;
	/**
	 * Returned as a color by getBubbleColor when stateFlags bit 0x1000000 is set.
	 */
	public int cachedIcon;
	public Bitmap contactIcon;
	public Bitmap largeIcon;
	public Parcelable[] attachments;
	/**
	 * For calls, 0 means no connection or rejection; any other value is formatted as a duration by
	 * loadCallLabel and shades the call text color.
	 */
	public int errorCode;
	/**
	 * loadCallLabel overwrites it with the ring duration; for rejected calls updateViews turns it
	 * into a red intensity.
	 */
	public long rejectTime;
	public String lookupKey;
	/**
	 * Values of 5 or more, or exactly 1 with errorCode 0, switch calls to the rejected and
	 * blacklist handling.
	 */
	public int callCount;
	public int simId;
	/**
	 * 1 and 2 choose incoming and outgoing icons and colors, 3 the rejected path; any value also
	 * indexes AppController.typeLabelIds.
	 */
	public int callType;
	/**
	 * When above 0 the send button turns red, and after a send CheckEventsTask runs and the value
	 * is reset to 0.
	 */
	public long sentDelay;
	/**
	 * Bits used here: 8 unread, 32 no pending schedule, 128 pending icon, 512 text from
	 * setSmsText, 1024 sent folder and bubble, 4096 selected background, 32768 unread dot shown.
	 */
	public long flagBits;
	public long stateFlags;
	public String ownerKey;
	public String packageName;
	/**
	 * Preferred over cacheKey when reminder rows are removed.
	 */
	public String notificationKey;
	public String cacheKey;
	/** Item passed along with handler messages */
	public HistoryItem parent;
	public View itemView;
	public int rowIndex;
	/**
	 * Reply box view; it is non-null only while the box is open, and takeDraftText reads it
	 * without a null check.
	 */
	public View editView;
	/**
	 * Together with dismissed, a set value skips the record and database cleanup in
	 * processAndDisplay.
	 */
	public boolean locked;
	public PendingIntent pendingIntent;
	public int type;
	public String secondaryLine;
	public String statusText;
	public final Context context;
	public String subject;
	public long readTime;
	public String body;
	public String subtitle;
	public String extra;
	public String draftText;
	/**
	 * Milliseconds: compared with System.currentTimeMillis() and divided by 1000 for the ring
	 * lookup.
	 */
	public long timestamp;
	public String label;
	/**
	 * Holds the provider row _id for calls, SMS and MMS (used as "_id=?"), a value whose part
	 * ViewUtils.extractPart turns into a package for notifications, the marker "PENDING", or the
	 * decimal timestamp for type 28.
	 */
	public String number;
	public long sendTime;
	/**
	 * Fixed to controller.mode at construction, so a later mode change does not reach it;
	 * updateViews reads ctrl.mode directly for message bubble colors.
	 */
	public final int viewType;
	public boolean dismissed;
	public Notification.Action action;
	public int extraFlags;
	public int priority;
	public int groupId;
	/** Longer text of a notification or MMS, beside body */
	public String bigText;
	/** End time of a stored notification */
	public long timeEnd;
	/** Row id of the item's row in the reminders table */
	public long reminderRowId;
	/** Call-screen background image of the number (ContactExtras.callScreenSymbol) */
	public String backgroundImage;
	/** Width recorded by MMSLinearLayout, beside the height it keeps in simId */
	public int measuredWidth;
	/** MMS message type (m_type); 130 is a download notice */
	public int mmsMessageType;
	/**
	 * One listener of each kind is created per item and reused whenever the views are rebound.
	 */
	public final NotifyContextMenuListener actionListener = new NotifyContextMenuListener(this, 0);
	public final LongClickHandler longClickListener = new LongClickHandler(this, 5);
	public final ClickHandler clickListener = new ClickHandler(this, 12);
	public final AppController controller;
	public int state;

	/**
	 * context and viewType are copied once from the controller, so the controller must already
	 * have both set.
	 */
	public HistoryItem(AppController controller) {
		this.controller = controller;
		this.context = controller.context;
		this.viewType = controller.mode;
	}

	/**
	 * Joins with a single space only when both parts have text: ("Ann", "Lee") gives "Ann Lee",
	 * ("", "Lee") gives "Lee" and ("Ann", "") gives "Ann".
	 */
	public static String joinNonEmpty(String a, String b) {
		if (!ViewUtils.isEmpty(b)) {
			if (!ViewUtils.isEmpty(a)) a += " ";
			a += b;
		}
		return a;
	}

	/**
	 * Returns true only when the item was removed from the controller's lists. Unless the item is
	 * locked, dismissed or mode is 1, it first drops matching notification records and the item's
	 * reminder row; it always updates the reminder for sendTime, then decides removal by type.
	 */
	public final boolean processAndDisplay(int mode, boolean dbWrite, boolean updateUI) {
		if (!locked && !dismissed && mode != 1) {
			long currentTime = System.currentTimeMillis();
			Context ctx = context;
			ReminderDatabase db = new ReminderDatabase(ctx);
			db.open();
			ArrayList notRecords = AppSettings.notificationRecords;
			if (notRecords != null && notRecords.size() > 0) {
				for (int i = 0; i < AppSettings.notificationRecords.size(); i++) {
					NotificationRecord r = (NotificationRecord) AppSettings.notificationRecords.get(i);
					// Labels are split on '|' as in buildDescriptor, so "SMS|42|..." gives "42" as
					// the field compared with number.
					String[] splitLabels = r.label != null ? r.label.split("[|]") : null;
					String secondPart = splitLabels != null && splitLabels.length >= 2 ? splitLabels[1] : "";
					// A record matches when its label equals cacheKey, or when its label or its
					// second field equals number and its lastTimestamp is earlier than now.
					if (r.label != null && r.label.equals(cacheKey) || !dismissed && !locked && (number.equals(secondPart) && r.lastTimestamp < currentTime || number.equals(r.label) && r.lastTimestamp < currentTime)) {
						AppSettings.notificationRecords.remove(i);
						// The list is saved after every removal rather than once at the end.
						AppSettings.saveNotificationRecords(ctx);
						// the next record moved into this index
						i--;
					}
				}
			}
			// Passes false for the flag that delete forwards as keepPending.
			if (notificationKey != null) db.remove(notificationKey, false);
			else if (cacheKey != null) db.remove(cacheKey, false);
			db.close();
		}
		AppController ctrl = controller;
		// Runs even when the cleanup above was skipped; dismissed items pass -1, the rest 0.
		ctrl.database.updateReminder(null, sendTime, 0, dismissed ? -1 : 0, 0L);
		switch (type) {
			case 1:
				if (mode == 1 && !hasFlag(32L)) {
					// 31536000000 ms is 365 days, so the "PENDING" entry lies a year ahead; flag
					// 32 prevents it for calls.
					AppSettings.schedulePending(ctrl.context, null, "PENDING", this, type, 31536000000L + System.currentTimeMillis());
				}
				// The count checks below are skipped, and the call removed at once, when flag 2 is
				// set or when updateUI holds with state flag 1 and mode 0.
				if (((!hasStateFlag(1L) || mode != 0) && (!hasFlag(2L) || !AppSettings.blacklistEnabled) || !updateUI) && !hasFlag(2L)) {
					// Otherwise removal needs removeMarkedCalls with flag 4, or either bit of mask
					// 134217744 (0x8000010, the same mask loadCallLabel tests on contact extras).
					if ((!AppSettings.removeMarkedCalls || !hasFlag(4L)) && !hasStateFlag(134217744L)) {
						return false;
					}
					// Mirrors the blacklist condition in loadCallLabel: the call stays unless
					// callCount is at least 5, or is 1 with errorCode 0.
					if (callCount < 5 && (callCount != 1 || errorCode != 0)) {
						return false;
					}
				}
				int itemType = type;
				String phone = number;
				int simSlotVal = simSlot;
				return controller.removeItem(0, itemType, phone, true, simSlotVal);
			case 0:
			case 26:
				// For SMS and MMS the pending entry depends on dbWrite rather than on flag 32.
				if (mode == 1 && dbWrite) {
					AppSettings.schedulePending(ctrl.context, null, "PENDING", this, type, 31536000000L + System.currentTimeMillis());
				}
				// Without the default SMS app role nothing is removed or marked read.
				if (!AppSettings.isDefaultSmsApp(ctrl.context)) return false;
				// Removal needs state flag 1, mode 0 and updateUI; otherwise an unread item (flag
				// 8) is only marked read, which also clears that flag.
				if (!hasStateFlag(1L) || mode != 0 || !updateUI || !AppSettings.isDefaultSmsApp(ctrl.context)) {
					if (hasFlag(8L)) markRead(false, false);
					return false;
				}
				if (hasFlag(8L) && AppSettings.isDefaultSmsApp(ctrl.context)) markRead(false, false);
				int smsType = type;
				String smsNumber = number;
				int smsSlot = simSlot;
				return controller.removeItem(0, smsType, smsNumber, true, smsSlot);
			default:
				return false;
		}
	}

	/**
	 * drawableId 0 hides the icon, -1 means an app icon was already set directly, and a positive
	 * value is a resource to apply; the SIM indicator is handled separately afterwards.
	 */
	public final void updateIcon() {
		if (itemView != null) {
			ImageView icon = itemView.findViewById(NPFog.d(R.id.texttype));
			if (icon != null) {
				int drawableId = 0;
				switch (type) {
					case 0:
						// SMS rows show a status icon only when they are in the sent folder (flag
						// 1024).
						if (hasFlag(1024L)) drawableId = getStatusDrawable();
						break;
					case 1:
						if (viewType != 2 && AppSettings.roundButtons) drawableId = getStatusIcon();
						break;
					case 2:
						// If the app is not in AppSettings.apps, or its package cannot be found
						// (the exception is only printed), drawableId stays 0 and the icon is
						// hidden.
						int appIdx = SNNotificationService.indexOfApp(ViewUtils.extractPart(number));
						if (appIdx != -1) {
							String pkg = ((AppInfo) AppSettings.apps.get(appIdx)).packageName;
							Drawable drawable = null;
							PackageManager pm = controller.packageManager;
							if (pm != null && pkg != null) {
								try {
									ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
									if (info != null) drawable = pm.getApplicationIcon(info);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
							}
							if (drawable == null) break;
							icon.setImageDrawable(drawable);
							// -1 stops the status overrides and setImageResource below from
							// replacing the app icon.
							drawableId = -1;
						}
						break;
					case 20:
						drawableId = R.drawable.calendar2;
						break;
					case 26:
						drawableId = R.drawable.mms;
						break;
					case 28:
						drawableId = R.drawable.bell;
						break;
					default:
						break;
				}
				if (drawableId != -1) {
					// Flag 128 or a negative status other than -2 and -13 replaces the icon for
					// any type, and it also shows an icon that would otherwise stay hidden.
					if (hasFlag(128L)) {
						drawableId = getStatusDrawable();
					} else if (deliveryStatus < 0 && deliveryStatus != -2 && deliveryStatus != -13) {
						drawableId = getStatusDrawable();
					}
				}
				// In sections of kind 4, an unread SMS or MMS with status 0 shows the green dot
				// over anything chosen above.
				if (controller.sections[listIndex].kind == 4 && hasFlag(8L) && (type == 0 || type == 26) && deliveryStatus == 0) {
					drawableId = R.drawable.greendot;
				}
				// exCount holds a background drawable id for the icon, left at 0 in viewTypes 2
				// and 3 so no background is set there.
				int exCount = 0;
				if (viewType != 2 && viewType != 3) {
					exCount = AppSettings.roundButtons ? R.drawable.background_button_oval_small : R.drawable.background_button_normal_small;
				}
				int simVis = View.GONE;
				if (drawableId != 0) {
					// The -1 marker passes the non-zero check but skips setImageResource, so the
					// app icon stays visible.
					if (drawableId > 0) {
						icon.setImageResource(drawableId);
					}
					if (exCount != 0) {
						icon.setBackgroundResource(exCount);
					}
					icon.setVisibility(View.VISIBLE);
				} else {
					icon.setVisibility(View.GONE);
				}

				int simIcon = 0;
				// Only calls, SMS and MMS get a SIM icon, and never the "PENDING" placeholder.
				if (AppSettings.showSimIcons && (type == 1 || type == 0 || type == 26) && !"PENDING".equals(number)) {
					simIcon = controller.darkTheme ? R.drawable.sim1_dark : R.drawable.sim1_light;
					if (simSlot > 0) {
						simIcon = controller.darkTheme ? R.drawable.sim2_dark : R.drawable.sim2_light;
					}
					simVis = View.VISIBLE;
				}
				ImageView simView = itemView.findViewById(NPFog.d(R.id.closeBtn));
				if (simView != null) {
					if (simIcon != 0) {
						simView.setImageResource(simIcon);
					}
					simView.setVisibility(simVis);
				}
			}
		}
	}

	/**
	 * Shows draftText in the open reply box with the caret at its end; the draft is passed to
	 * controller.updateDraft only when flag 512 is clear.
	 */
	public final void refreshSmsText() {
		if (editView != null && !ViewUtils.isEmpty(draftText)) {
			ViewUtils.setTextViewContent(editView, R.id.SMStext, draftText, false, -1, -1, -1.0f, null);
			EditText input = editView.findViewById(NPFog.d(R.id.view_tree_lifecycle_owner));
			if (input != null) {
				input.setSelection(draftText.length());
			}
			if (!hasFlag(512L)) {
				controller.updateDraft(this, true);
			}
		}
	}

	/**
	 * Empty text is ignored; nothing is drawn here, as refreshSmsText or showReplyBox puts
	 * draftText on screen.
	 */
	public final void setSmsText(String text) {
		if (!ViewUtils.isEmpty(text)) {
			draftText = text;
			setFlag(512L, true);
		}
	}

	/**
	 * Toggles the reply box: with none open it inflates, wires and fills one; with one open it
	 * hides the keyboard, drops the recipient's saved draft and removes the view.
	 */
	public final void showReplyBox(CharSequence hint, boolean setFocus) {
		if (itemView != null) {
			if (editView == null) {
				editView = controller.inflater.inflate(NPFog.d(2131296649), null);
				((LinearLayout) itemView.findViewById(R.id.itembuttons)).addView(editView);
				editView.findViewById(NPFog.d(R.id.unlocktext)).setOnClickListener(clickListener);
				if (type != 2) {
					// Notifications get no long-click action on this control.
					editView.findViewById(NPFog.d(R.id.unlocktext)).setOnLongClickListener(longClickListener);
				}
				final EditText editText = editView.findViewById(NPFog.d(R.id.view_tree_lifecycle_owner));
				if (hint != null) {
					editText.setHint(hint);
				}
				// Popup mode uses its own size setting; with both large-font options the scaled
				// size is multiplied by 1.4 and truncated, so 20 becomes 28.
				int fontSize = AppSettings.fontSize;
				if (viewType == 1) fontSize = AppSettings.popupFontSize;
				fontSize = AppController.scaleFontSize(18, fontSize);
				if (viewType == 1 && AppSettings.popupLargeFont && AppSettings.popupEnlarge) {
					fontSize = (int) ((float) fontSize * 1.4f);
				}
				editText.setTextSize(fontSize);
				// The options button shows a close icon while the box is open.
				controller.setToggleDrawable(itemView, R.id.contactoptions, R.drawable.close, R.drawable.close, 0, 0, false);
				if (AppSettings.showSimIcons && controller.mode == 1) {
					ViewUtils.updateSimIcon(null, (ImageView) itemView.findViewById(NPFog.d(R.id.toastview)), simSlot, true, controller.darkTheme);
				}
				// A saved draft for the recipient replaces draftText, except for notifications and
				// the popup view.
				if (type != 2 && viewType != 1 && recipient != null && recipient.length() > 0) {
					ContactInfo contact = AppSettings.getDraft(recipient, false);
					if (contact != null) {
						draftText = contact.label;
					}
				}
				if (draftText != null) {
					ViewUtils.setTextViewContent(editView, R.id.SMStext, draftText, false, -1, -1, -1.0f, null);
					editText.setSelection(draftText.length());
				}
				// Runs even with no draft, since a null text is counted as empty.
				updateCharCounter(draftText);
				editText.setOnFocusChangeListener(new FocusListener(this, 0));
				editText.addTextChangedListener(new FilterTextWatcher(this, 1));
				if (setFocus) {
					// The runnable is posted to the EditText's queue rather than run now, after
					// the new view has been added.
					editText.post(new DispatchRunnable(this, editText, 0));
				}
			} else {
				ViewGroup parent = itemView.findViewById(R.id.itembuttons);
				if (parent != null) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService("input_method");
					imm.hideSoftInputFromWindow(editView.getWindowToken(), 0);
					controller.keyboardShown = false;
					// Closing discards the saved draft, so text in the box is not kept.
					AppSettings.removeDraft(recipient);
					parent.removeView(editView);
					editView = null;
					action = null;
					// Only items with slotIndex -1 get their add-person icon back; for other slots
					// the close icon stays.
					if (slotIndex == -1) {
						controller.setToggleDrawable(itemView, R.id.contactoptions, slotIndex == -1 ? R.drawable.person_add : R.drawable.settings, slotIndex == -1 ? R.drawable.person_add : R.drawable.settings, 0, 0, false);
					}
				}
			}
		}
	}

	/**
	 * viewTypes 0, 1, 2 and 7 get the small variants. callType 1 is incoming, 2 is outgoing when
	 * errorCode is above 0 and not connected otherwise, and any other value is missed.
	 */
	public final int getTypeIcon() {
		switch (callType) {
			case 1:
				if (viewType != 2 && viewType != 0 && viewType != 1 && viewType != 7) {
					return R.drawable.incoming;
				}
				return R.drawable.incomingsmall;
			case 2:
				if (errorCode <= 0) {
					if (viewType != 2 && viewType != 0 && viewType != 1 && viewType != 7) {
						return R.drawable.noconnected;
					}
					return R.drawable.noconnectedsmall;
				}
				if (viewType != 2 && viewType != 0 && viewType != 1 && viewType != 7) {
					return R.drawable.outgoing;
				}
				return R.drawable.outsmall;
			default:
				if (viewType != 2 && viewType != 0 && viewType != 1 && viewType != 7) {
					return R.drawable.missed;
				}
				return R.drawable.missedsmall;
		}
	}

	/**
	 * Sends parent, not this item, as the message object; without a handler nothing happens.
	 */
	public final void postMessage(int msgType) {
		if (controller.handler == null) {
			return;
		}
		AppController ctrl = controller;
		Message msg = new Message();
		msg.what = msgType;
		msg.obj = parent;
		ctrl.handler.sendMessage(msg);
	}

	/**
	 * SmsMessage.calculateLength returns {message count, units used, units remaining, unit size},
	 * shown as "remaining/count": five plain GSM characters give "155/1".
	 */
	public final void updateCharCounter(String editable) {
		if (editView != null) {
			int[] smsLength = null;
			if (editable == null) {
				editable = "";
			}
			TextView infoView = editView.findViewById(NPFog.d(R.id.contactinfo));
			if (infoView != null) {
				// The count is taken on the text after diacritics are removed.
				if (AppSettings.stripDiacritics) {
					editable = ViewUtils.removeDiacritics(editable);
				}
				// If counting throws, smsLength stays null and the send-button branch below runs.
				try {
					smsLength = SmsMessage.calculateLength(editable, false);
					if (type != 2) {
						infoView.setText(String.format("%d/%d", smsLength[2], smsLength[0]));
					}
				} catch (Exception ignored) {
				}
				// An empty box (0 units used) with voice input enabled shows the microphone and
				// hides the counter.
				if (smsLength != null && smsLength[1] == 0 && AppSettings.voiceInput) {
					controller.setToggleDrawable(editView, R.id.SMSsendbutton, R.drawable.mic_green, R.drawable.mic_green, 0, 0, false);
					infoView.setVisibility(View.INVISIBLE);
				} else {
					infoView.setVisibility(View.VISIBLE);
					if (sentDelay > 0L) {
						controller.setToggleDrawable(editView, R.id.SMSsendbutton, R.drawable.send_red, R.drawable.send_red, 0, 0, false);
					} else {
						controller.setToggleDrawable(editView, R.id.SMSsendbutton, R.drawable.send_blue, R.drawable.send_blue, 0, 0, false);
					}
				}
			}
		}
	}

	/**
	 * Sets seen=1 on the item's row, only while this app is the default SMS app; types other than
	 * SMS and MMS get no URI, so nothing is written.
	 */
	public final void markSeen() {
		if (AppSettings.isDefaultSmsApp(context)) {
			ContentValues cv = new ContentValues();
			cv.put("seen", Integer.valueOf(1));
			Uri messageUri = getContentUri();
			if (messageUri != null) {
				controller.resolver.update(messageUri, cv, "_id=?", new String[]{number});
			}
		}
	}

	/**
	 * unread=true writes read=0 and sets flag 8, and false writes read=1 and clears it; seen is
	 * always set to 1. Without the default SMS app role only an optional toast is shown.
	 */
	public final void markRead(boolean unread, boolean showToast) {
		if (type == 0 || type == 26) {
			Context ctx = context;
			if (!AppSettings.isDefaultSmsApp(ctx)) {
				if (showToast) {
					Utils.showToast(ctx, R.string.kitkatsmsreaded, ctx, 1);
				}
			} else {
				ContentValues cv = new ContentValues();
				cv.put("read", Integer.valueOf(unread ? 0 : 1));
				cv.put("seen", Integer.valueOf(1));
				String uriStr;
				if (type == 0) {
					uriStr = "content://sms/";
				} else {
					uriStr = type == 26 ? "content://mms/" : null;
				}
				if (uriStr != null) {
					Uri messageUri = Uri.parse(uriStr);
					// Uses the base sms or mms URI, not the folder URI from getContentUri.
					controller.resolver.update(messageUri, cv, "_id=?", new String[]{number});
					setFlag(8L, unread);
					// Redraws so the unread dot and colors follow the new flag 8.
					updateViews(false);
				}
			}
		}
	}

	/**
	 * Flag 8 set means unread, so this writes read=0 for unread items and 1 otherwise; the local
	 * flag is left unchanged.
	 */
	public final void saveReadState() {
		// getContentUri picks the sent or inbox folder by flag 1024.
		if (AppSettings.isDefaultSmsApp(context)) {
			ContentValues cv = new ContentValues();
			boolean markRead = !hasFlag(8L);
			Uri messageUri = getContentUri();
			if (messageUri != null) {
				cv.put("read", Integer.valueOf(markRead ? 1 : 0));
				controller.resolver.update(messageUri, cv, "_id=?", new String[]{number});
			}
		}
	}

	/**
	 * True when any bit of the mask is set, so a mask with two bits matches either one.
	 */
	public final boolean hasFlag(long mask) {
		return (flagBits & mask) != 0L;
	}

	public final boolean hasStateFlag(long mask) {
		return (stateFlags & mask) != 0L;
	}

	/**
	 * Deletes the item's own record: its call-log entry, or its SMS or MMS when this app is the
	 * default SMS app (number holds the _id), and its rows in the reminders table, where
	 * keepPending keeps the rows still waiting for their alarm; refresh redraws the list.
	 */
	public final void delete(boolean keepPending, boolean refresh) {
		Uri uri = null;
		if (type == 1) {
			uri = CallLog.Calls.CONTENT_URI;
		} else if ((type == 0 || type == 26) && AppSettings.isDefaultSmsApp(context)) {
			uri = Uri.parse(type == 0 ? "content://sms/" : "content://mms/");
		}
		if (uri != null && number != null) {
			// Provider errors are ignored so the reminder cleanup below still runs.
			try {
				controller.resolver.delete(uri, "_id=?", new String[]{number});
			} catch (Exception ignored) {
			}
		}
		String key = notificationKey != null ? notificationKey : cacheKey;
		if (key != null) {
			ReminderDatabase db = new ReminderDatabase(context);
			db.open();
			db.remove(key, keepPending);
			db.close();
		}
		if (refresh) {
			controller.updateVisibleList(false);
		}
	}

	/**
	 * Removes the item from the records, the controller's lists and, for notifications, the status
	 * bar; it returns true when the controller has no items left, which sendReply uses to close
	 * the popup.
	 */
	public final boolean clearNotification() {
		processAndDisplay(0, true, true);
		if (type == 2) {
			// The command is broadcast to this app's own package, carrying the app package taken
			// from number and the notification key.
			Intent cmd = new Intent("com.meltara.smartnotify.NOTIFICATION_LISTENER");
			cmd.setPackage("com.meltara.smartnotify");
			cmd.putExtra("command", "clearnotification");
			cmd.putExtra("package", ViewUtils.extractPart(number));
			NotificationAccessibilityService.getSecondPart(number);
			for (Object child : controller.sections[listIndex].items) {
				NotificationAccessibilityService.getSecondPart(((HistoryItem) child).number);
			}
			cmd.putExtra("REMOVESUMMARY", true);
			cmd.putExtra("KEY", notificationKey);
			controller.context.sendBroadcast(cmd);
		}
		controller.removeItem(0, type, number, false, simSlot);
		// Clears the selection so it does not point at the removed item.
		controller.selectedItem = null;
		BaseAdapter adapter = controller.sections[listIndex].adapter;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		controller.refreshPage(0);
		if (controller.getItemCount() == 0) {
			return true;
		} else {
			controller.updateVisibleList(false);
			return false;
		}
	}

	/**
	 * Statuses -10 and -12 give the bell, -11 and -13 the pending icon, and other values the call
	 * icon from getTypeIcon; flag 128 overrides all of them.
	 */
	public final int getStatusIcon() {
		int iconId;
		if (deliveryStatus != -10 && deliveryStatus != -12 && deliveryStatus != -13 && deliveryStatus != -11) {
			iconId = getTypeIcon();
		} else if (deliveryStatus != -13 && deliveryStatus != -11) {
			iconId = R.drawable.bell;
		} else {
			iconId = R.drawable.pendinginwidget;
		}
		if (hasFlag(128L)) {
			return R.drawable.pending_small;
		}
		return iconId;
	}

	/**
	 * Builds statusText for calls only. Ring info is looked up for callType 1 and 3 by recipient
	 * and time in seconds, and its duration replaces rejectTime.
	 */
	public final void loadCallLabel() {
		if (type != 1) return;
		CallRecord ring;
		if (callType != 1 && callType != 3) {
			ring = null;
		} else {
			ring = AppSettings.findRingInfo(recipient, timestamp / 1000L);
			if (ring != null) {
				rejectTime = ring.duration;
			}
		}
		int code = errorCode;
		Context ctx = context;
		String status;
		// With errorCode 0: callType other than 1 with fewer than 5 calls reads as not connected;
		// with ring info it reads as rejected after rejectTime seconds when that is above 0,
		// otherwise as rejected.
		if (code == 0) {
			if (callType != 1 && callCount < 5) {
				status = "" + ViewUtils.getStringSafe(ctx, R.string.noconnected);
			} else if (ring != null) {
				if (rejectTime > 0L) {
					status = String.format(ViewUtils.getStringSafe(ctx, R.string.rejectedafter), Long.valueOf(rejectTime));
				} else {
					status = "" + ViewUtils.getStringSafe(ctx, R.string.rejected);
				}
			} else {
				status = "" + ViewUtils.getStringSafe(ctx, R.string.rejected);
			}
		} else {
			status = AppSettings.formatDuration(ctx, code);
		}
		String prefix;
		int[] callResNames = AppController.typeLabelIds;
		// callType 1 and 2 always get label plus status. Others add the status for 5 or more
		// calls, or the ringing time, or for callType 3 without ring info become the missed-call
		// text.
		if (callType != 1 && callType != 2) {
			prefix = ViewUtils.getStringSafe(ctx, callResNames[callType]);
			if (callCount >= 5) {
				prefix = prefix + status;
			} else if (ring != null) {
				prefix = prefix + String.format(ViewUtils.getStringSafe(ctx, R.string.callringing), Long.valueOf(ring.duration));
			} else if (callType == 3) {
				prefix = ViewUtils.getStringSafe(ctx, R.string.missedcall);
			}
		} else {
			prefix = ViewUtils.getStringSafe(ctx, callResNames[callType]) + status;
		}
		// Same condition as the removal check in processAndDisplay; a blacklisted number or
		// contact extras with bits 0x8000010 replace the whole label.
		if (callCount >= 5 || callCount == 1 && errorCode == 0) {
			if (AppSettings.blacklistEnabled && AppSettings.isBlacklisted(recipient)) {
				prefix = ViewUtils.getStringSafe(ctx, R.string.blackliston);
			} else {
				ContactExtras extras = AppSettings.accessExtras(lookupKey, null, 1, 0);
				if (extras != null && (extras.flags & 0x8000010L) != 0L) {
					prefix = ViewUtils.getStringSafe(ctx, R.string.blackliston);
				}
			}
		}
		statusText = prefix;
	}

	public final int getDefaultColor() {
		return controller.getItemColor(this, type, callType, errorCode, rejectTime);
	}

	/** Color for the item: stored override, slot color or the controller's default */
	public final int getBubbleColor(boolean noSlot) {
		if (type != 1 && type != 0 && type != 18 && type != 28) {
			return getDefaultColor();
		}
		boolean hasBgOverride;
		// Bit 0x1000000 marks cachedIcon as a stored color override.
		if ((stateFlags & 0x1000000L) != 0L) {
			hasBgOverride = true;
		} else {
			hasBgOverride = false;
		}
		if (hasBgOverride) {
			return cachedIcon;
		} else if (!noSlot && slotIndex >= 0) {
			int colorIdx;
			// The slot index picks one of ten tile colors, so slot 13 uses color 3.
			if (slotIndex % 10 >= 11) {
				colorIdx = 0;
			} else {
				colorIdx = slotIndex % 10;
			}
			return controller.resolveColor(AppController.tileColors[colorIdx]);
		} else {
			return controller.accentColor;
		}
	}

	/**
	 * Views other than 2 and 3 use the plain list background; there, calls use the call bubble and
	 * SMS or MMS use the sent or incoming bubble by flag 1024.
	 */
	public final int getBackgroundRes(boolean selected) {
		if (selected) {
			if (viewType != 2 && viewType != 3) {
				return R.drawable.item_background_selected;
			}
			switch (type) {
				case 1:
					return R.drawable.item_bubble_call_selected;
				case 0:
					if (hasFlag(1024L)) {
						return R.drawable.item_bubble_sent_selected;
					}
					return R.drawable.item_bubble_incoming_selected;
				case 26:
					if (hasFlag(1024L)) {
						return R.drawable.item_bubble_sent_selected;
					}
					return R.drawable.item_bubble_incoming_selected;
				default:
					return R.drawable.item_background_selected;
			}
		}
		if (viewType != 2 && viewType != 3) {
			return R.drawable.item_background;
		}
		switch (type) {
			case 1:
				return R.drawable.item_bubble_call;
			case 0:
				if (hasFlag(1024L)) {
					return R.drawable.item_bubble_sent;
				}
				return R.drawable.item_bubble_incoming;
			case 26:
				if (hasFlag(1024L)) {
					return R.drawable.item_bubble_sent;
				}
				return R.drawable.item_bubble_incoming;
			default:
				return R.drawable.item_background;
		}
	}

	/**
	 * Builds "TYPE|number|timestamp|simSlot|slotIndex|isReminder|", for example
	 * "SMS|42|1000|0|3|false|"; types without a code (18 among them) give "". Type 28 appends
	 * "recipient|extra" and first fills a blank statusText.
	 */
	public final String buildDescriptor(boolean isReminder) {
		String typeCode;
		String str = number;
		switch (type) {
			case 26:
				typeCode = "MMS";
				break;
			case 2:
				typeCode = "NOTIFICATION";
				break;
			case 18:
			default:
				typeCode = null;
				break;
			case 28:
				if (AppSettings.isBlank(statusText)) {
					statusText = ViewUtils.getStringSafe(context,
							isReminder ? R.string.pendingItems : R.string.reminder);
				}
				typeCode = "CONTACT";
				break;
			case 1:
				typeCode = "CALL";
				break;
			case 20:
				typeCode = "EVENT";
				break;
			case 0:
				typeCode = "SMS";
				break;
		}

		String result = "";
		if (typeCode != null) {
			String number = str;
			result = typeCode + "|" + number + "|" + timestamp +
					"|" + simSlot + "|" + slotIndex + "|" + isReminder + "|";
		}
		if (type == 28) {
			result = result + recipient + "|" + extra;
		}
		return result;
	}

	public final Uri getContentUri() {
		switch (type) {
			case 0:
				// AppSettings.getSmsFolder gets 1 for sent items and 2 otherwise; its result is
				// appended to the SMS base URI.
				return Uri.parse("content://sms/".concat(AppSettings.getSmsFolder(hasFlag(1024L) ? 1 : 2)));
			case 26:
				return hasFlag(1024L) ? Telephony.Mms.Sent.CONTENT_URI : Telephony.Mms.Inbox.CONTENT_URI;
			default:
				return null;
		}
	}

	/**
	 * Starts from the sent icon; 0 and 1 become received, -10 and -12 the bell, -11 pending, -1
	 * pending only while timestamp is still ahead, and 64 a warning; flag 128 overrides the rest.
	 */
	public final int getStatusDrawable() {
		int icon = R.drawable.statussend;
		switch (deliveryStatus) {
			case 0:
			case 1:
				icon = R.drawable.statusreceived;
				break;
			case -10:
			case -12:
				icon = R.drawable.bell;
				break;
			case -11:
				icon = R.drawable.pendinginwidget;
				break;
			case -1:
				// still scheduled while the send time lies ahead
				if (timestamp >= System.currentTimeMillis()) {
					icon = R.drawable.pendinginwidget;
				}
				break;
			case 64:
				icon = R.drawable.warningsmall;
				break;
			default:
				break;
		}
		if (hasFlag(128L)) {
			icon = R.drawable.pending_small;
		}
		return icon;
	}

	/**
	 * Returns and clears the text in the reply box; editView must be non-null. Focus is requested
	 * back only in viewType 3, where the box stays open.
	 */
	public final String takeDraftText(boolean focus) {
		String result = "";
		EditText editText = editView.findViewById(NPFog.d(R.id.view_tree_lifecycle_owner));
		if (editText != null) {
			result = editText.getText().toString();
			editText.setText("");
			if (focus && viewType == 3) {
				editText.requestFocus();
			}
		}
		return result;
	}

	/**
	 * A null reply takes the box text. Empty text only sends message 71 when voice input is on,
	 * and a missing recipient shows a toast; otherwise the saved draft is dropped before sending.
	 */
	public final void sendReply(String reply) {
		if (editView != null && reply == null) {
			reply = takeDraftText(true);
		}
		if (ViewUtils.isEmpty(reply)) {
			if (AppSettings.voiceInput) postMessage(71);
			return;
		}
		if (ViewUtils.isEmpty(recipient)) {
			Context ctx = context;
			Utils.showToast(ctx, R.string.addrecipientname, ctx, 1);
			return;
		}
		AppSettings.removeDraft(recipient);
		AppSettings.saveDrafts(context);
		String[] recipients = recipient.split("[;]");
		// One address is sent at once; "111;222" splits into two and is handed to SaveMessagesTask
		// on a new thread.
		if (recipients.length == 1) {
			String singleRecipient = recipient;
			String contactName = AppSettings.getContactName(context, singleRecipient, false, false);
			AppSettings.sendSms(context, contactName, recipient, reply, null, sentDelay, simSlot, true);
		} else {
			new Thread(new SaveMessagesTask(this, recipients, reply, sentDelay)).start();
		}
		AppController ctrl = controller;
		int vt = viewType;
		// viewType 3 keeps the keyboard up, since its box stays open.
		if (vt != 3 && editView != null) {
			((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(editView.getWindowToken(), 0);
			ctrl.keyboardShown = false;
		}
		// viewTypes 1 and 2 remove the reply box after sending; other views only clear its text.
		if (vt != 1 && vt != 2 || editView == null) {
			ViewUtils.setTextViewOrHide(editView, R.id.SMStext, "", -1);
		} else {
			((LinearLayout) itemView.findViewById(NPFog.d(R.id.time))).removeView(editView);
			editView = null;
			ctrl.setToggleDrawable(itemView, R.id.contactinfo, R.drawable.contacts, R.drawable.contacts, 0, 0, false);
		}
		draftText = null;
		// The counter is refreshed after the delay is reset so the send button turns blue again.
		if (sentDelay > 0L) {
			new CheckEventsTask().execute(new Context[]{context});
			sentDelay = 0L;
			updateCharCounter(draftText);
		}
		Handler handler = ctrl.handler;
		if (handler != null) {
			handler.sendEmptyMessage(301);
		}
		// In popup mode with close-after-send, message 13 is sent only when clearing this item
		// left the list empty.
		if (AppSettings.closeAfterSend && vt == 1 && clearNotification() && ctrl.handler != null) {
			ctrl.handler.sendEmptyMessage(13);
		}
	}

	/**
	 * Reschedules the item at newTimestamp unless flag 32 is set; the key is cacheKey, or number
	 * when cacheKey is null.
	 */
	public final void resendMessage(String newText, long newTimestamp) {
		if (!hasFlag(32L)) {
			int type = this.type;
			String id = cacheKey == null ? number : cacheKey;
			if (type == 28) {
				timestamp = newTimestamp;
				// For reminders number becomes the new timestamp in decimal with English digits,
				// e.g. "1000".
				number = String.format(ViewUtils.getEnglishLocale(), "%d", Long.valueOf(timestamp));
			}
			if (this.type == 28) {
				String descriptor = buildDescriptor(false);
				if (slotIndex == -2) {
					// The descriptor already ends in "recipient|extra", so slot -2 appends the new
					// number and other slots append the recipient again.
					id = descriptor + "|" + number;
				} else {
					id = descriptor + "|" + recipient;
				}
			}
			// Only these types get a new schedule; the others only refresh the pending list and
			// update the reminder.
			if ((type == 0) || (type == 1) || (type == 2) || (type == 20) || (type == 26) || (type == 28)) {
				AppSettings.schedulePending(context, newText, id, this, type, newTimestamp);
			}
			controller.refreshPending();
			controller.database.updateReminder(id, 0L, -1, 1, newTimestamp);
		}
	}

	/**
	 * Requires a bound itemView. Gives the item's inner layout a swipe listener with left, right
	 * and hidden actions (ActionRunner 0, 1, 2) and a feedback popup.
	 */
	public final void setupTouch() {
		View itemLayout = itemView.findViewById(NPFog.d(R.id.starredcontacts));
		View frameLayout = itemView.findViewById(NPFog.d(R.id.setmainpermissions));
		if (frameLayout != null && frameLayout instanceof ItemFrameLayout) {
			((ItemFrameLayout) frameLayout).clippingDisabled = true;
		}
		int kind = type;
		ActionRunner leftAction = new ActionRunner(0, this);
		ActionRunner rightAction = new ActionRunner(1, this);
		ActionRunner hiddenAction = new ActionRunner(2, this);
		View hiddenView = itemView.findViewById(NPFog.d(R.id.tag_screen_reader_focusable));
		SwipeDismissTouchListener touchHandler = new SwipeDismissTouchListener();
		touchHandler.itemWidth = 1;
		touchHandler.currentStep = -1;
		touchHandler.swipeLeft = false;
		ViewConfiguration vc = ViewConfiguration.get(itemLayout.getContext());
		// Touch slop and minimum fling velocity are doubled from the system values, so swipes need
		// more travel and speed.
		touchHandler.touchSlop = vc.getScaledTouchSlop() * 2;
		touchHandler.minVelocity = vc.getScaledMinimumFlingVelocity() * 2;
		touchHandler.maxVelocity = vc.getScaledMaximumFlingVelocity();
		touchHandler.kind = kind;
		touchHandler.animDuration = itemLayout.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		touchHandler.itemView = itemLayout;
		touchHandler.leftAction = leftAction;
		touchHandler.rightAction = rightAction;
		touchHandler.actionHost = hiddenAction;
		touchHandler.hiddenView = hiddenView;
		touchHandler.context = itemLayout.getContext();
		View popupView = ((LayoutInflater) itemLayout.getContext().getSystemService("layout_inflater")).inflate(NPFog.d(2131296682), null);
		touchHandler.popupView = popupView;
		int alpha = AppSettings.popupTransparency;
		// popupTransparency is a percentage: 30 gives an alpha of 0.7.
		popupView.setAlpha(1.0f - (float) alpha / 100.0f);
		int width = ViewUtils.dpToPx(touchHandler.context, 150);
		int height = ViewUtils.dpToPx(touchHandler.context, 80);
		touchHandler.popup = new PopupWindow(popupView, width, height);
		int statusBarHeightId = touchHandler.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource is missing, in which case popupOffset keeps
		// its earlier value.
		if (statusBarHeightId > 0) {
			touchHandler.popupOffset = touchHandler.context.getResources().getDimensionPixelSize(statusBarHeightId);
		}
		itemLayout.setOnTouchListener(touchHandler);
	}

	/**
	 * Connects the layout's own touch handler to the frame and the item's default SIM; simResolved
	 * is reset so the SIM is worked out again.
	 */
	public final void setupLayout() {
		SMSCallLinearLayout itemLayout = itemView.findViewById(NPFog.d(R.id.starredcontacts));
		FrameLayout frameLayout = itemView.findViewById(NPFog.d(R.id.setmainpermissions));
		int slotResId = simSlot;
		itemLayout.itemFrame = frameLayout;
		SwipeTouchListener touchHandler = itemLayout.touchHandler;
		touchHandler.parentLayout = frameLayout;
		touchHandler.simSlot = AppSettings.getDefaultSim(slotResId);
		touchHandler.simResolved = false;
		itemLayout.setDisabled(AppSettings.swipeDisabled);
	}

	public final void setFlag(long flag, boolean on) {
		if (on) {
			flagBits |= flag;
		} else {
			flagBits &= ~flag;
		}
	}

	/**
	 * With fullRefresh it first rebuilds the secondary line; then it sets the background, popup
	 * info line, unread dot and text colors from type, viewType and flags.
	 */
	public final void updateViews(boolean fullRefresh) {
		if (itemView != null) {
			Context ctx = context;
			AppController ctrl = controller;
			int vt = viewType;
			if (fullRefresh) {
				if (type == 0 || type == 1 || type == 28 || type == 26) {
					String detailText = secondaryLine;
					if (detailText == null) detailText = "";
					// The detail is added for list sections 0 to 2, sections of kind 4 or the
					// popup: "Mobile" and "Home" give "Mobile - Home".
					if ((listIndex == 1 || listIndex == 2 || listIndex == 0 || ctrl.sections[listIndex].kind == 4 || vt == 1)
							&& deliveryStatus != -13 && !ViewUtils.isEmpty(detail) && (stateFlags & 0x800L) > 0L) {
						if (detailText.length() > 0) detailText = detailText.concat(" - ");
						detailText = detailText + detail;
					}
					if (vt == 1 || listIndex == 1 || listIndex == 2 || listIndex == 0) {
						String desc = secondaryLine;
						if (detailText.length() <= 0 && (desc == null || desc.length() <= 0)) {
							ViewUtils.setViewVisibility(itemView, R.id.itemNumber, View.GONE);
						} else {
							TextView tv = itemView.findViewById(R.id.itemDesc);
							// The text line height is passed so emoticon images match the text
							// size.
							int lineHeight = 0;
							if (tv != null) {
								lineHeight = tv.getLineHeight();
							}
							ViewUtils.setTextViewContent(itemView, R.id.itemNumber, detailText, true, 3, 8, -1.0f,
									ViewUtils.replaceEmoticons(ctx, detailText, lineHeight));
						}
					} else {
						ViewUtils.setViewVisibility(itemView, R.id.itemNumber, View.GONE);
					}
				}
			}
			// Later assignments override earlier ones: popup, detail views, message bubbles, call
			// bubble, then the selected background for flag 4096.
			int backgroundResId;
			if (vt == 1) {
				backgroundResId = R.drawable.background_dialog_transparent;
			} else {
				backgroundResId = R.drawable.item_background;
			}
			if (vt == 2 || vt == 3) {
				backgroundResId = R.drawable.item_background_detail;
			}
			if (vt == 1) {
				int visibility;
				// The auto-delete notice in the popup shows only with state flag 1, the same flag
				// processAndDisplay needs to remove the item, and for SMS or MMS only with the
				// default SMS app role.
				if (hasStateFlag(1L)) {
					visibility = !AppSettings.isDefaultSmsApp(ctx) && (type == 0 || type == 26) ? View.GONE : View.VISIBLE;
				} else {
					visibility = View.GONE;
				}
				ViewUtils.setViewVisibility(itemView, R.id.itemInfo, visibility);
				ViewUtils.setTextViewOrHide(itemView, R.id.itemInfo, ViewUtils.getStringSafe(ctx, R.string.autodeleteitemtext), -1);
			}
			if (vt == 0) {
				AppSettings.applyStyle(this, ctrl);
				int desc2Color = ctrl.numberTextColor;
				if (type == 20) {
					desc2Color = ctrl.secondaryTextColor;
				}
				ViewUtils.setTextViewColor(itemView, R.id.itemNumber, desc2Color);
			}
			if (vt == 2 || vt == 3) {
				if (type == 0 || type == 26) {
					backgroundResId = getBackgroundRes(false);
				}
			}
			ImageView img = itemView.findViewById(NPFog.d(R.id.startusing));
			int visibility;
			boolean showDot = false;
			// The dot shows for unread messages or events while this app is the default SMS app,
			// or for calls in section 1 that have a saved draft; never in the popup or in section
			// 2 when it is of kind 4.
			if ((hasFlag(8L) && AppSettings.isDefaultSmsApp(ctx) || listIndex == 1 && AppSettings.getDraft(recipient, true) != null)
					&& (listIndex == 1 && type == 1 || type == 0 || type == 26 || type == 20)) {
				if ((type != 0 && type != 26 || AppSettings.isDefaultSmsApp(ctx)) && vt != 1 && (listIndex != 2 || ctrl.sections[2].kind != 4)) {
					showDot = true;
				}
			}
			if (showDot) {
				// Flag 32768 records whether the dot is shown.
				setFlag(32768L, true);
				if (img != null) {
					img.setImageResource(R.drawable.greendot);
					visibility = View.VISIBLE;
				} else {
					visibility = View.GONE;
				}
			} else {
				setFlag(32768L, false);
				visibility = View.GONE;
				if (img != null && (vt == 2 || vt == 3 || vt == 0)) {
					img.setVisibility(View.GONE);
				}
			}
			if (img != null) {
				img.setVisibility(visibility);
			}
			if ((vt == 2 || vt == 3) && type == 1) {
				backgroundResId = R.drawable.item_bubble_call;
			}
			if (hasFlag(4096L) && (type == 1 || type == 0 || type == 26 || type == 20)) {
				backgroundResId = getBackgroundRes(true);
			}
			View main;
			if (vt != 1 && vt != 2 && vt != 3) {
				main = itemView.findViewById(R.id.itemBackground);
			} else {
				main = itemView.findViewById(R.id.itemBackground);
			}
			if (main != null) {
				// Sent bubbles in viewTypes 2 and 3 are tinted; in dark theme the accent color is
				// kept at half alpha, so 0xFF2196F3 becomes 0x802196F3.
				if ((vt == 2 || vt == 3) && type != 1 && !hasFlag(4096L) && hasFlag(1024L)) {
					main.setBackgroundResource(R.drawable.item_bubble_sent);
					int tintColor;
					if (ctrl.darkTheme && ctrl.accentColor != 0) {
						tintColor = ctrl.accentColor & 0xffffff | 0x80000000;
					} else {
						tintColor = ctrl.context.getResources().getColor(!ctrl.darkTheme ? AppController.lightThemeColors[ctrl.getColorSetting(0, 0)] : AppController.darkThemeColors[ctrl.getColorSetting(2, 0)]);
					}
					main.setBackgroundTintList(ColorStateList.valueOf(tintColor));
				} else {
					main.setBackgroundResource(backgroundResId);
					// The tint is cleared so an earlier tint on this view is not kept.
					main.setBackgroundTintList(null);
				}
			}
			int textColor = ctrl.textColor;
			if (type == 1) {
				switch (callType) {
					default:
						break;
					case 2:
						if (errorCode > 0) {
							textColor = ctrl.pickColor(R.color.outgoingcall_light, R.color.outgoingcall_dark);
							textColor = AppController.shadeColor(textColor, errorCode);
						} else {
							textColor = ctrl.pickColor(R.color.noconnectedcall_light, R.color.noconnectedcall_dark);
							textColor = AppController.shadeColor(textColor, errorCode);
						}
						break;
					case 3:
						if (callCount >= 5) {
							textColor = ctrl.pickColor(R.color.rejectedcall_light, R.color.rejectedcall_dark);
						} else {
							// Rejected calls under 5 attempts get red from the ring time clamped
							// to 30: 10 gives 185 and 30 gives 255, with green and blue at 50.
							int intensity = (int) rejectTime;
							if (intensity > 30) intensity = 30;
							intensity = Math.round((float) intensity * 3.5f) + 150;
							textColor = Color.rgb(intensity, 50, 50);
						}
						break;
					case 1:
						textColor = ctrl.pickColor(R.color.incomingcall_light, R.color.incomingcall_dark);
						textColor = AppController.shadeColor(textColor, errorCode);
						break;
				}
			}
			if ((type == 0 || type == 26 || type == 20) && vt != 1) {
				textColor = ctrl.messageTextColor;
				// Bubble text colors follow the controller's current mode, not viewType.
				if (ctrl.mode == 2 || ctrl.mode == 3) {
					if (hasFlag(1024L)) {
						textColor = ctrl.pickColor(R.color.sent_bubble_smstextcolor_light, R.color.sent_bubble_smstextcolor_dark);
					} else {
						textColor = ctrl.pickColor(R.color.incoming_bubble_smstextcolor_light, R.color.incoming_bubble_smstextcolor_dark);
					}
				}
			}
			ViewUtils.setTextViewColor(itemView, R.id.itemDesc, textColor);
			if (vt == 2) {
				int desc3Color = ctrl.secondaryTextColor;
				if (type == 1) {
					desc3Color = textColor;
				}
				ViewUtils.setTextViewColor(itemView, R.id.itemDate, desc3Color);
			}
			// Only detail views color itemDesc2, for calls and for viewType 3.
			if (type == 1 || vt == 3) {
				if (vt == 2 || vt == 3) {
					ViewUtils.setTextViewColor(itemView, R.id.itemDesc2, textColor);
				}
			}
		}
	}

}
