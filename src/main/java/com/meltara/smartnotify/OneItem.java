/*
 * Holds one list entry (a message, call, notification or other event) with its row view, and
 * carries the entry's own behaviour. That covers bit flags, row colours and status icons, and
 * read/seen writes to the SMS, MMS and call-log providers. It also covers deletion through the
 * shared SNFunctions object, swipe and context-menu handlers, and an inline reply editor. Each
 * instance shares the pages, handler, content resolver and theme of the SNFunctions passed in, and
 * the view-based methods do nothing or fail until SetView has supplied a row. Deletion runs
 * SetReaded first so provider flags and auto-delete rules apply before the entry leaves the page
 * list. Replying goes through FastSMS, SetSMSCount and ItemSendSMS, which share fastsmsview,
 * replytext and smssendtime.
 */
package com.meltara.smartnotify;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class OneItem
{
	/**
	 * Context and activitytype are copied from info once, so a later change to info.activitytype
	 * is not seen through the activitytype field.
	 */
	public OneItem(SNFunctions info)
	{
		this.info = info;
		mContext = info.mContext;
		this.activitytype = info.activitytype;
	}
	
	/**
	 * A null argument is ignored, so the previously attached row stays in place.
	 */
	public void SetView(View v)
	{
		if (v!=null) view = v;
	}

	/**
	 * True when any bit of the mask is set, so a mask of several bits passes as soon as one of
	 * them is present.
	 */
	public boolean CheckFlag(long flag)
	{
		return ((flags & flag) != 0);
	}
	
	public void SetFlag(long flag)
	{
		SetFlag(flag, true);
	}
	
	/**
	 * Sets or clears only the bits in flag; all other bits of flags keep their value.
	 */
	public void SetFlag(long flag, boolean value)
	{
		if (value) flags |= flag;
		else
		{
			flags &= ~flag;
		}
	}

	public void DelFlag(long flag)
	{
		flags &= ~flag;
	}

	/**
	 * For a mask of several bits, one set bit makes CheckFlag true and then all of them are
	 * cleared; with none set, all of them are set.
	 */
	public void NegFlag(long flag)
	{
		SetFlag(flag, !CheckFlag(flag));
	}
	
	/**
	 * The swipe listener is attached only on API 11 or later and only when the
	 * disableswipeforcallsms preference is off; otherwise the row keeps whatever touch listener it
	 * already had.
	 */
	void SetCallSMSOnTouch()
	{
		if (Build.VERSION.SDK_INT>=11)
		{
			View itemback = view.findViewById(R.id.itemback);
			if (Build.VERSION.SDK_INT >= 11 && !Prefs.disableswipeforcallsms)
					itemback.setOnTouchListener(new SwipeCallSMSDismissTouchListener(itemback, null, null, simid));
		}
	}

	void RemoveNotification()
	{
		// Only type 2 entries on API 18 or later send the clear broadcast, carrying id as the
		// package and simid as the ID; other types do nothing here.
		if (type == 2 && Build.VERSION.SDK_INT>=18)
		{
			Intent bi = new Intent("com.meltara.smartnotify.NOTIFICATION_LISTENER");
			bi.putExtra("command", "clearnotification");
			bi.putExtra("package", id);
			bi.putExtra("ID",simid);
			info.mContext.sendBroadcast(bi);
		}
		
	}

	/**
	 * Applies read state and auto-delete rules, and returns true only when info.DeleteItemById
	 * removed the entry. For types 0 and 26 it can first store a pending reminder one year ahead
	 * (31536000000 ms = 365 × 24 × 3600 × 1000). Then, only with SMS write access, it either
	 * deletes an auto-delete number (numberflags bit 1) or updates the provider read flag. For
	 * type 1 the delete rule combines auto-delete, private-number blocking, rejected unknown
	 * callers and numberflags bit 16 with the original call type and duration.
	 */
	boolean SetReaded(boolean todb, boolean autodelete, boolean markasnoreaded, boolean addtopendings)
	{
		switch(type)
		{
		case 0:
		case 26:
			if (addtopendings && todb && (type == 0 || type == 26))
			{
				SNEvents.AddItemToReminder(info.mContext, null, "PENDING", this, type, System.currentTimeMillis() + 31536000000L);
			}
			if (StaticFunctions.CanWriteSMS(info.mContext))
			{
				// Auto-delete is skipped while the entry is being moved to pendings; a message
				// still flagged new is written as read before DeleteItemById removes it.
				if ((CheckNumberFlags(1) && !addtopendings && autodelete && StaticFunctions.CanWriteSMS(info.mContext)))
				{
					if (CheckFlag(ITEMFLAG_ISNEW) && StaticFunctions.CanWriteSMS(info.mContext))
						UpdateMessageReadFlag(false, false);
					if (info.DeleteItemById(0, type, id, false, true, false, simid)) return true;
					// If deletion fails, this break skips the read-flag writes below and the
					// method returns false.
					break;
				}
				// markasnoreaded takes priority and writes the message as unread; without it, only
				// entries still flagged new are written as read.
				if (CheckFlag(ITEMFLAG_ISNEW) && !markasnoreaded) UpdateMessageReadFlag(false, false);
				if (markasnoreaded) UpdateMessageReadFlag(true, false);
			}
			break;
		case 1:
			if (addtopendings && !CheckFlag(ITEMFLAG_HIDDEN))
			{
				SNEvents.AddItemToReminder(info.mContext, null, "PENDING", this, type, System.currentTimeMillis() + 31536000000L);
			}
			// Because && binds tighter than ||, the rejected-call branch is independent of
			// autodelete. Example: an unknown caller with an incoming call of duration 0 and
			// deleterejected on is deleted even when autodelete is false.
			if (((CheckNumberFlags(1) && !addtopendings) || (CheckFlag(ITEMFLAG_PRIVATENUMBER) && Prefs.blockprivatenumber)) && autodelete
					|| ( ((Prefs.deleterejected && CheckFlag(ITEMFLAG_UNKNOWNPERSON) ) || CheckNumberFlags(16)) && (origcalltype >= CallLog.Calls.REJECTED_TYPE || (origcalltype == CallLog.Calls.INCOMING_TYPE && duration == 0))) 
				)
			{
				
				// When the app does not write the call log itself, the number and time are handed
				// to Prefs.SetPendingCall before the entry is removed.
				if (Prefs.WRITECALLLOG == false)
				{
					Prefs.SetPendingCall(number, time);
				}
				if (info.DeleteItemById(0, type, id,false,true, false, simid)) return true;
			}
			break;
		}
		return false;
	}
	
	boolean CanRemoveSummary()
	{
		// Returns false when another entry on the same page has the same non-null notification
		// group and the same parsed package as this one. DeleteOneNewItem sends the result as
		// REMOVESUMMARY. When this entry's group is null nothing matches, so the result is true.
		String one = SNNotificationService.ParsePackageName(id);
		for (OneItem item : info.pages[page].itemslist)
		{
			String two = SNNotificationService.ParsePackageName(item.id);

			if (item != this && item.notificationgroup != null && item.notificationgroup.equals(notificationgroup))
			{
				if (one.equals(two)) return false;
			}
		}
		return true;
	}
	
	/**
	 * Delete one item. If it is the last item, return true.
	 * If not, return false.
	 * @return true if it was last item
	 */
	boolean DeleteOneNewItem(boolean itemstodelete)
	{
		return DeleteOneNewItem(itemstodelete, true, true);
	}
	
	/**
	 * Removes the entry from the lists whatever SetReaded returned, clears info.selecteditem, and
	 * refreshes the page adapter and the separators of page 0. For type 2 with delete set, the
	 * clear broadcast also carries group and tag when present. Handler message 81 is sent only
	 * when page 0 still has entries, the popup is not closing and sendmessage is true.
	 */
	boolean DeleteOneNewItem(boolean itemstodelete, boolean delete, boolean sendmessage)
	{
		boolean allitemsdeleted = false;
		SetReaded(true, true, false, false);
		if (delete && type == 2 && Build.VERSION.SDK_INT>=18)
		{
			Intent bi = new Intent("com.meltara.smartnotify.NOTIFICATION_LISTENER");
			bi.putExtra("command", "clearnotification");
			bi.putExtra("package", id);
			bi.putExtra("ID",simid);
			bi.putExtra("REMOVESUMMARY", CanRemoveSummary());
			if (notificationgroup!=null) bi.putExtra("GROUP", notificationgroup);
			if (notificationtag!=null) bi.putExtra("TAG", notificationtag);
			info.mContext.sendBroadcast(bi);
		}

		info.DeleteItemById(0,type,id,false,false, true, simid);
		
		info.selecteditem = null;
		if (info.pages[page].adapter != null) 	info.pages[page].adapter.notifyDataSetChanged();
		info.CheckItemsSeparators(0);

		if (info.GetNumOfItems(0) == 0)
		{
            allitemsdeleted = true;
		}
		else
		{
			if (info.pages[0].itemslist.size() > 0)
			{
				if (Prefs.popupisclosing == false && sendmessage) info.viewhandler.sendEmptyMessage(81);
			}
		}
		return allitemsdeleted;
	}
	
	/**
	 * Get call image icon
	 * @return resource id
	 */
	int GetCallItemImage()
	{
		// Small icons are used for activitytype 0, 1, 2 and 7 and large icons otherwise. Outgoing
		// calls with zero duration get the not-connected icon, and every calltype other than
		// incoming or outgoing gets the missed icon.
		int imageresource;
		switch (calltype)
		{
		case CallLog.Calls.INCOMING_TYPE:
			if (activitytype == 2 || activitytype == 0 || activitytype == 1 || activitytype == 7)
				imageresource = R.drawable.incomingsmall;
			else
				imageresource = R.drawable.incoming;
			break;
		case CallLog.Calls.OUTGOING_TYPE:
			if (duration > 0)
			{
				if (activitytype == 2 || activitytype == 0 || activitytype == 1 || activitytype == 7)
					imageresource = R.drawable.outsmall;
				else
					imageresource = R.drawable.outgoing;
			} else
			{
				if (activitytype == 2 || activitytype == 0 || activitytype == 1 || activitytype == 7)
					imageresource = R.drawable.noconnectedsmall;
				else
					imageresource = R.drawable.noconnected;
			}
			break;
		default:
			if (activitytype == 2 || activitytype == 0 || activitytype == 1 || activitytype == 7)
				imageresource = R.drawable.missedsmall;
			else
				imageresource = R.drawable.missed;
			break;
		}
		return imageresource;
	}
	
	/**
	 * Get item color by its type
	 * @return color
	 */
	int GetColorOnType()
	{
		return info.GetColorOnType(this);
	}
	
	/**
	 * Entries of type 1, 0 or -1 with a contact take a colour from the person id. If numberflags
	 * bit 0x1000000 is set and the full version is active, the stored color field is used.
	 * Otherwise person % 10 indexes backgroundcolor, e.g. person 23 uses index 3, and an index
	 * past the array end falls back to 0. Entries without a contact use GetColorOnType.
	 */
	public int GetContactLetterColor()
	{
		int finalcolor;
		if (person>=0 && (type == 1 || type == 0 || type == -1))
		{
			if ((numberflags & 0x1000000L)!=0 && Prefs.fullversion)
			{
				finalcolor = color;
			} else
			{
				int colornumber = person % 10;
				if (colornumber >= SNFunctions.backgroundcolor.length) colornumber = 0;
				finalcolor = mContext.getResources().getColor(SNFunctions.backgroundcolor[colornumber]);
			}
		} else
		{
			finalcolor = GetColorOnType();
		}
		return finalcolor;
	}

	/**
	 * On API 11 and later, installs a swipe listener with three callbacks. The first deletes the
	 * entry, the second postpones it or moves it to pendings and then deletes it, and the third
	 * calls DestroyAlarmUpominka. After a delete, handler message 13 is sent only when
	 * DeleteOneNewItem reports that the last entry is gone.
	 */
	void setAlarmDismissOnTouch()
	{
		if (Build.VERSION.SDK_INT>=11)
		{
			View itemback = view.findViewById(R.id.itemback);
			itemback.setOnTouchListener(new SwipeDismissTouchListener(type, itemback, null,
				new SwipeDismissTouchListener.OnDismissCallback()
				{
					@Override
					public void onDismiss(View view, Object token, int posbak, boolean speedoff)
					{
						if (DeleteOneNewItem(false) && info.viewhandler != null) info.viewhandler.sendEmptyMessage(13);
					}
				},
				new SwipeDismissTouchListener.OnDismissCallback()
				{
					@Override
					public void onDismiss(View view, Object token, int posbak, boolean speedoff)
					{
						// Postpone the alarm, or move the item to the pendings
						if (posbak > 0 && !speedoff || type != 1 && type != 0 && type != 26 && (type != 2 || person == -2))
						{
							// posbak is 1-based into Prefs.odlozenitimes, so posbak 2 uses
							// odlozenitimes[1]; a value outside 1..length postpones nothing, but
							// the entry is still deleted below.
							if (posbak > 0 && posbak <= Prefs.odlozenitimes.length) info.AlarmOdlozit(Prefs.odlozenitimes[posbak - 1], msgitem, false);
						} else
						{
							// Reached on a fast swipe or with no postpone position, for types 0, 1
							// and 26, or for type 2 with person other than -2; type 2 is stored as
							// pending type -2 with an action string built from number.
							int newtype = type;
							String piaction = null;
							if (type == 2 && person != -2)
							{
								newtype = -2;
								piaction = "X|0|0|0|0|0|" + number + "|0";
							}
							switch (newtype)
							{
							case -2:
							case 0:
							case 1:
							case 26:
								// The pending entry is stored only when IsFullVersion returns
								// true; otherwise nothing is stored, but the entry is still
								// deleted after the switch.
								if (SNFunctions.IsFullVersion(info.mContext, true, R.string.setaspending, info.activitytype))
								{
									SNEvents.AddItemToReminder(mContext, piaction, "PENDING", msgitem, newtype, System.currentTimeMillis() + 31536000000L);
									Toast.makeText(mContext, R.string.itemtopendings, Toast.LENGTH_SHORT).show();
									StaticFunctions.UpdatePendingsCounter(mContext);
								}
								break;
							}
						}
						if (DeleteOneNewItem(true) && info.viewhandler != null) info.viewhandler.sendEmptyMessage(13);
					}
				},
				new SwipeDismissTouchListener.OnDismissCallback()
				{
					@Override
					public void onDismiss(View view, Object token, int posbak, boolean speedoff)
					{
						info.DestroyAlarmUpominka(false);
					}
				}, view.findViewById(R.id.line)));
		}
	}

	/**
	 * Returns a light or dark resource through getLightDarkColor, with the
	 * screen_background_selected pair as the default in both branches. Only activitytype 2 and 3
	 * switch to call bubbles for type 1, and to sent or incoming bubbles for types 0 and 26.
	 */
	int GetItemBackground(boolean selected)
	{
		int resource;
		if (selected)
		{
			resource = info.getLightDarkColor(R.drawable.screen_background_selected, R.drawable.screen_background_selected_dark);
			if (activitytype == 2 || activitytype == 3)
			{
				if (type == 1) resource = info.getLightDarkColor(R.drawable.item_bubble_call_selected_light, R.drawable.item_bubble_call_selected_dark);
				if (type == 0 || type == 26)
				{
					if (CheckFlag(ITEMFLAG_SENT)) resource = info.getLightDarkColor(R.drawable.sent_bubble_light_selected, R.drawable.sent_bubble_dark_selected);
					else resource = info.getLightDarkColor(R.drawable.incoming_bubble_light_selected, R.drawable.incoming_bubble_dark_selected);
				}
			}
		} else
		{
			resource = info.getLightDarkColor(R.drawable.screen_background_selected, R.drawable.screen_background_selected_dark);
			if (activitytype == 2 || activitytype == 3)
			{
				if (type == 1) resource = info.getLightDarkColor(R.drawable.item_bubble_call_light, R.drawable.item_bubble_call_dark);
				if (type == 0 || type == 26)
				{
					if (CheckFlag(ITEMFLAG_SENT)) resource = info.getLightDarkColor(R.drawable.sent_bubble_light, R.drawable.sent_bubble_dark);
					else resource = info.getLightDarkColor(R.drawable.incoming_bubble_light, R.drawable.incoming_bubble_dark);
				}
			}
		}
		return resource;
	}

	/**
	 * If any bit of the mask is set, all of its bits are cleared, otherwise all are set; the
	 * result is always true.
	 */
	public boolean SwapNumberFlag(long flag)
	{
		if (CheckNumberFlags(flag)) numberflags &= ~flag;
		else numberflags |= flag;
		return true;
	}

	public boolean CheckNumberFlags(long flag)
	{
		return ((numberflags & flag) != 0);
	}

	View view;
	int color;
	String id, name;
	long time;
	long timeend;
	int type;
	long flags;
	long numberflags; /// flags of the number
	String desc;
	String text;
	String bigtext;
	Bitmap bitmap;
	int duration;  /// call length
	int calltype;
	int daynumber;
	String number;
	String company;
	String poznamka; /// note of the number
	long ringing;
	String numbertext;
	
	/**
	 * Key passed to Prefs.SetGetNumberFlags in getCallTypeText to read the stored flags of the
	 * number.
	 */
	String flagskey;
	
	String replytext, formattednumber, mmsnumber;
	int person; /// contact person id
	/**
	 * Time in ms of the previous click, used by mCorkyListener to drop rapid repeats.
	 */
	long lastclick;
	/**
	 * Inline reply editor inside the itembuttons layout, null while none is attached; FastSMS adds
	 * and removes it, and ItemSendSMS removes it in activitytype 1 and 2.
	 */
	View fastsmsview;
	Bitmap picture;
	/**
	 * Filled on first use by GetMessageBackgroundDrawable and returned unchanged afterwards.
	 */
	Drawable incomingmessagebackground;
	int threadId;
	int numbertype;
	String numbertypestring;
	/**
	 * Scheduled send time in ms; above zero it turns the send button red and makes ItemSendSMS
	 * start SetPendingSMSBroadcastTask and then reset it to 0.
	 */
	long smssendtime;
	int smsstatus;
	/**
	 * Entry passed to click, long-click, menu, postpone and reminder calls, and sent as the
	 * Message object by SendMessage.
	 */
	OneItem msgitem;
	/**
	 * Index into info.pages of the page that holds this entry.
	 */
	int page;
	int mmsareawidth;
	int mmsareaheight;
	int viewtype;
	int simid;
	int activitytype;
	int missedcount; /// Missed call counter
	/**
	 * Ids merged into this entry, kept free of duplicates by AddIdToItem and created on first use.
	 */
	ArrayList<String> addedids;
	int flagstype;
	
	/**
	 * Original call type, compared with CallLog REJECTED_TYPE and INCOMING_TYPE to detect rejected
	 * or unanswered calls, while calltype drives icons and labels.
	 */
	int origcalltype;
	String notificationgroup;
	String notificationtag;
	PendingIntent pendingintent;
	Parcelable[] actions;
	Notification.Action replyaction;
	
	SNFunctions info;
	final Context mContext;
	boolean isdot = false;
	
	/**
	 * Bits of flags; each constant is a distinct power of two, so they combine freely through
	 * SetFlag, DelFlag, NegFlag and CheckFlag.
	 */
	public static final long ITEMFLAG_UPDATED = 1;
	public static final long ITEMFLAG_PRIVATENUMBER = 2;
	public static final long ITEMFLAG_UNKNOWNPERSON = 4;
	public static final long ITEMFLAG_ISNEW = 8;
	public static final long ITEMFLAG_INFOREADED = 16;
	public static final long ITEMFLAG_HIDDEN = 32;
	public static final long ITEMFLAG_STARRED = 64;
	public static final long ITEMFLAG_AUTOSPEAK = 256;
	public static final long ITEMFLAG_BUTTONSVISIBLE = 512;
	public static final long ITEMFLAG_ISPENDING = 128;
	public static final long ITEMFLAG_FORDELETE = 4096;
	public static final long ITEMFLAG_SENT = 1024;
	public static final long ITEMFLAG_HIDDENTEXT = 2048;
	public static final long ITEMFLAG_NOBITMAP = 8192;
	public static final long ITEMFLAG_HIDDENPHOTO = 16384;
	public static final long ITEMFLAG_GREENDOT = 32768; // Status zelena tecka
	public static final long ITEMFLAG_UPDATETEXTS = 131072;
	public static final long ITEMFLAG_DEMOITEM = 262144;
	public static final long ITEMFLAG_HASBITMAP = 524288;
	public static final long ITEMFLAG_COMPANYREADED = 1048576;
	public static final long ITEMFLAG_ALLDAYEVENT = 2097152;
	public static final long ITEMFLAG_HIDDENTEXTCANCELED = 4194304;
	public static final long ITEMFLAG_WASOUTGOING = 65536;
	
	/**
	 * Restyles the row from item state and theme and returns at once when no view is set. The
	 * background resource goes through several overriding steps: theme default, popup or detail
	 * variants, bubbles for activitytype 2 and 3, then the selected look for entries flagged
	 * FORDELETE. It then sets or clears ITEMFLAG_GREENDOT with the appicon, and colours the
	 * description, date and line views. Later assignments to themeresource win, so the FORDELETE
	 * step overrides the bubble choices.
	 */
	@SuppressLint("NewApi")
	public void SetItemColor(final boolean setnumbertext)
	{
		if (view == null) return;
		// The number line is rebuilt only when asked and only for types 0, 1 and 26;
		// UpdateMessageReadFlag and UpdateCallNewFlag pass false.
		if (setnumbertext && (type == 0 || type == 1 || type == 26)) UpdateNumberText();
		int themeresource = 0;
		themeresource = info.getLightDarkColor(R.drawable.background_item_light, R.drawable.background_item_dark); 
		// activitytype 1 uses the popup theme background when noborder is set, and a transparent
		// background otherwise.
		if (activitytype == 1)
			if (Prefs.noborder)
				themeresource = info.getLightDarkColor(SNFunctions.popupitemsbackgrounds[Prefs.popuptheme], SNFunctions.popupitemsbackgrounds[6]);
			else themeresource = android.R.color.transparent;
		
		if (activitytype == 2 || activitytype == 3)
		{
			themeresource = R.drawable.background_detail_item_light;
			if (info.darktheme) themeresource = R.drawable.background_detail_item_dark;
		}
		
		if (activitytype == 1)
		{
			boolean visible=false;
			TextView tv = (TextView) view.findViewById(R.id.itemInfo);
			if (tv!= null)
			{
				// The auto-delete notice shows for numbers with numberflags bit 1, except for
				// message types 0 and 26 when SMS cannot be written.
				if (CheckNumberFlags(1)) visible = true; 
				if ((type == 0 || type == 26) && !StaticFunctions.CanWriteSMS(mContext)) visible = false; 
				tv.setVisibility(visible ? View.VISIBLE : View.GONE);
				tv.setText(Prefs.GetString(mContext, R.string.autodeleteitemtext));
			}
		}

		if (activitytype == 0)
		{
			StaticFunctions.SetItemTextColor(view, R.id.Jmeno, info.getLightDarkColorFromResource(R.color.textcolor_light,R.color.textcolor_dark));
			StaticFunctions.SetItemTextColor(view, R.id.itemNumber, type == 20 ? info.getLightDarkColorFromResource(R.color.itemdatecolorlight, R.color.itemdatecolordark) : info.getLightDarkColorFromResource(R.color.numbertextcolor_light,R.color.numbertextcolor_dark)); 
		}
		
		if ((activitytype == 2 || activitytype == 3) && (type == 0 || type == 26))
		{
			themeresource = GetItemBackground(false);
		}
		ImageView appicon = (ImageView) view.findViewById(R.id.appicon);
		
		// The dot applies to new entries when SMS can be written, or on page 1 when a draft exists
		// for the number. Because && binds tighter than ||, type 1 qualifies only on page 1.
		// Example: a call with a saved draft gets the dot on page 1 but not on page 0.
		boolean greendotsms = (CheckFlag(ITEMFLAG_ISNEW) && StaticFunctions.CanWriteSMS(mContext)) || (page == 1 && Prefs.GetConceptSMS(mContext, number, true)!=null);
		int visibility = View.GONE;
		if (greendotsms && (page == 1 && type == 1 || type == 0 || type == 26 || type == 20) &&
				((type != 0 && type != 26) || StaticFunctions.CanWriteSMS(mContext)) && activitytype != 1 &&
				 !(page == 2 && info.pages[2].type == 4))
		{
			SetFlag(ITEMFLAG_GREENDOT);
			
			if (appicon!=null)
			{
				appicon.setImageResource(R.drawable.greendot);
				visibility = View.VISIBLE;
			}
			
		} else
		{
			SetFlag(ITEMFLAG_GREENDOT,false);
			if (appicon!=null && (activitytype == 2 || activitytype == 3 || activitytype == 0))
			{
				appicon.setVisibility(View.GONE);
			}
		}

		// visibility stays GONE unless the green dot was set, so this also hides an appicon left
		// visible by an earlier binding of the row.
		if (appicon!=null) appicon.setVisibility(visibility);

		if ((activitytype == 2 || activitytype == 3) && type == 1)
		{
			themeresource = info.getLightDarkColor(R.drawable.item_bubble_call_light, R.drawable.item_bubble_call_dark);
		}
		
		if (CheckFlag(ITEMFLAG_FORDELETE) && (type == 1 || type == 0 || type == 26 || type == 20))
		{
			themeresource = GetItemBackground(true);
		}
		
		View back;
		
		// On API 21 and later, list screens (activitytype other than 1, 2 and 3) put the
		// background on the inner view and clear it to 0 unless the entry is marked for deletion.
		if (Build.VERSION.SDK_INT>=21 && activitytype != 1 && activitytype != 2 && activitytype != 3)
		{
			back = view.findViewById(R.id.iteminner);
			if (!CheckFlag(ITEMFLAG_FORDELETE)) themeresource = 0;
		}
		else back = view.findViewById(R.id.itemback);
		if (back!=null) 
		{
			// Sent entries in activitytype 2 and 3 use a tinted bubble drawable on API 16 and
			// later. In the dark theme a non-zero dialercolor becomes the stroke colour, otherwise
			// -1 is passed. The drawable is cached, so the first tint stays.
			if ((activitytype == 2 || activitytype == 3) && type!= 1 && !CheckFlag(ITEMFLAG_FORDELETE) && CheckFlag(ITEMFLAG_SENT))
			{
				if (Build.VERSION.SDK_INT>=16)
				{
					int strokecolor = -1;
					if (info.darktheme && info.dialercolor!=0) strokecolor = info.dialercolor;
					back.setBackground(GetMessageBackgroundDrawable(R.drawable.sent_bubble_light, strokecolor));
				}
				else back.setBackgroundResource(R.drawable.sent_bubble_light_old);
			} else back.setBackgroundResource(themeresource);
		}

		int color = info.getLightDarkColorFromResource(R.color.textcolor_light, R.color.textcolor_dark);
		// Incoming and outgoing call colours pass through GetCallColor with the duration. Missed
		// calls use the rejected colour when origcalltype is REJECTED_TYPE or above, otherwise
		// GetRingingColor of the ringing time.
		if (type == 1) 
		{
			switch(calltype)
			{
			case CallLog.Calls.INCOMING_TYPE:
			{
				color = info.getLightDarkColorFromResource(R.color.incomingcall_light,R.color.incomingcall_dark);
				color = info.GetCallColor(color, duration);
			}
				break;
			case CallLog.Calls.OUTGOING_TYPE:
			{
				if (duration > 0)
				{
					color = info.getLightDarkColorFromResource(R.color.outgoingcall_light,R.color.outgoingcall_dark);
				} else color = info.getLightDarkColorFromResource(R.color.noconnectedcall_light,R.color.noconnectedcall_dark);
				color = info.GetCallColor(color, duration);
			}

				break;
			case CallLog.Calls.MISSED_TYPE: 
				if (origcalltype>=CallLog.Calls.REJECTED_TYPE) color = info.getLightDarkColorFromResource(R.color.rejectedcall_light,R.color.rejectedcall_dark);
				else color = info.GetRingingColor((int) ringing);
				break;
			}
		}

		// The message and type 20 text colour replaces any call colour computed above, except in
		// activitytype 1.
		if ( (type == 0 || type == 26 || type == 20) && activitytype != 1)
		{
			color = info.getLightDarkColorFromResource(R.color.smstextcolor_light, R.color.smstextcolor_dark);
			if (info.activitytype == 2 || info.activitytype == 3) 
			{
				if (CheckFlag(ITEMFLAG_SENT)) color = info.getLightDarkColorFromResource(R.color.sent_bubble_smstextcolor_light, R.color.sent_bubble_smstextcolor_dark);
				else color = info.getLightDarkColorFromResource(R.color.incoming_bubble_smstextcolor_light,R.color.incoming_bubble_smstextcolor_dark);
			}
			
		}
		StaticFunctions.SetItemTextColor(view, R.id.itemDesc, color);
		
		if (activitytype == 2)
		{
			if (type != 1)
				color = info.getLightDarkColorFromResource(R.color.itemdatecolorlight, R.color.itemdatecolordark); 
			StaticFunctions.SetItemTextColor(view, R.id.Datum, color); 
		}
		// Given the precedence, itemDesc2 is coloured for calls in activitytype 2 and for every
		// entry in activitytype 3.
		if ((type == 1 || activitytype == 3) && (activitytype == 2 || activitytype == 3)) 	StaticFunctions.SetItemTextColor(view, R.id.itemDesc2, color);

		if (activitytype == 0 && Build.VERSION.SDK_INT>=23)
		{
			int tmpcolor;
			// Contacts use their letter colour and other entries the theme line colour; the alpha
			// byte is then replaced, so 0xFF3366CC becomes 0x803366CC.
			if (person>=0) tmpcolor = GetContactLetterColor();
			else
			{
				tmpcolor = mContext.getColor(SNFunctions.linecolor[info.GetThemeNumber(0)]);
			}
			View line = view.findViewById(R.id.line);
			// Half transparent line in the item color
			if (line!=null) line.setBackgroundColor(0x80000000 | (tmpcolor & 0xffffff));
		}
	}
	
	/**
	 * Maps smsstatus to an icon: -10 and -12 give the bell, -11 the pending icon, and -1 the sent
	 * icon once time has passed (the pending icon before that). Status 0 gives the received icon,
	 * 64 the warning icon, and any other value the sent icon. ITEMFLAG_ISPENDING overrides all of
	 * these.
	 */
	int GetSMSImageResource()
	{
		int imageresource=0;
		switch(smsstatus)
		{
			case -12:
			case -10:
				imageresource = R.drawable.bell;
				break;
			case -11:
			case -1:
				if (time < System.currentTimeMillis() && smsstatus == -1)
				{
					imageresource = R.drawable.statussend;
				} else
				{
					imageresource = R.drawable.pendinginwidget;
				}
				break;
			case 0:
				imageresource = R.drawable.statusreceived;
				break;
			default:
				if (smsstatus == 64) imageresource = R.drawable.warningsmall;
				else
				if (smsstatus != -1) imageresource = R.drawable.statussend;
				break;
		}
		if (CheckFlag(ITEMFLAG_ISPENDING) ) imageresource = R.drawable.pending_small;
		return imageresource;
	
	}
	
	int GetCallImageResource()
	{
		// Statuses -13 and -11 give the pending icon, -10 and -12 the bell, and all other statuses
		// the call icon from GetCallItemImage; ITEMFLAG_ISPENDING overrides the result.
		int imageresource;
		if (smsstatus == -10 || smsstatus == -12 || smsstatus == -13 || smsstatus == -11)
		{
			 if (smsstatus == -13 || smsstatus == -11)
				 imageresource = R.drawable.pendinginwidget;
			 else imageresource = R.drawable.bell;
		}
		else imageresource = GetCallItemImage();
		if (CheckFlag(ITEMFLAG_ISPENDING) ) imageresource = R.drawable.pending_small;
		return imageresource;
	}
	
	void SetStatusImage()
	{
		if (view == null) return;
		ImageView iv;
		// imageresource is 0 for no icon, -1 once an app drawable has been set directly on the
		// view, and a resource id otherwise; the view starts hidden and is shown for any value
		// other than 0.
		int imageresource = 0;
		
		iv = (ImageView) view.findViewById(R.id.smsstatus);
		if (iv == null) return;

		StaticFunctions.SetViewVisibility(view, R.id.smsstatus, View.GONE);
		
		switch(type)
		{
		case 2:
		{
			String packagename = SNNotificationService.ParsePackageName(id);
			int p = SNNotificationService.GetPackageNumber(packagename);
			if (p != -1)
			{
				OneApp oneapp = Prefs.mAppsList.get(p);
				Drawable dr = info.GetApplicationIcon(oneapp.packagename);
				if (dr!=null)
				{
					iv.setImageDrawable(dr);
					imageresource = -1;
				}
			}
		}
		break;
		case 0:
			if (CheckFlag(ITEMFLAG_SENT))
				imageresource = GetSMSImageResource();
			break;
		case 26:
			imageresource = R.drawable.mms;
			break;
		case 1:
			if (activitytype != 2)
				imageresource = GetCallImageResource();
			break;
		case 20: 
			imageresource = R.drawable.calendar2;
			break;
		}
		
		// Pending entries, and negative statuses other than -2 and -13, switch to the SMS status
		// icon unless an app drawable was already set. Example: a call with smsstatus -10 ends
		// with the bell icon.
		if (imageresource!=-1 && (CheckFlag(ITEMFLAG_ISPENDING) ||  (smsstatus<0 && smsstatus != -2 && smsstatus != -13)) ) imageresource = GetSMSImageResource();
		// On pages of type 4, new messages with status 0 show the green dot instead.
		if (info.pages[page].type == 4 && CheckFlag(ITEMFLAG_ISNEW) && (type == 0 || type == 26))
		{
			if (smsstatus == 0) imageresource = R.drawable.greendot;
		}
		
		int simidresource = 0;
		int simidvisibility = View.GONE;
		// With dual SIM support, a positive simid shows the second SIM icon and any other value
		// the first.
		if (Prefs.dualsimsupport && (type == 1 || type == 0 || type == 26))
		{
			simidresource = R.drawable.sim1;
			if (simid>0) simidresource = R.drawable.sim2;
			simidvisibility = View.VISIBLE;
		}
		
		ImageView ivsimid = (ImageView) view.findViewById(R.id.simidimage);
		if (ivsimid!=null)
		{
			if (simidresource!=0) ivsimid.setImageResource(simidresource);
			ivsimid.setVisibility(simidvisibility);
		}
		
		int backgroundresource = 0;
		// The icon background is set only outside activitytype 2 and 3, as an oval when
		// roundcontacts is on.
		if (activitytype != 2 && activitytype != 3)
		{
			if (Prefs.roundcontacts) backgroundresource = info.getLightDarkColor(R.drawable.back_button_oval_light, R.drawable.back_button_oval_dark);
			else backgroundresource = info.getLightDarkColor(R.drawable.back_button_normal_light, R.drawable.back_button_normal_dark);
		}
		if (imageresource != 0)
		{
			if (imageresource>0) iv.setImageResource(imageresource);
			if (backgroundresource != 0 ) iv.setBackgroundResource(backgroundresource);
			iv.setVisibility(View.VISIBLE);
		}
	}
	
	@SuppressLint("NewApi")
	Uri GetMessagesUri()
	{
		Uri uri = null;
		switch(type)
		{
		case 0:
			uri = Uri.parse("content://sms/" + StaticFunctions.GetBoxType(CheckFlag(ITEMFLAG_SENT)));
			break;
        case 26:
        	uri = Telephony.Mms.Inbox.CONTENT_URI;
        	if (CheckFlag(ITEMFLAG_SENT)) uri = Telephony.Mms.Sent.CONTENT_URI;
        	break;
		}
		return uri;
	}
	
	boolean UpdateReadFlag()
	{
		// Without SMS write access nothing is written and false is returned.
		if (StaticFunctions.CanWriteSMS(mContext) == false) return false;
		ContentValues values = new ContentValues();
		int readflag = 1;
		// The provider read column is the inverse of ITEMFLAG_ISNEW: new gives 0, otherwise 1; the
		// row is selected by _id equal to id.
		if (CheckFlag(ITEMFLAG_ISNEW)) readflag = 0;
		Uri uri = GetMessagesUri();
		if (uri != null)
		{
			values.put("read", readflag);
			info.contentresolver.update(uri, values, "_id="+id, null);
			return true;
		}
		return false;
	}
	
	/**
	 * Writes seen = 1 to the row with _id equal to id; returns false without write access or a URI
	 * for the type.
	 */
	boolean SetSeenFlag()
	{
		if (StaticFunctions.CanWriteSMS(mContext) == false) return false;
		ContentValues values = new ContentValues();
		{
			Uri uri = GetMessagesUri();
			if (uri != null)
			{
				values.put("seen", 1);
				info.contentresolver.update(uri, values, "_id="+id, null);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Posts msgitem as the object of a handler message with the given what value; returns false
	 * when no handler is attached.
	 */
	boolean SendMessage(int messagetype)
	{
		if (info.viewhandler == null) return false;
		Message msg = new Message();
		msg.what = messagetype;
		msg.obj = msgitem;
		info.viewhandler.sendMessage(msg);
		return true;
	}
	
	/**
	 * Stores msgitem in info.selecteditem before any check, so the selection changes even when the
	 * menu stays empty because the page is updating or the type is 25. Menu items depend on type,
	 * activitytype, page, smsstatus and the private and unknown-person flags.
	 */
	public View.OnCreateContextMenuListener mCorkyOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
	    @Override 
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 

	    	info.selecteditem = msgitem;
	    	if (info.pages[info.selecteditem.page].updateinprogress) return;
	    	if (type == 25) return;
	    	String name2 = name;
	    	// For type 2 the header shows the app name looked up from id, keeping name when no app
	    	// is found.
	    	if (type == 2) 
	    	{
	    		OneApp oneapp = SNNotificationService.GetAppByPackageName(id);
	    		if (oneapp != null) name2 = oneapp.appname;
	    	}
	    	if (activitytype != 2) menu.setHeaderTitle(name2);

	    	if (!CheckFlag(ITEMFLAG_PRIVATENUMBER) && activitytype != 1 && activitytype != 2 && activitytype != 3 && activitytype != 0)
	    	{
	    		menu.add(1, 3, 0, R.string.call);
	    		menu.add(1, 4, 0, R.string.writemessage);
	    	}

	    	// The number list item is left out for private numbers, types -1 and 20, activitytype
	    	// 0 outside page 1, and message or call entries in activitytype 2 and 3. In
	    	// activitytype 0 it also needs callsid to be null.
	    	if ( (activitytype == 1 || info.callsid==null  || activitytype == 2 ||  activitytype == 3) && !CheckFlag(ITEMFLAG_PRIVATENUMBER)
	    			&& type != -1 && (activitytype != 0 || page == 1)  && type != 20 && 
	    			(type != 26 && type != 0 && type != 1 || (activitytype != 2 && activitytype != 3)))
	    		menu.add(2, 70, 0, R.string.numberlist);
	    	
	    	// Statuses -10 to -13 replace the per-type items with mark-as-ready, plus select text
	    	// for type 0.
	    	switch (smsstatus)
		    {
		    	case -12:
		    	case -13:
		    	case -11:
		    	case -10:
		    		if (type == 0) menu.add(0, 13, 0, R.string.selecttext);
		    		menu.add(0, 187, 0, R.string.markedasready);
		    		break;
		    	default:
			    	switch(type)
			    	{
			    	case -1:
			    		if (!CheckFlag(ITEMFLAG_PRIVATENUMBER)) menu.add(0, 13, 0, R.string.copynumber);
			    		break;
					case 0:
			    	{
			    		// The resend item needs bit 0x40 in smsstatus on a sent message; status 64
			    		// is labelled send again, while -1 (all bits set) is labelled send now.
			    		if ((smsstatus & 0x40)!=0 && CheckFlag(ITEMFLAG_SENT) && activitytype != 1)
			    		{
			    			int textbutton = R.string.smssendagain;
			    			if (smsstatus == -1) textbutton = R.string.sendnow;
			    			menu.add(1, 80, 0, textbutton);
			    		}
			    		menu.add(1, 17, 0, R.string.delete);
			            menu.add(0, 13, 0, R.string.selecttext);
			    		break;
			    	}
			    	case 1:
			    	{
						// Delete for calls appears only when the app writes the call log or on
						// page 1, and never for statuses 11, -10 or -13.
						if ((Prefs.WRITECALLLOG== true || page == 1) && smsstatus != 11 && smsstatus != -10 && smsstatus != -13)
							menu.add(1, 17, 0, R.string.delete);
						if (!CheckFlag(ITEMFLAG_PRIVATENUMBER) && activitytype != 2)
							menu.add(0, 13, 0, R.string.copynumber);
				        break;
			    	}
			    	case 26:
			    	{
			    		menu.add(1, 17, 0, R.string.delete);
			            menu.add(0, 13, 0, R.string.selecttext);
			    		break;
			    	}
				    }
		    }
	    	int resourcedelete = R.string.deleteactivity;
	    	// In activitytype 0 on pages 0 and 2 the bulk-delete item is worded as delete all; it
	    	// is added only on the pages and thread settings checked below.
	    	if (activitytype == 0 && (page == 0 || page == 2)) resourcedelete = R.string.deleteall;
	    	if ((activitytype == 2 && type == -1)
	    			|| (activitytype == 0 && (page == 1 || (page == 0 && Prefs.smsthreads) || (page == 2 && Prefs.callsthreads && info.pages[page].type == 0)))
	    			)
	    		menu.add(1, 186, 0,resourcedelete  );
	    	
	    	if (type == 0) menu.add(0, 29, 0, R.string.forwardsms);

	    	// The number note item needs a public number of type -1, 0 or 1, on a page of type 4,
	    	// in activitytype 1, on page 1, for type -1, or with status -13.
	    	if (!CheckFlag(ITEMFLAG_PRIVATENUMBER) && (type == -1 || type == 0 || type == 1) && (info.pages[page].type == 4 || activitytype == 1 || page == 1 || type == -1 || smsstatus == -13) )
	    		menu.add(0, 75, 0, R.string.numbernote);

	    	// Unknown persons get add-to-contacts and a web search item, while known contacts get
	    	// contact detail and, outside activitytype 0 and 1 and page 1, edit contact.
	    	if (CheckFlag(ITEMFLAG_UNKNOWNPERSON))
	    	{
	    		if (!CheckFlag(ITEMFLAG_PRIVATENUMBER)) 
	    		{
	    			menu.add(0, 5, 0, R.string.addtocontacts);
	    			String txt = Prefs.GetString(mContext, R.string.searchon) + " Google";
	    			menu.add(0, 74, 0, txt );

	    		}
	    	} else
	    	if (!CheckFlag(ITEMFLAG_PRIVATENUMBER) 
	    			&& (type != 2 || person > 0) 
	    			&& type!= 20 
	    			&& person > -1 && ((type != 26 && type != 0 && type != 1) || (activitytype != 2 && activitytype != 3))
	    			&& (activitytype != 0 || page == 1)
	    		)
	    	{
	    		menu.add(1, 6, 0, R.string.contactdetail);	
	    		if (activitytype != 0 && page != 1 && activitytype != 1)
	    			menu.add(1, 15, 0, R.string.editcontact);
	    	}
	    	
	    	// Reminder and set-as-pending need API 11 or later and a public number; type -1 uses
	    	// item id 303 for pending and other types 302.
	    	if ((activitytype == 1 || activitytype == 2 || activitytype == 3 || activitytype == 0)  && Build.VERSION.SDK_INT>=11 && !CheckFlag(ITEMFLAG_PRIVATENUMBER) && smsstatus != -10)
	    	{
		    	if (smsstatus != -12) menu.add(1, 300, 0, R.string.reminder);
		    	if ( (type == 1 || type == 0 || activitytype != 1) && smsstatus != -13 && smsstatus != -12 && smsstatus != -11)
		    	{
		    		if (type == -1)
		    			menu.add(1, 303, 0, R.string.setaspending);
		    		else menu.add(1, 302, 0, R.string.setaspending);
		    	}
	    	}

	    	// The shortcut, calendar and share items further down belong to this block as well,
	    	// despite their indentation.
	    	if (!CheckFlag(ITEMFLAG_PRIVATENUMBER) && (type == 1 || type == 0 || activitytype == 2 || activitytype == 3) )
	    	{
	    		if (activitytype != 2 && activitytype != 3
	    				|| (activitytype == 0 && (page == 0 || page==2)) )
	    		{
	    			menu.add(1, 20, 0, R.string.callhistory);
	    		}
	    		if (activitytype != 0 && (type != 26 && type != 1 && type != 0 || (activitytype != 2 && activitytype != 3)))
	    			menu.add(1, 26, 0, R.string.sendcontact);
			    	if (person >= 0 && !CheckFlag(ITEMFLAG_PRIVATENUMBER) &&  
			    			((activitytype == 2 && type == -1) || (activitytype == 0 && page == 1))
			    		) menu.add(1, 185, 0, R.string.shortcut);
	    			if (type != 1 || activitytype != 2)
	    			{
	    		    	menu.add(1, 19, 0, R.string.addtocalendar);
	    		    	menu.add(1, 25, 0, R.string.shareto);
	    			}
	    	}
	    	// Type 2 entries with person -2, and type 20 entries, get select text, add to calendar
	    	// and share.
	    	if ((type == 2 && person == -2) || type == 20)
	    	{
	    		menu.add(0, 13, 0, R.string.selecttext);
	    		menu.add(1, 19, 0, R.string.addtocalendar);
	    		menu.add(1, 25, 0, R.string.shareto);
	    	}
	    } 
	}; 
	
	public View.OnLongClickListener mLongCorkyListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) { 
        	// Delegates to info.LongClickAction with msgitem, whose result tells whether the long
        	// click was consumed.
        	return info.LongClickAction(view, msgitem);
        }
    };

	public View.OnClickListener mCorkyListener = new View.OnClickListener()
    {
          @Override
		public void onClick(View view)
          {
        	  long newclick = System.currentTimeMillis();
            	// Clicks within 500 ms of the previous one are dropped, and lastclick is updated
            	// either way. Example: clicks at 1000 and 1300 ms run only the first, and a third
            	// at 1700 is dropped as well.
            	if (lastclick < newclick - 500)
            	{
            		info.ClickAction(view, msgitem);
            	}
        	  lastclick = newclick;
          }
    };
    
    /**
     * Toggles the inline reply editor. When none exists, it inflates new_sms into itembuttons,
     * wires the send button, sets text size, draft and listeners, and requests focus if grabfocus
     * is set. When one exists, it hides the keyboard, removes the saved draft for the number,
     * detaches the editor, clears replyaction and restores the contactoptions icon. text is used
     * only as the hint.
     */
    void FastSMS(CharSequence text, final boolean grabfocus)
    {
       	if (view == null) return;
    	if (fastsmsview == null)
    	{
    		int item = R.layout.new_sms;
    		fastsmsview = info.inflater.inflate(item, null);
    		LinearLayout buttonslayout = (LinearLayout) view.findViewById(R.id.itembuttons);
    		buttonslayout.addView(fastsmsview);
    		fastsmsview.findViewById(R.id.SMSsendbutton).setOnClickListener(mCorkyListener);
    		if (type != 2) fastsmsview.findViewById(R.id.SMSsendbutton).setOnLongClickListener(mLongCorkyListener);
    		isdot = false;
    		
    		EditText et = (EditText) fastsmsview.findViewById(R.id.SMStext);
    		if (text != null) et.setHint(text);
    		int textsize = Prefs.smssize;
    		if (activitytype == 1) textsize = Prefs.popuptextsize;
    		// The popup uses popuptextsize instead of smssize, and car mode with the bigger font
    		// multiplies the size by 1.4, so 20 becomes 28.
    		int realtext = info.GetSMSTextSize(18, textsize);
    		if (activitytype == 1 && Prefs.carmode && Prefs.carmodebiggerfont) realtext = (int) (realtext * 1.4f);
    		et.setTextSize(realtext);
    		final int imagenum = R.id.contactoptions;
    		info.SetButtonImage(view, imagenum, R.drawable.delete, R.drawable.delete, 0, 0, false);
    		
			if (Prefs.dualsimsupport && info.activitytype == 1) StaticFunctions.setSimImage(null, (ImageView) view.findViewById(R.id.itemevent), simid, true);
    		
    		// A saved draft for the number replaces replytext, except for type 2 and in
    		// activitytype 1.
    		if (type != 2 && activitytype != 1 && number!=null && number.length()>0)
    		{
    			Prefs.ConceptSMS concept = Prefs.GetConceptSMS(mContext,number, false);
    			if (concept != null) replytext = concept.text;
    		}
	    	
	    	if (replytext!=null && (activitytype != 1 || replytext!= null))	
	    	{
	    		info.SetItemText(fastsmsview, R.id.SMStext,replytext,false,-1,-1,-1,null);
	    	}
	    	SetSMSCount(replytext);
	    	
    		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	    @Override
        	    public void onFocusChange(View v, boolean hasFocus) {
        	    	// Keyboard show and hide are skipped in activitytype 3; elsewhere
        	    	// info.keyboardshow follows the focus of the editor.
        	    	if (activitytype != 3)
        	    	{
            	    	if (hasFocus)
            	    	{
            	        	InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            	        	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            	        	info.keyboardshow = true;
            	    	} else
            	    	{
               	    		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            	    		imm.hideSoftInputFromWindow(fastsmsview.getWindowToken(), 0);
            	    		info.keyboardshow = false;
            	    	}
        	    	}
        	    }
        	});
    		et.addTextChangedListener(new TextWatcher() {

    			@Override
    			public void afterTextChanged(Editable s) {
    				// Each edit becomes replytext and, except for type 2, is saved as a draft for
    				// the number, with SIM -1 in activitytype 3 and simid elsewhere.
    				if (fastsmsview == null) return;
    				String text = s.toString();
    				replytext = text;
    				if (type != 2) Prefs.SaveConceptSMS(mContext,number, replytext, info.activitytype == 3 ? -1 : simid);
    				SetSMSCount(text);
    			}
    			@Override
    			public void beforeTextChanged(CharSequence s, int start,
    					int count, int after) {
    			}

    			@Override
    			public void onTextChanged(CharSequence s, int start,
    					int before, int count) {
    			}


    		});
    		
    		if (grabfocus) et.requestFocus();
    	} else
    	{
    		LinearLayout buttonslayout = (LinearLayout) view.findViewById(R.id.itembuttons);
    		if (buttonslayout!= null)
    		{
    			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(fastsmsview.getWindowToken(), 0);
        		info.keyboardshow = false;
        		
    			// Closing removes the saved draft for the number, while replytext keeps its value;
    			// the contactoptions icon depends on whether person is -1.
    			Prefs.RemoveConceptSMS(mContext, number);
    			buttonslayout.removeView(fastsmsview);
    			fastsmsview = null;
    			replyaction = null;
    			if (person == -1)
    			{
    				info.SetButtonImage(view, R.id.contactoptions, R.drawable.contact_small, R.drawable.contact_small, 0, 0, false);
    			}
    			else info.SetButtonImage(view, R.id.contactoptions, R.drawable.edit, R.drawable.edit, 0, 0, false);
    		}
    	}
    }

	boolean AddIdToItem(String other)
	{
		// The list is created on first use; a string equal to one already stored returns false and
		// adds nothing, and otherwise it is appended and true is returned.
		if (addedids == null) addedids = new ArrayList<String>();
		for (int i=0; i<addedids.size(); i++)
		{
			if ( addedids.get(i).compareTo(other) == 0) return false;
		}
		addedids.add(other);
		return true;
	}

	/**
	 * Writes read (0 for unread, 1 for read) and seen = 1 to the sms or mms provider row with _id
	 * equal to id, then mirrors the state into ITEMFLAG_ISNEW and restyles the row. Returns false
	 * for other types or without write access, with a toast only when warningmessage is set.
	 */
	public boolean UpdateMessageReadFlag(boolean unreadflag, boolean warningmessage)
	{
		if (type != 0 && type != 26) return false;
		if (!StaticFunctions.CanWriteSMS(mContext))
		{
			if (warningmessage) Toast.makeText(mContext, Prefs.GetString(mContext, R.string.kitkatsmsreaded), Toast.LENGTH_LONG).show();
			return false;
		}
		
		ContentValues values = new ContentValues();
		int read = 0;
		if (unreadflag == false) read = 1;
		String url=null;
		switch (type)
		{
		case 0:
			url = "content://sms/";
			break;
		case 26:
			url = "content://mms/";
			break;
		}
		if (url == null) return false;
		String whereCondition = "_id=" + id;
		values.put("read", read);
		values.put("seen", 1);
		info.contentresolver.update(Uri.parse(url), values, whereCondition, null);
		SetFlag(ITEMFLAG_ISNEW, unreadflag);
		SetItemColor(false);
		return true;
	}

	void FadeOff()
    {
    	// Without a view, neither fade animation is started.
    	if (view == null) return;
		Animation fadeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadeoff);
		view.startAnimation(fadeAnimation);
    }
	void FadeOn()
    {
   		if (view == null) return;
    	Animation fadeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadeon);
		view.startAnimation(fadeAnimation);
    }
    
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	boolean UpdateCallNewFlag(boolean unreadflag)
	{
		// Requires the call-log write preference, a call entry and a non-empty id. Marking read
		// writes IS_READ 1 and NEW 0, marking unread writes IS_READ 0 and NEW 1, and IS_READ is
		// written only on API 14 or later.
		if (Prefs.WRITECALLLOG == false) return false;
		if (type != 1) return false;
		if (id == null || id.length()==0) return false;
		ContentValues values = new ContentValues();
		int read = 0;
		int seen = 1;
		if (unreadflag == false) 
		{
			read = 1;
			seen = 0;
		}
		values.put( android.provider.CallLog.Calls.NEW, seen);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			values.put( android.provider.CallLog.Calls.IS_READ, read);
		}
		try
		{
			info.contentresolver.update(CallLog.Calls.CONTENT_URI, values, android.provider.CallLog.Calls._ID + "=" + id, null);
		} catch (Exception e)
		{
			// When the update throws, true is returned before ITEMFLAG_ISNEW or the row colours
			// change.
			return true;
		}
		SetFlag(ITEMFLAG_ISNEW, unreadflag);
		SetItemColor(false);
		return true;
	}

	public int GetLineHeight(View v, int id)
	{
		// Returns 0 when the view or the TextView with that id is absent.
		int height = 0;
		if (v!=null)
		{
			TextView tv = (TextView) v.findViewById(id);
			if (tv!=null) height = tv.getLineHeight();
		}
		return height;
	}

	public void UpdateNumberText()
	{
		// Builds the number line from numbertext and appends the number note after " - " when
		// numberflags bit 0x800 is set; "Mobile" with note "boss" gives "Mobile - boss". The note
		// is used only on pages 0 to 2, on type 4 pages or in activitytype 1, and never with
		// status -13.
		String tmp = numbertext;
		
		if ((page == 1 || page == 2 || page == 0 || info.pages[page].type == 4 || activitytype == 1) && smsstatus != -13 && poznamka != null && poznamka.length() > 0)
		{
			if ((numberflags & 0x800L) > 0)
			{
				if (tmp == null) tmp = "";
				if (tmp.length() > 0) tmp += " - ";
				tmp += poznamka;
			}
		}
		// The line is shown with smileys only in activitytype 1 or on pages 0 to 2 and when some
		// text exists; otherwise itemNumber is hidden.
		if ((activitytype == 1 || page == 1 || page == 2 || page == 0) && ((tmp!= null && tmp.length()>0) || (numbertext != null && numbertext.length()>0 )))
		{
			info.SetItemText(view, R.id.itemNumber, tmp, true, 3, 8, -1, StaticFunctions.getSmiledText(mContext, tmp, GetLineHeight(view, R.id.itemDesc)));
		} else
		{
			StaticFunctions.SetViewVisibility(view, R.id.itemNumber, View.GONE);
		}
	}
	
	@SuppressLint("NewApi")
	public Drawable GetMessageBackgroundDrawable(final int resourcedrawable, final int customcolor)
	{
		// The first drawable is cached, so later calls return it even with a different resource or
		// colour.
		if (incomingmessagebackground != null) return incomingmessagebackground;
		incomingmessagebackground = info.getBackgroundDrawable(resourcedrawable, customcolor);
		return incomingmessagebackground;
	}
	
	String getCallTypeText(String s, Prefs.CallHistory call)
	{
		// Starts from the TYPYHOVORU label indexed by calltype. Incoming and outgoing calls append
		// s. Other types append s when rejected, the ringing time when a history record exists, or
		// become the missed-call text for MISSED_TYPE. Rejected or unanswered incoming calls are
		// relabelled as blacklisted for private numbers with blocking on, or when bit 0x10 is set
		// in the stored number flags.
		String desctext;
        switch (calltype)
        {
        case CallLog.Calls.INCOMING_TYPE:
        case CallLog.Calls.OUTGOING_TYPE:
                desctext = Prefs.GetString(mContext, SNFunctions.TYPYHOVORU[calltype]) + s;
                break;
        default:
                desctext = Prefs.GetString(mContext, SNFunctions.TYPYHOVORU[calltype]);
                if (origcalltype>=CallLog.Calls.REJECTED_TYPE) desctext += s;
                else if (call!= null) desctext += String.format(Prefs.GetString(mContext, R.string.callringing),call.duration);
                else if (calltype == CallLog.Calls.MISSED_TYPE) desctext = Prefs.GetString(mContext, R.string.missedcall);
		}
        if (origcalltype>=CallLog.Calls.REJECTED_TYPE || ( origcalltype == CallLog.Calls.INCOMING_TYPE && duration == 0 ))
        {
        	if (Prefs.blockprivatenumber && Prefs.IsPrivateNumber(number)) desctext = Prefs.GetString(mContext, R.string.blackliston);
        	else
        	{
        		Prefs.NumberFlags nf = Prefs.SetGetNumberFlags(flagskey,null, 1,0);
        		if (nf!=null && (nf.flags & 0x10L)!=0) desctext = Prefs.GetString(mContext, R.string.blackliston);
        	}
        }
		return desctext;
	}
	
	void getCallInfo()
	{
		// Only calls are handled. Incoming and missed calls look up a history record by number and
		// time in seconds (time / 1000, so 12345678 ms gives 12345) and take ringing from its
		// duration.
		if (type == 1)
		{
			Prefs.CallHistory call = null;
			if (calltype == CallLog.Calls.INCOMING_TYPE || calltype == CallLog.Calls.MISSED_TYPE)
			{
				call = Prefs.GetCallFromHistory(mContext, number, time/1000);
		        if (call!= null) ringing = call.duration;
			}
			String s;
			// A zero duration is described as rejected, with the ringing time when known, for
			// incoming or rejected calls, and as not connected otherwise; a positive duration is
			// formatted by GetDurationText.
			if (duration == 0)
			{
				s = "";
				if (calltype == CallLog.Calls.INCOMING_TYPE || origcalltype>=CallLog.Calls.REJECTED_TYPE)
	            {
	            	if (call!= null)
	                {
	                	if (ringing>0) s += String.format(Prefs.GetString(mContext, R.string.rejectedafter), ringing);
	                	else s += Prefs.GetString(mContext, R.string.rejected); 
	                }
	                else s += Prefs.GetString(mContext, R.string.rejected);
	            } else s += Prefs.GetString(mContext, R.string.noconnected); 
			}
			else s = StaticFunctions.GetDurationText(mContext, duration);
	
	        String desctext = getCallTypeText(s, call);
	        desc = desctext;

		}
	}

	
	/**
	 * Needs fastsmsview to be non-null; focus is returned to the editor only in activitytype 3.
	 */
	String getSMSText(boolean setfocus)
	{
		String smstext = "";
		EditText et = (EditText) fastsmsview.findViewById(R.id.SMStext);
		if (et != null)
		{
			smstext = et.getText().toString();
			if (setfocus && activitytype == 3) et.requestFocus();
		}
		return smstext;
	}
	
	
	void ItemSendSMS(String textfromspeech)
	{
		// Speech text, when given, takes precedence over the editor. Empty text posts handler
		// message 71 when speech is enabled and sends nothing. Numbers are split on ';': one
		// recipient is sent on the calling thread, several on a new thread, each with its contact
		// name. Example: "111;222" sends two messages in that order.
		String smstext = textfromspeech;
		if (fastsmsview!= null && textfromspeech == null) smstext = getSMSText(true);
		if (smstext == null || smstext.length() == 0)
		{
			if (Prefs.speech) SendMessage(71);
			return;
		}
		if (number != null && number.length()>0)
		{
			Prefs.RemoveConceptSMS(mContext,number);
			Prefs.SaveSettings(mContext);
			final String[] NumArr = number.split("[;]");
	    	if (NumArr.length==1)
	    	{
	    		String numbername = StaticFunctions.getContactNameFromPhone(mContext,number,false);
	    		StaticFunctions.sendSms(mContext, numbername, number, smstext, null,  smssendtime, simid);
		        		
	    	} else
	    	{
				// Captures the text and send time at creation, so the background sends are
				// unaffected when smssendtime and replytext are reset below.
				class SendSMS implements Runnable
				{
					private String[] numbers;
					private String smstext;
					private long smstime = 0;
					SendSMS(String[] strings, String smstext,long smssendtime)
						{
							numbers = strings;
							this.smstext = smstext;
							smstime = smssendtime;
						}
					
						@Override
						public void run() {
							for (int j=0; j<numbers.length; j++)
							{
								String numbername = StaticFunctions.getContactNameFromPhone(mContext,numbers[j],false);
				        		StaticFunctions.sendSms(mContext, numbername, numbers[j], smstext, null, smstime, simid);
							}
						}
		
				}
				Thread t = new Thread(new SendSMS(NumArr, smstext, smssendtime));
		    	t.start();

	    	}
			if (activitytype != 3 && fastsmsview != null)
			{
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(fastsmsview.getWindowToken(), 0);
	    		info.keyboardshow = false;
			}
			// In activitytype 1 and 2 the editor is removed and the contactinfo icon restored;
			// elsewhere it stays open with its text cleared.
			if ((activitytype == 1 || activitytype == 2) && fastsmsview != null)
			{
				LinearLayout ll = (LinearLayout) view.findViewById(R.id.itembuttons);
    			ll.removeView(fastsmsview);
    			fastsmsview = null;
    			info.SetButtonImage(view, R.id.contactinfo, R.drawable.ic_contacts_black_24dp, R.drawable.ic_contacts_white_24dp, 0, 0, false);
			} else StaticFunctions.SetItemText(fastsmsview, R.id.SMStext,"");
			replytext = null;
			// A scheduled send starts SetPendingSMSBroadcastTask and resets smssendtime to 0, then
			// SetSMSCount switches the button back from red.
			if (smssendtime > 0)
			{
				SetPendingSMSBroadcastTask wakeUp = new SetPendingSMSBroadcastTask();
				wakeUp.execute(mContext);
				smssendtime = 0;
				SetSMSCount(replytext);
			}
			if (info.viewhandler!=null) info.viewhandler.sendEmptyMessage(301);
			// With deleteaftersms in activitytype 1 the entry is removed after sending, and
			// handler message 13 is sent only when it was the last one.
			if (Prefs.deleteaftersms && activitytype == 1)
			{
				if (DeleteOneNewItem(false))
				{
					if (info.viewhandler!=null) info.viewhandler.sendEmptyMessage(13);
				} 		
			}
	    }
    	else
    	{
			Toast.makeText(mContext, Prefs.GetString(mContext, R.string.addrecipientname), Toast.LENGTH_LONG).show();				
    	}
	}
	
	void GetTextsForSmartSelect(Intent intent)
	{
		// Joins text, or desc when text is null, with bigtext. The text extra is left out for
		// calls, the number for private numbers, and the name for unknown persons other than type
		// 20.
		String alltext = text;
		if (alltext == null) alltext = desc;
		if (bigtext!=null) alltext += " " + bigtext;
		if (alltext!= null && type!= 1) intent.putExtra("text", alltext);
		if (number != null && !CheckFlag(ITEMFLAG_PRIVATENUMBER))  intent.putExtra("number", number);
		if (name != null && (!CheckFlag(ITEMFLAG_UNKNOWNPERSON) || type == 20) )  intent.putExtra("name", name);
	}
	
	public void SetStarred()
	{
		// Writes the current ITEMFLAG_STARRED state (1 or 0) to the contact whose id is person; on
		// an exception flags is put back to its value at entry.
		if (person!= -1 )
		{
			long oldflags = flags;
			final int starredval = CheckFlag(ITEMFLAG_STARRED) ? 1 : 0;
			try
			{
				ContentValues values = new ContentValues();
		        values.put(ContactsContract.Contacts.STARRED, starredval);
		        info.contentresolver.update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + "= ?", new String[] { String.valueOf(person)});
			} catch (Exception e)
			{
				flags = oldflags;
			}
		}
	}
	
	public void EditContact()
	{
		// Opens the system contact editor for person; a missing editor activity is silently
		// ignored.
		if (person != -1)
		{
			Intent i = new Intent(Intent.ACTION_EDIT);              
			i.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person));  
			try
			{
				mContext.startActivity(i);
			}
			catch (ActivityNotFoundException e)
			{
			}
		}
	}
	
	/**
	 * Shows the text as "remaining/parts" from SmsMessage.calculateLength, where index 2 is the
	 * code units left in the current part and index 0 the part count; a 10-character GSM text
	 * shows 150/1. Diacritics are removed first when removedia is set. For type 2 the counter text
	 * is not set.
	 */
	public void SetSMSCount(String s)
	{
		if (fastsmsview == null) return;
		if (s == null) s ="";
		TextView tv = (TextView) fastsmsview.findViewById(R.id.numberofsms);
		if (tv != null)
		{
			if (Prefs.removedia) s = StaticFunctions.RemoveDia(s);
			int[] counter = null;
			try
			{
				counter = SmsMessage.calculateLength(s, false);
				if (type != 2) tv.setText(String.format("%d/%d", counter[2],counter[0]));
			}
			catch (Exception e)
			{
			}
			// With speech enabled and no code units used, the send button becomes a microphone and
			// the counter is hidden. Otherwise, including when calculateLength threw, the button
			// is red for a scheduled send and blue for an immediate one.
			if (counter!= null && counter[1]==0 && Prefs.speech)
			{
				info.SetButtonImage(fastsmsview, R.id.SMSsendbutton, R.drawable.mic_green, R.drawable.mic_green, 0, 0, false);
		    	tv.setVisibility(View.INVISIBLE);
			} else
			{
				tv.setVisibility(View.VISIBLE);
				if (smssendtime > 0) 	info.SetButtonImage(fastsmsview, R.id.SMSsendbutton, R.drawable.send_red, R.drawable.send_red, 0, 0, false);
		    	else info.SetButtonImage(fastsmsview, R.id.SMSsendbutton, R.drawable.send_blue, R.drawable.send_blue, 0, 0, false);
			}
		}
	}
}
