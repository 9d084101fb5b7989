/*
 * Holds the state of one screen, widget or receiver run and the work done on it. The constructor
 * takes the context's services, reads the theme and makes the screen's own item. Loading goes
 * fillPage → loadItems → one of the loaders that read the call log, SMS, contacts or reminders
 * table, and showList then puts the items into the section's list view or container. Items keep
 * their row view, section index and parent so later updates reach them: updateItem, updateTimes
 * through the handler, and removeItem. Actions such as deleting, snoozing or answering a picker
 * change the providers first, then the sections, then the views. Every screen shares the static
 * tileColors table.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import app.util.NPFog;

import com.meltara.smartnotify.R;
import com.meltara.smartnotify.SNBroadcastReceiver;
import com.meltara.smartnotify.SNWidgetProvider;
import com.meltara.smartnotify.ScrollableViewPager;
import com.meltara.smartnotify.SmartNotifyMain;
import com.meltara.smartnotify.SmartNotifyNumberDetail;
import com.meltara.smartnotify.SmartNotifyPopup;
import com.meltara.smartnotify.SquareImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The controller of one screen (or of a widget or receiver run): the context and its services,
 * the theme and its colour and size tables, the sections of a list screen (sections, and the
 * pages of the main screen), the item they focus on, loading those sections from the call log,
 * the SMS and contacts providers and the reminders table, and the actions on their items.
 * mode tells the screen: 0 main, 1 popup, 2 number detail, 3 SMS, 4 number list, 5 contact lists, 7 widgets.
 */
public final class AppController {

	// ---- tables ----

	/** Colour resources chosen by a colour index (the app colour setting and its kin). */
	public static final int[] colorResources = {
			android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark,
			android.R.color.holo_red_dark, android.R.color.holo_purple, android.R.color.holo_blue_light,
			android.R.color.black, android.R.color.darker_gray };

	/** Accent colours of the light theme, by colour index. */
	public static final int[] lightThemeColors = colorResources;

	/** Accent colours of the dark theme, by colour index. */
	public static final int[] darkThemeColors = {
			android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light,
			android.R.color.holo_red_light, android.R.color.holo_purple, android.R.color.holo_blue_bright,
			android.R.color.darker_gray, android.R.color.white };

	/** The ten tile colours of contacts without a photo, chosen by id % 10 (see loadTileColors). */
	private static final int[] lightTileColors = {
			android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark,
			android.R.color.holo_red_dark, android.R.color.holo_purple, android.R.color.holo_blue_light,
			android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light,
			android.R.color.darker_gray };
	/**
	 * The dark tile palette, with the same ten places as the light one; loadTileColors copies from
	 * it only for kind 2 while the theme is dark.
	 */
	private static final int[] darkTileColors = {
			android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light,
			android.R.color.holo_red_light, android.R.color.holo_purple, android.R.color.holo_blue_bright,
			android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_red_dark,
			android.R.color.darker_gray };
	/**
	 * Static, so every controller in the process shares it. loadTileColors overwrites its ten
	 * entries in place, and applyTheme reads them, so a screen gets the palette the last caller
	 * loaded. It starts as a copy so the light table itself is never written.
	 */
	public static final int[] tileColors = lightTileColors.clone();

	/** Labels of the call log types (CallLog.Calls.TYPE, 0 to 7). */
	public static final int[] typeLabelIds = {
			R.string.incomingcallsb, R.string.incomingcallsb, R.string.outgoingcallsb, R.string.missedcallsb,
			R.string.missedcallsb, R.string.rejected, R.string.blackliston, R.string.incomingcallsb };

	/** The option buttons of the number detail screen, in the order of their layout. */
	public static final int[] LAYOUT_IDS = { R.id.callbutton, R.id.smsbutton, R.id.addtopending, R.id.starred };

	/** Buttons of the selection bar shown on the messages page, and on the other pages. */
	public static final int[] newPageStyle = { R.id.selectbutton, R.id.searchbutton };
	/**
	 * The selection bar of every page but the messages page has only the select button.
	 */
	public static final int[] defaultPageStyle = { R.id.selectbutton };

	/** Text sizes in sp by kind: 0 item text, 1 date, 2 small, 3 buttons, 4 names, 5 titles, 6 headers, 7 icons. */
	private static final float[] textSizes = { 1.0f, 0.85f, 0.75f, 0.9f, 1.15f, 1.1f, 1.0f, 1.3f };

	// ---- context and services ----

	public Context context;
	/**
	 * Set in the constructor from the screen's context.
	 */
	public Context appContext;
	public LayoutInflater inflater;
	public ContentResolver resolver;
	public PackageManager packageManager;
	/**
	 * Takes the messages this class posts: 3 with an item whose date needs redrawing (updateTimes)
	 * and 235 with the pending count (updatePendings). While it is null neither message goes out.
	 */
	public ScreenMessageHandler handler;
	/**
	 * Its db stays null until open(). Loaders that find it null open it for one query and close it
	 * again. A screen's open connection is left as it is.
	 */
	public ReminderDatabase database;
	/** The screen: 0 main, 1 popup, 2 number detail, 3 SMS, 4 number list, 5 contact lists, 7 widgets. */
	public int mode;

	// ---- sections and pages ----

	public ContactSection[] sections;
	public int pageCount;
	public int sectionCount;
	/**
	 * The section the main screen shows, set by selectSection. updateVisibleList, syncEvents and
	 * the selection dialog use it only when mode is 0; other screens use section 0.
	 */
	public int currentPage;
	public int selectedIndex;
	public ScrollableViewPager pager;
	public boolean useListView;
	/**
	 * While set, showList leaves containers untouched; list views are still updated.
	 */
	public boolean frozen;
	/** Most items a load takes, 0 for the default. */
	public int pageSize;
	/** Text the lists are filtered by, null for none. */
	public String searchFilter;
	/** The call (log id) whose number the calls page shows, null for all. */
	public String callsId;
	public boolean dialMode;
	public boolean isMulti;
	public boolean compactMode;
	public boolean countByDelta;
	public int loadCount;
	public int layoutMode;
	public SelectionClickListener selectionListener;
	/**
	 * Ids of the buttons of the selection bar, listened to through selectionListener.
	 */
	public final int[] selectionButtonIds = { R.id.selectbutton, R.id.discardbutton, R.id.swapButton, R.id.markAll,
			R.id.searchbutton, R.id.filterunknownnumbers };

	// ---- views and items ----

	public View rootView;
	/** The item the screen shows: the call, the number's header, the message being written. */
	public HistoryItem currentItem;
	/** The item a context menu or a click acts on. */
	public HistoryItem selectedItem;
	/** The number the screen is about. */
	public String number;
	public ParticleDrawable background;
	/**
	 * The alarm of the popup's repeated reminder; stopReminder cancels it and sets this to null.
	 */
	public PendingIntent beepIntent;
	public boolean keyboardShown;
	public boolean isLandscape;

	// ---- theme ----

	public boolean darkTheme;
	/** Whether lists show contact photos. */
	public boolean showThumbs = true;
	public float scale = 1.0f;
	/** One dp in pixels. */
	public int dpUnit = 1;
	/**
	 * These colours are filled by applyTheme and stay 0 while the controller has no context.
	 */
	public int accentColor;
	public int textColor;
	public int secondaryTextColor;
	public int numberTextColor;
	public int messageTextColor;
	public int hintColor;
	public int iconColor;
	public int defaultColor;
	public int selectedColor;
	public int fallbackColor;
	public Bitmap defaultAvatar;

	/**
	 * Leaves every field at its default. Methods that need context return early or give defaults;
	 * for example resolveColor returns 0.
	 */
	public AppController() {
	}

	public AppController(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		resolver = context.getContentResolver();
		packageManager = context.getPackageManager();
		// The reminders helper is always made, but its connection is opened only below and only
		// for screens.
		database = new ReminderDatabase(context);
		// Screens read and write the reminders table through database.db while they run.
		if (context instanceof Activity) database.open();
		// dpUnit is later multiplied into pixel sizes (scaleView, row padding), so it must be set
		// before any view is sized.
		dpUnit = ViewUtils.dpToPx(context, 1);
		isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		appContext = context.getApplicationContext();
		// One listener shared by all selection buttons; it is given this controller so its clicks
		// act on these sections.
		selectionListener = new SelectionClickListener(this);
		// Needs context, which is set above; without it loadResources returns and every colour
		// stays 0.
		loadResources();
		// mode is still 0 here, so the item made now carries view type 0. ownItem makes a new item
		// later if the screen sets another mode first.
		ownItem(0);
	}

	// =========================================================================================
	// Theme, colours and sizes
	// =========================================================================================

	/** Reads the theme from the settings (colour index 6 is the dark theme) and sets the colours from it. */
	public final void loadResources() {
		if (context == null) return;
		// getColorSetting clamps the app colour index to 0–7, falling back to 5; only index 6
		// selects the dark theme. For example a stored 6 gives darkTheme true, and 3 or an
		// out-of-range 12 (which becomes 5) gives false.
		darkTheme = getColorSetting(0, 5) == 6;
		applyTheme();
	}

	/** Sets the colours for the current darkTheme (widgets set darkTheme themselves first). */
	public final void applyTheme() {
		if (context == null) return;
		textColor = pickColor(R.color.textcolor_light, R.color.textcolor_dark);
		secondaryTextColor = pickColor(R.color.itemdatecolorlight, R.color.itemdatecolordark);
		numberTextColor = pickColor(R.color.numbertextcolor_light, R.color.numbertextcolor_dark);
		messageTextColor = pickColor(R.color.smstextcolor_light, R.color.smstextcolor_dark);
		// Both accent tables have eight entries, the same length as colorResources, so the clamped
		// index from getColorSetting always fits.
		accentColor = resolveColor(darkTheme ? darkThemeColors[getColorSetting(0, 5)] : lightThemeColors[getColorSetting(0, 5)]);
		// Keeps the red, green and blue of the text colour and sets alpha to 0x80. For example
		// 0xFF202020 becomes 0x80202020, a half-transparent version of the same colour.
		hintColor = (textColor & 0x00ffffff) | 0x80000000;
		// The index is 0–7 and the table has ten places, so the modulo keeps the index as it is.
		// The colour picked depends on which palette loadTileColors last wrote into the shared
		// table.
		iconColor = resolveColor(tileColors[getColorSetting(0, 5) % tileColors.length]);
		// defaultColor is also what setButtonTint uses when it is given a colour of 0.
		defaultColor = pickColor(NPFog.d(R.color.dialerButtonColor), R.color.dialerButtonColorDark);
		selectedColor = pickColor(R.color.dialerSelectedButtonColorLight, R.color.dialerSelectedButtonColorDark);
		fallbackColor = pickColor(R.color.incomingsms_light, R.color.incomingsms_dark);
		// Copied at every theme load, so a changed setting reaches the lists after the next
		// applyTheme.
		showThumbs = AppSettings.showIcons;
	}

	/** As applyTheme; dark sets the theme first when force is set. */
	public final void applyTheme(boolean dark, boolean force) {
		// Without force the dark argument is ignored and the current darkTheme is kept, as widgets
		// set it themselves.
		if (force) darkTheme = dark;
		applyTheme();
	}

	/** The colour of a resource; 0 when there is none. */
	public final int resolveColor(int resId) {
		// A resource id of 0 gives colour 0 (transparent black) instead of a lookup that would
		// throw Resources.NotFoundException.
		if (context == null || resId == 0) return 0;
		return context.getColor(resId);
	}

	/** The colour of the light or the dark resource, as the theme is. */
	public final int pickColor(int lightRes, int darkRes) {
		return resolveColor(darkTheme ? darkRes : lightRes);
	}

	/** A text colour by kind: 0 normal, 1 secondary, 2 numbers, 3 hints, 4 messages, 5 names. */
	public final int getTextColor(int kind) {
		// Kind 5, names, and any unknown kind fall to the default and give textColor.
		switch (kind) {
			case 1:
				return secondaryTextColor;
			case 2:
				return numberTextColor;
			case 3:
				return hintColor;
			case 4:
				return messageTextColor;
			default:
				return textColor;
		}
	}

	/** The text colour of the TextView with id in view (or of view itself for -1), 0 when none. */
	public static int getTextColor(View view, int id) {
		if (view == null) return 0;
		// An id of -1 means view itself is the one to read.
		View v = id != -1 ? view.findViewById(id) : view;
		return v instanceof TextView ? ((TextView) v).getCurrentTextColor() : 0;
	}

	/** The stored colour index of a kind (0 app, 1 popup, 2 alternative, 3 header, 4 notes, 5 call screen), or def. */
	public final int getColorSetting(int kind, int def) {
		int v;
		switch (kind) {
			case 1:
				v = AppSettings.themePopup;
				break;
			case 2:
			case 4:
				v = AppSettings.themeAltIndex;
				break;
			case 5:
				v = AppSettings.callToastTheme;
				break;
			default:
				v = AppSettings.themeIndex;
				break;
		}
		// An out-of-range stored value falls back to def, and def itself falls back to 0 when it
		// is out of range too. For example a stored 9 with def 5 gives 5; with def 12 it gives 0.
		// Every table lookup by this index therefore stays inside the eight entries.
		if (v < 0 || v >= colorResources.length) v = def >= 0 && def < colorResources.length ? def : 0;
		return v;
	}

	/** An int setting stored under key, or def. */
	public final int getInt(String key, int def) {
		if (context == null || key == null) return def;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the raw map rather than prefs.getInt, which would throw ClassCastException for a
		// value stored as text. Numbers of any boxed type and text such as "15" both give 15; text
		// that is not a number gives def.
		Object value = prefs.getAll().get(key);
		if (value instanceof Number) return ((Number) value).intValue();
		if (value instanceof String) {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	/**
	 * The style of a screen: 0 full screens, 1 dialogs and the popup, 5 the call screen. theme
	 * -1 follows the settings; otherwise 0 is light and any other value dark.
	 */
	public final int resolveTheme(int screen, int theme) {
		// For example screen 1 with theme -1 on a dark setting gives Theme_black; any screen other
		// than 1 with theme 0 gives MainWindow.
		boolean dark = theme < 0 ? darkTheme : theme != 0;
		if (screen == 1) return dark ? R.style.Theme_black : R.style.Theme_white;
		return dark ? R.style.MainWindow_Dark : R.style.MainWindow;
	}

	/** A text size in sp by kind (see textSizes), scaled by the font size setting. */
	public final float getTextSize(int kind) {
		// The popup has its own font size setting. A size of 0 or less, such as an unset one,
		// counts as 13.
		float base = mode == 1 ? AppSettings.popupFontSize : AppSettings.fontSize;
		if (base <= 0) base = 13;
		// An out-of-range kind uses factor 1.0. For example kind 4 with fontSize 14 gives 14 ×
		// 1.15 = 16.1.
		return base * textSizes[kind >= 0 && kind < textSizes.length ? kind : 0];
	}

	/** The size of list icons in sp. */
	public final int getIconSize() {
		// With the default 13 this is 13 × 1.3 = 16.9, rounded to 17.
		return Math.round(getTextSize(7));
	}

	/** The size of the contact photo of a screen in sp. */
	public final int getImageSize() {
		return Math.round(getTextSize(4));
	}

	/** The smallest size of contact photos in dp. */
	public final int getAvatarSize() {
		return 36;
	}

	/** A text size scaled by percent (100 leaves it). */
	public static int scaleFontSize(int size, int percent) {
		// For example size 14 at 120 percent gives 16.8, rounded to 17; a percent of 0 or less
		// returns size unchanged.
		return percent <= 0 ? size : Math.round(size * percent / 100.0f);
	}

	/**
	 * The colour of a call shaded by its duration in seconds: from alpha 150 for none to full for
	 * five minutes and more (as missed calls are shaded by their ringing time).
	 */
	public static int shadeColor(int c, int seconds) {
		// Negative durations count as 0 and anything over 300 seconds counts as 300.
		int d = Math.max(0, Math.min(seconds, 300));
		// Alpha goes from 150 to 255. For example 0 s gives 150, 150 s gives 150 + round(52.5) =
		// 203, and 300 s or more gives 255. The RGB of c is kept.
		return (c & 0x00ffffff) | ((150 + Math.round(d / 300.0f * 105)) << 24);
	}

	/**
	 * The colour of an item: the own colour of its number (flag 0x1000000), for calls the colour
	 * of the call type, else the accent colour.
	 */
	public final int getItemColor(HistoryItem item, int type, int callType, long errorCode, long rejectTime) {
		// A number's own colour wins only when its flag is set and the colour is not 0, so a
		// stored 0 falls through to the type colours.
		if (item != null && (item.stateFlags & 0x1000000L) != 0L && item.cachedIcon != 0) return item.cachedIcon;
		// Calls (1) and contact items (28) are coloured by callType, which createCallItem keeps
		// within 0–7.
		if (type == 1 || type == 28) {
			switch (callType) {
				case 2:
					return pickColor(R.color.outgoingcall_light, R.color.outgoingcall_dark);
				case 3:
				case 4:
					return pickColor(R.color.rejectedcall_light, R.color.rejectedcall_dark);
				case 5:
				case 6:
					return pickColor(R.color.noconnectedcall_light, R.color.noconnectedcall_dark);
				default:
					// errorCode holds the call's duration (createCallItem reads DURATION into it).
					// A call of 0 seconds with a positive rejectTime takes the not-connected
					// colour instead of the incoming one.
					if (errorCode == 0 && rejectTime > 0L) return pickColor(R.color.noconnectedcall_light, R.color.noconnectedcall_dark);
					return pickColor(R.color.incomingcall_light, R.color.incomingcall_dark);
			}
		}
		// Messages (types 0 and 26) share the incoming SMS colour, whatever their direction.
		if (type == 0 || type == 26) return pickColor(R.color.incomingsms_light, R.color.incomingsms_dark);
		return accentColor;
	}

	/**
	 * Picks the tile palette for the theme: kind 2 is the contact lists, whose tiles follow the
	 * theme; other kinds keep the light palette. offset rotates the palette.
	 */
	public final void loadTileColors(int kind, int offset) {
		// For example offset 3 gives tileColors[0] = source[3] and tileColors[9] = source[2]. The
		// result is written into the shared static table.
		int[] source = kind == 2 && darkTheme ? darkTileColors : lightTileColors;
		for (int i = 0; i < tileColors.length; i++) {
			tileColors[i] = source[(i + offset) % source.length];
		}
	}

	// =========================================================================================
	// Views: buttons, images and text
	// =========================================================================================

	/**
	 * Sets the image of the button id in root: the light or dark resource as the theme is, or
	 * the "on" pair when on is set. A resource of 0 or -1 leaves the image as it is.
	 */
	public final void setToggleDrawable(View root, int id, int lightRes, int darkRes, int lightOnRes, int darkOnRes,
			boolean on) {
		if (root == null) return;
		View v = id != -1 ? root.findViewById(id) : root;
		if (v == null) return;
		// The "on" pair wins over the plain pair whenever on is set, and the theme picks within
		// the pair.
		int res = on ? (darkTheme ? darkOnRes : lightOnRes) : (darkTheme ? darkRes : lightRes);
		// Both 0 and -1 mean "no image", so callers can leave one state without a picture.
		if (res == 0 || res == -1) return;
		// ImageViews get the image itself and TextViews get it as a top compound drawable; any
		// other view gets it as background.
		if (v instanceof ImageView) {
			((ImageView) v).setImageResource(res);
		} else if (v instanceof TextView) {
			((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
		} else {
			v.setBackgroundResource(res);
		}
	}

	/** Tints the background of the button id in root with color and its text with textColor (-1 keeps it). */
	public final void setButtonColors(View root, int id, int color, int textColor) {
		if (root == null) return;
		View v = id != -1 ? root.findViewById(id) : root;
		if (v == null) return;
		// A colour of 0 removes the tint, so the background shows its own colours.
		v.setBackgroundTintList(color == 0 ? null : ColorStateList.valueOf(color));
		if (textColor != -1) ViewUtils.setTextViewColor(v, -1, textColor);
	}

	/**
	 * Tints the call screen button of a label: its view id is the label's string id plus 10000.
	 * color 0 restores the default tint.
	 */
	public final void setButtonTint(LinearLayout panel, int labelRes, int color, int textColor) {
		if (panel == null) return;
		// The id scheme, label string id plus 10000, must stay the same as in addCallRow, which
		// gives each button that id.
		View v = panel.findViewById(labelRes + 10000);
		if (v == null) return;
		v.setBackgroundTintList(ColorStateList.valueOf(color != 0 ? color : defaultColor));
		if (textColor != -1 && v instanceof TextView) ((TextView) v).setTextColor(textColor);
	}

	/** Adds a button for a label to a call screen panel (id label + 10000), tinted with color. */
	public final void addCallRow(LinearLayout panel, int labelRes, int color, int textColor) {
		// A panel that already has the label's button is left as it is, so calling this again adds
		// no second button.
		if (panel == null || context == null || panel.findViewById(labelRes + 10000) != null) return;
		Button button = new Button(context);
		button.setId(labelRes + 10000);
		button.setText(labelRes);
		button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		panel.addView(button);
		// Tints through the same lookup, so the new button at once gets color or, for 0,
		// defaultColor.
		setButtonTint(panel, labelRes, color, textColor);
	}

	/** Colours the selected button id in root with selected (or its default colour). */
	public final void highlightButton(View root, int id, int defaultColor, int selected) {
		// A selected colour of 0 falls back to the default colour; the text colour is left as it
		// is (-1).
		setButtonColors(root, id, selected != 0 ? selected : defaultColor, -1);
	}

	/**
	 * Sizes a view (mostly an image) of root to size sp times factor. minDp is the smallest size
	 * in dp, round makes the image round, percent (0 for 100) scales the result.
	 */
	public final void scaleView(View root, int id, int size, float factor, int minDp, boolean round, int percent) {
		if (root == null) return;
		View v = id != -1 ? root.findViewById(id) : root;
		if (v == null) return;
		// For example size 17, factor 1.0 and dpUnit 3 give 51 px. With percent 80 that becomes 40
		// (integer division), and with minDp 36 the result is raised to 108 px.
		int px = Math.round(size * factor * dpUnit);
		if (percent > 0) px = px * percent / 100;
		px = Math.max(px, minDp * dpUnit);
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		// A view without layout params yet keeps its size, but the shaping below still applies.
		if (lp != null) {
			lp.width = px;
			lp.height = px;
			v.setLayoutParams(lp);
		}
		// SquareImageView takes its shape from the settings and ignores round; other images are
		// clipped to their outline only when round is set.
		if (v instanceof SquareImageView) setupSquareImage((SquareImageView) v);
		else if (round && v instanceof ImageView) v.setClipToOutline(true);
	}

	/** Shapes a contact image as the settings ask: a circle or a rounded square. */
	public final void setupSquareImage(SquareImageView image) {
		if (image == null) return;
		// The two setters are always opposite, so the image is either a circle or a square, never
		// both.
		image.setCircle(AppSettings.roundAvatars);
		image.setSquare(!AppSettings.roundAvatars);
	}

	/** Gives the views of ids in group the ids in turn (id = base + index where base != 0). */
	public final void setupViewIds(ViewGroup group, int[] ids, int base) {
		if (group == null || ids == null) return;
		int n = Math.min(group.getChildCount(), ids.length);
		for (int i = 0; i < n; i++) {
			// Only as many children as there are ids are renumbered. With a base other than 0 the
			// values of ids are ignored and the children get base, base+1 and so on.
			group.getChildAt(i).setId(base != 0 ? base + i : ids[i]);
		}
	}

	/** Sets the text colour of the view id in root (root itself for -1). */
	public static void setTextColorById(View root, int id, int color) {
		ViewUtils.setTextViewColor(root, id, color);
	}

	/** Paints the background of the header id in layout. */
	public static void setHeaderBackground(LinearLayout layout, int id, int color) {
		if (layout == null) return;
		View v = layout.findViewById(id);
		if (v != null) v.setBackgroundColor(color);
	}

	/** Sets listener on the button id of layout and, when visibility is not -1, its visibility. */
	public static void setButtonListener(View layout, View.OnClickListener listener, int id, int visibility) {
		if (layout == null) return;
		View v = layout.findViewById(id);
		if (v == null) return;
		v.setOnClickListener(listener);
		if (visibility != -1) v.setVisibility(visibility);
	}

	/** Shows the selection button id of root with listener; state -1 marks it as a search button. */
	public static void showSelectionButton(View root, View.OnClickListener listener, int id, int state) {
		if (root == null) return;
		View v = root.findViewById(id);
		if (v == null) return;
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(listener);
		v.setSelected(state > 0);
		// The state is kept as the tag and the button counts as selected only when it is above 0,
		// so -1 (search) and 0 both leave it unselected.
		v.setTag(state);
	}

	/**
	 * Styles the selection bar of a page: the buttons in style get the theme colours, the bar
	 * the header colour.
	 */
	public final void applySelectionStyle(LinearLayout layout, int[] style, int page) {
		if (layout == null) return;
		// The bar takes the header colour setting (kind 3, falling back to 5), through the same
		// clamping as the other colour indexes.
		layout.setBackgroundColor(resolveColor(colorResources[getColorSetting(3, 5)]));
		if (style == null) return;
		// Only the ids in style turn white, so the buttons not listed keep the theme colours.
		for (int id : style) {
			View v = layout.findViewById(id);
			if (v != null) {
				if (v instanceof TextView) ((TextView) v).setTextColor(Color.WHITE);
				else if (v instanceof ImageView) ((ImageView) v).setColorFilter(Color.WHITE);
			}
		}
	}

	/** Fills the text views of the current item into root: name, number and note. */
	public final void bindLayout(View root) {
		if (root == null || currentItem == null) return;
		HistoryItem item = currentItem;
		// Without a contact name the number is shown formatted as the name.
		String name = item.extra != null ? item.extra : AppSettings.formatNumber(item.recipient, true);
		ViewUtils.setTextViewContent(root, R.id.itemName, name, true, -1, View.GONE, getTextSize(4), null);
		// The number line gets null when the name line already shows the number, so the number is
		// not shown twice.
		ViewUtils.setTextViewContent(root, R.id.itemNumber, item.extra != null
				? AppSettings.formatNumber(item.recipient, true) : null, true, -1, View.GONE, getTextSize(0), null);
		ViewUtils.setTextViewContent(root, R.id.note, item.detail, false, -1, View.GONE, getTextSize(0), null);
		// Same rule as getItemColor: the own colour only when the flag is set and the colour is
		// not 0.
		ViewUtils.setTextViewColor(root, R.id.itemName, item.cachedIcon != 0 && (item.stateFlags & 0x1000000L) != 0L
				? item.cachedIcon : textColor);
		ImageView image = (ImageView) root.findViewById(R.id.itemImage);
		if (image != null) {
			Bitmap photo = item.contactIcon;
			// Without a photo a letter tile is drawn in the item's default colour from its name,
			// at 128.
			if (photo == null) {
				photo = ViewUtils.createLetterAvatar(item.getDefaultColor(), item.extra, 128.0f, true, darkTheme, 0);
			}
			image.setImageBitmap(photo);
		}
	}

	// =========================================================================================
	// Contacts
	// =========================================================================================

	/**
	 * Looks up the contact of item.recipient and fills the item from it and from the number's
	 * settings: contact id (slotIndex, -1 when none), name (extra), phone type and label
	 * (extraFlags, and body when empty for contacts and calls), flags, note and own colour. withPhoto also loads
	 * the photo. A looked-up item is looked up again only with force. Returns whether a contact
	 * was found.
	 */
	public final boolean resolveContact(HistoryItem item, boolean withPhoto, boolean force) {
		if (item == null) return false;
		String num = item.recipient;
		// A non-null lookupKey means the item was looked up before. The early return is skipped
		// when force is set, or when a photo is wanted, missing and the contact was found. For
		// example an item found earlier without a photo (slotIndex 5, no icon) is looked up again
		// withPhoto; one found to have no contact (slotIndex -1) returns false at once.
		if (!force && item.lookupKey != null && (!withPhoto || item.contactIcon != null || item.slotIndex < 0)) {
			return item.slotIndex >= 0;
		}
		// Reset first, so a failed or empty lookup leaves the item without a contact.
		item.slotIndex = -1;
		// Empty and private numbers get the private label and flag 2. lookupKey "" counts as
		// looked up, so later calls without force return false at once.
		if (num == null || num.length() == 0 || AppSettings.isPrivateNumber(num)) {
			item.setFlag(2L, true);
			item.extra = ViewUtils.getStringSafe(context, R.string.privatenumber);
			item.lookupKey = "";
			return false;
		}
		item.setFlag(2L, false);
		// PhoneLookup matches the number as the contacts provider normalises it, so different ways
		// of writing one number find the same contact. Only the first match is used.
		if (resolver != null) {
			Cursor c = null;
			try {
				c = resolver.query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num)),
						new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
								ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL },
						null, null, null);
				if (c != null && c.moveToFirst()) {
					item.slotIndex = c.getInt(0);
					item.extra = c.getString(1);
					// a contact's item is titled by its name (unless its caller titled it) and shows its number on the line below
					if (item.label == null) item.label = item.extra;
					// Once a name is known, the formatted number moves to the second line.
					item.summary = item.secondaryLine = AppSettings.formatNumber(num, true);
					item.extraFlags = c.getInt(2);
					// For everything but messages the phone label fills an empty body; an SMS or
					// MMS keeps its text.
					if (item.type != 0 && item.type != 26 && item.body == null) item.body = c.getString(3);
				}
			} catch (Exception e) {
				item.slotIndex = -1;
			} finally {
				if (c != null) c.close();
			}
		}
		// The number's own settings are read even without a contact, so flags, note and colour
		// also apply to unknown numbers.
		ContactExtras extras = AppSettings.accessExtras(num, null, AppSettings.READ, AppSettings.TYPE_PHONE);
		if (extras != null) {
			item.stateFlags = extras.flags;
			item.detail = extras.text;
			if ((extras.flags & 0x1000000L) != 0L) item.cachedIcon = extras.color;
		}
		// Always non-null from here on (the settings key, else the number), which is what makes
		// the early return above apply next time.
		item.lookupKey = extras != null && extras.key != null ? extras.key : num;
		if (item.label == null) item.label = AppSettings.formatNumber(num, false);
		// A photo is only fetched for a found contact, as getContactPhoto needs the contact id.
		if (withPhoto && item.slotIndex >= 0) {
			item.contactIcon = getContactPhoto(item.slotIndex, false, true, false, 0, false);
		}
		return item.slotIndex >= 0;
	}

	/** As resolveContact, for a contact id already known (personId) or, with -1, the number. */
	public final void loadPerson(int id) {
		// A new type 28 item is made only when the screen has no item of its mode. Otherwise the
		// existing item is filled again and keeps its type.
		ownItem(28);
		currentItem.recipient = number;
		currentItem.number = number;
		// the number's own item belongs to the screen's one section; its buttons and menu act on it
		currentItem.parent = currentItem;
		currentItem.listIndex = 0;
		currentItem.summary = AppSettings.formatNumber(number, true);
		// force makes the number's own item always be looked up afresh, with its photo.
		resolveContact(currentItem, true, true);
		// A contact id passed in by the caller is used when the lookup found none.
		if (id >= 0 && currentItem.slotIndex < 0) currentItem.slotIndex = id;
		// Guarantees a title: the formatted number when no contact name came.
		if (currentItem.extra == null) currentItem.extra = AppSettings.formatNumber(number, true);
	}

	/**
	 * The photo of a contact id as a bitmap, or null. highRes asks for the large photo, round
	 * crops it to the avatar shape of the settings, square crops it to a square first and a
	 * border other than 0 draws one; tint darkens it for backgrounds.
	 */
	public final Bitmap getContactPhoto(int contactId, boolean highRes, boolean round, boolean square, int border,
			boolean tint) {
		if (contactId < 0 || resolver == null) return null;
		Bitmap bitmap = null;
		try {
			// highRes is passed to the provider as its preference for the large photo; a contact
			// without a photo gives a null stream and the method returns null.
			java.io.InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), highRes);
			if (in != null) {
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (Exception e) {
			bitmap = null;
		}
		if (bitmap == null) return null;
		// Cropping uses the avatar shape setting, so list and screen photos match
		// setupSquareImage.
		if (round) bitmap = ViewUtils.cropBitmapRounded(bitmap, 14, darkTheme, AppSettings.roundAvatars, square, border, true);
		if (tint) bitmap = ViewUtils.tintBitmap(bitmap, 0x60000000);
		return bitmap;
	}

	/** The contact name of a number, or the formatted number. */
	public final String getDisplayName(String num) {
		if (num == null) return null;
		// A throwaway item with force, so no earlier lookup is reused and no list item is changed.
		HistoryItem item = new HistoryItem(this);
		item.recipient = num;
		return resolveContact(item, false, true) && item.extra != null ? item.extra : AppSettings.formatNumber(num, true);
	}

	/** The stored draft or text of a number (AppSettings.contactCache), or null. */
	public static ContactInfo findContactByNumber(String num) {
		// A raw list of ContactInfo; the first entry whose number matches wins.
		ArrayList list = AppSettings.contactCache;
		if (num == null || list == null) return null;
		for (Object o : list) {
			ContactInfo info = (ContactInfo) o;
			if (info != null && info.number != null && AppSettings.numberMatches(info.number, num)) return info;
		}
		return null;
	}

	/**
	 * Fills the view id of root (root itself for -1) with a row per phone number of the contact
	 * (id); a row opens that number. A list or grid view gets the rows through an adapter.
	 * Returns whether the contact has numbers.
	 */
	public final boolean populateNumbers(View root, int id, int contactId) {
		if (root == null || contactId < 0 || resolver == null) return false;
		View target = id != -1 ? root.findViewById(id) : root;
		if (!(target instanceof ViewGroup)) return false;
		final ArrayList<String> phones = new ArrayList<>();
		final ArrayList<String> texts = new ArrayList<>();
		Cursor c = null;
		try {
			c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL },
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { Integer.toString(contactId) },
					null);
			// One row per phone data row of the contact, so a number saved twice shows twice.
			while (c != null && c.moveToNext()) {
				// getTypeLabel gives the localised type name, or the custom label for custom
				// types, for texts such as "Mobile: 0123 456".
				CharSequence type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
						c.getInt(1), c.getString(2));
				phones.add(c.getString(0));
				texts.add(type + ": " + AppSettings.formatNumber(c.getString(0), true));
			}
		} catch (Exception e) {
			// On a failed query the list is emptied, so the method returns false instead of
			// showing a partial list.
			phones.clear();
		} finally {
			if (c != null) c.close();
		}
		if (phones.isEmpty()) return false;
		// List and grid views take rows only through an adapter; other groups get the rows added
		// straight away.
		if (target instanceof AbsListView) {
			((AbsListView) target).setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					return phones.size();
				}

				@Override
				public Object getItem(int position) {
					return phones.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return numberRow(phones.get(position), texts.get(position));
				}
			});
		} else {
			for (int i = 0; i < phones.size(); i++) {
				((ViewGroup) target).addView(numberRow(phones.get(i), texts.get(i)));
			}
		}
		return true;
	}

	/** A row showing text that opens the number phone when clicked. */
	private View numberRow(final String phone, String text) {
		TextView row = new TextView(context);
		row.setText(text);
		row.setTextColor(textColor);
		row.setTextSize(getTextSize(0));
		row.setPadding(8 * dpUnit, 8 * dpUnit, 8 * dpUnit, 8 * dpUnit);
		row.setTag(phone);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls with the SIM of the screen's item, or -1 for the default when the screen
				// has none.
				AppSettings.callNumber(context, phone, currentItem != null ? currentItem.simSlot : -1);
			}
		});
		return row;
	}

	/**
	 * Offers a contact's other numbers and the stored texts of its number for the contact
	 * picker: a list of the items (type 28) other than key, with text as their note.
	 */
	public final ArrayList<HistoryItem> loadContactOptions(int contactId, String key, boolean withTexts, String text) {
		ArrayList<HistoryItem> list = new ArrayList<>();
		if (contactId < 0 || resolver == null) return list;
		Cursor c = null;
		try {
			c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { Integer.toString(contactId) },
					null);
			while (c != null && c.moveToNext()) {
				// Numbers are normalised before comparing, so key must be in the same normalised
				// form to be left out.
				String phone = AppSettings.normalizeNumber(c.getString(0), true, false, true);
				// The number the picker came from (key) and numbers that do not normalise are
				// skipped.
				if (phone == null || phone.equals(key)) continue;
				HistoryItem item = new HistoryItem(this);
				item.type = 28;
				item.recipient = phone;
				item.number = phone;
				item.slotIndex = contactId;
				item.extraFlags = c.getInt(1);
				item.body = c.getString(2);
				item.extra = c.getString(3);
				// -1: no SIM is chosen for these numbers.
				item.simSlot = -1;
				if (withTexts) {
					// A stored draft of the number wins over the text passed in.
					ContactInfo draft = findContactByNumber(phone);
					item.detail = draft != null ? draft.label : text;
				}
				list.add(item);
			}
		} catch (Exception e) {
			list.clear();
		} finally {
			if (c != null) c.close();
		}
		return list;
	}

	/** Opens the contact of a number, or offers to add it when it is none. */
	public final void openNumber(String num) {
		if (num == null || context == null) return;
		// A number with a contact opens that contact; otherwise the add-contact screen opens.
		int id = AppSettings.getContactId(context, num);
		if (id >= 0) {
			AppSettings.openContact(context, num, id);
		} else {
			createContact(num);
		}
	}

	/** Starts the system screen that adds a number to a new or an existing contact. */
	public final void createContact(String num) {
		if (context == null) return;
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		if (num != null) intent.putExtra(ContactsContract.Intents.Insert.PHONE, num);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// When no app takes the intent, a toast shows instead of the screen.
			Toast.makeText(context, ViewUtils.getStringSafe(context, R.string.addtocontacts), Toast.LENGTH_SHORT).show();
		}
	}

	/** Joins numbers (Strings, or items with a number) with ";" (for sending) or ", " (for showing). */
	public static String joinNumbers(List list, boolean forSending) {
		if (list == null) return "";
		StringBuilder sb = new StringBuilder();
		for (Object o : list) {
			String n;
			// Items, contact infos and notify items give their number; anything else gives its
			// toString.
			if (o instanceof HistoryItem) n = ((HistoryItem) o).recipient;
			else if (o instanceof ContactInfo) n = ((ContactInfo) o).number;
			else if (o instanceof NotifyItem) n = ((NotifyItem) o).key;
			else n = o != null ? o.toString() : null;
			// Null and empty numbers are skipped, so no empty separators appear.
			if (n == null || n.length() == 0) continue;
			// For example "123" and an item of "456" give "123;456" for sending, or their
			// formatted forms joined by ", " for showing.
			if (sb.length() > 0) sb.append(forSending ? ";" : ", ");
			sb.append(forSending ? n : AppSettings.formatNumber(n, true));
		}
		return sb.toString();
	}

	/** A bitmap stored in a blob column, or null. */
	public static Bitmap readBitmap(Cursor c, String column) {
		if (c == null) return null;
		int index = c.getColumnIndex(column);
		// A missing column and a NULL cell both give null; decodeByteArray also gives null for
		// bytes that are not an image.
		if (index < 0 || c.isNull(index)) return null;
		byte[] data = c.getBlob(index);
		return data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	// =========================================================================================
	// Sections and pages
	// =========================================================================================

	/** Section i (page i on the main screen), made (with an empty item list) when missing. */
	private ContactSection section(int i) {
		// A negative index gives null.
		if (i < 0) return null;
		if (sections == null || sections.length <= i) {
			// The array grows to exactly i + 1 and keeps the sections it had. For example 2
			// sections and i = 4 give 5, with 2 and 3 still null and only 4 made below.
			ContactSection[] grown = new ContactSection[i + 1];
			if (sections != null) System.arraycopy(sections, 0, grown, 0, sections.length);
			sections = grown;
		}
		if (sections[i] == null) sections[i] = new ContactSection();
		// Every section this returns has a non-null item list, so callers can loop over items at
		// once.
		if (sections[i].items == null) sections[i].items = new ArrayList<>();
		return sections[i];
	}

	/**
	 * Binds a list row to item: the row becomes the item's view, and its name, text and time are
	 * shown in the theme's colours; full also refreshes the rest of the item's views.
	 */
	public final void bindItemView(HistoryItem item, boolean full, int section, View view) {
		if (item == null || view == null) return;
		// The item keeps its row, which is how updateItem, updateTimes and showList reach it
		// later.
		item.itemView = view;
		item.listIndex = section;
		// The row's buttons act on the item (ClickHandler 12 and LongClickHandler 5 read parent);
		// a long press on the row opens the item's context menu.
		if (item.parent == null) item.parent = item;
		ViewUtils.setClickListeners(view, itemButtonIds, item.clickListener, item.longClickListener);
		View row = view.findViewById(R.id.itemBackground);
		// Only the row background gets the context menu.
		if (row != null) row.setOnCreateContextMenuListener(item.actionListener);
		String name = item.extra;
		// Name falls back from contact name to label to the formatted number.
		if (name == null || name.length() == 0) name = item.label != null ? item.label : AppSettings.formatNumber(item.recipient, true);
		// Every text of the row scales with the section's textScale. For example 13 sp at scale
		// 1.0 gives a name of 13 × 1.15 = 14.95 sp and a date of 13 × 0.85 = 11.05 sp.
		float size = getTextSize(0) * (sections != null && section >= 0 && section < sections.length && sections[section] != null
				? sections[section].textScale : 1.0f);
		ViewUtils.setTextViewContent(view, R.id.itemName, name, true, -1, -1, size * textSizes[4], null);
		ViewUtils.setTextViewColor(view, R.id.itemName, (item.stateFlags & 0x1000000L) != 0L && item.cachedIcon != 0
				? item.cachedIcon : textColor);
		String text;
		// Calls and contacts show statusText when set, else a call its number line and a contact
		// its body. An MMS with bigText shows subject and text on two lines. Others show body,
		// else bigText for type 2, else the second line.
		if (item.type == 1 || item.type == 28) text = item.statusText != null ? item.statusText : item.type == 1 ? item.secondaryLine : item.body;
		else if (item.type == 26 && item.bigText != null) text = ViewUtils.isEmpty(item.subject) ? item.bigText : item.subject + "\n" + item.bigText;
		else text = item.body != null ? item.body : item.type == 2 ? item.bigText : item.secondaryLine;
		ViewUtils.setTextViewContent(view, R.id.itemDesc, text, item.type == 1, -1, View.GONE, size, null);
		// Message text takes the message colour; all other second lines take the secondary colour.
		ViewUtils.setTextViewColor(view, R.id.itemDesc, item.type == 0 || item.type == 26 ? messageTextColor : secondaryTextColor);
		ViewUtils.setTextViewContent(view, R.id.itemDate, ViewUtils.formatTimestamp(context, item.timestamp,
				ViewUtils.getDateStyle(item, this), item.type, item), true, -1, -1, size * textSizes[1], null);
		ViewUtils.setTextViewColor(view, R.id.itemDate, secondaryTextColor);
		// full lets the item redraw the rest of its views too.
		if (full) item.updateViews(true);
	}

	/** The views of a list row that take the item's clicks. */
	private static final int[] itemButtonIds = { R.id.itemBackground, R.id.itemImage, R.id.itemPicture, R.id.selectbutton,
			R.id.contextmenu, R.id.contactinfo, R.id.contactoptions, R.id.itemcall, R.id.itemsms, R.id.itemdelete,
			R.id.itemevent, R.id.itemmenu, R.id.itemreminder };

	/** Makes section i ready to take items: it exists and has a list. */
	public final void prepareSection(int i) {
		section(i);
	}

	/** Sets section i (page i on the main screen) up after it was made: it is to be loaded. */
	public final void initPage(int i) {
		// dirty makes selectSection and startEvents load the section; -1 is the scroll position a
		// reset and resetScroll also set.
		ContactSection s = section(i);
		s.dirty = true;
		s.scrollPosition = -1;
	}

	/** Marks section i as to be loaded again; reset also empties it and its scroll position. */
	public final void loadPage(int i, boolean reset) {
		ContactSection s = section(i);
		s.dirty = true;
		// Without reset the items shown stay until the next load replaces them.
		if (reset) {
			s.items = new ArrayList<>();
			s.scrollPosition = -1;
			s.maxPosition = 0;
		}
	}

	/**
	 * Loads section i from the providers now, as its kind and the screen ask (see loadItems).
	 * notify updates its list afterwards; keep leaves the items already shown when nothing new
	 * came.
	 */
	public final void fillPage(int i, boolean notify, boolean keep) {
		ContactSection s = section(i);
		// loading is read by refreshList, which skips reloading the calls page while a load of it
		// runs.
		s.loading = true;
		ArrayList<HistoryItem> items = loadItems(i, s);
		// For example keep with 0 items loaded leaves the old list, while keep with 3 new items,
		// or no keep, replaces it.
		if (!keep || items.size() > 0) s.items = items;
		// Cleared even for a kept list, so the section is not loaded again until something marks
		// it.
		s.dirty = false;
		s.loading = false;
		if (notify) showList(i, false);
	}

	/** Loads section i again and shows it; reset scrolls it to the top. */
	public final void refreshPage(int i, boolean reset) {
		// Nothing is loaded before any section exists.
		if (sections == null) return;
		fillPage(i, false, false);
		showList(i, reset);
	}

	/** Redraws the list of section i with the items it has. */
	public final void refreshPage(int i) {
		showList(i, false);
	}

	/** Loads every section again. */
	public final void reloadAll() {
		// Loads and shows each section in turn, including empty places in the array, which
		// section() fills.
		int n = sections != null ? sections.length : 0;
		for (int i = 0; i < n; i++) {
			refreshPage(i, false);
		}
	}

	/** The call log changed: the calls page is loaded again, unless it is busy. */
	public final void refreshList() {
		// Section 2 is the calls page on the main screen.
		if (sections != null && sections.length > 2 && sections[2] != null && sections[2].loading) return;
		refreshPage(2, false);
	}

	/** The messages changed: the messages page is loaded again, and the page shown. */
	public final void refreshData() {
		refreshPage(0, false);
		// The page shown is loaded again too, unless it is page 0 and was just loaded.
		if (currentPage != 0) refreshPage(currentPage, false);
	}

	/** Pending items changed: the calls page is loaded again when it shows them, and the pending count shown (235). */
	public final void updatePendings() {
		// The length check keeps section() from growing the array to make a page 2.
		ContactSection s = sections != null && sections.length > 2 ? section(2) : null;
		if (s != null && s.kind == 4) refreshPage(2, false);
		refreshHeaders();
		// The handler gets message 235 with the pending count as its first argument.
		if (handler != null) handler.obtainMessage(235, AppSettings.countPending(context, true), 0).sendToTarget();
	}

	/**
	 * Shows the items of section i: a list view gets its adapter (made on first use) or is told
	 * the items changed; a container gets the item views. top scrolls to the first item.
	 */
	public final void showList(int i, boolean top) {
		ContactSection s = section(i);
		if (s == null) return;
		if (s.listView != null) {
			// A new adapter is made when none exists or the list lost it; otherwise the adapter is
			// told to read the items again.
			if (s.adapter == null || s.listView.getAdapter() == null) {
				s.adapter = new ItemListAdapter(context, i, this);
				s.listView.setAdapter(s.adapter);
			} else {
				s.adapter.notifyDataSetChanged();
			}
			// Only on the main screen's page 1, when the screen is SmartNotifyMain.
			if (i == 1 && mode == 0 && context instanceof SmartNotifyMain) showQuickCalls((SmartNotifyMain) context, s);
			// top wins over a saved scroll state; a saved state is restored once and then cleared.
			if (top) s.listView.setSelection(0);
			else if (s.savedState != null) {
				s.listView.onRestoreInstanceState(s.savedState);
				s.savedState = null;
			}
		} else if (s.container != null && !frozen) {
			s.container.removeAllViews();
			for (HistoryItem item : s.items) {
				// Only items without a row are inflated; rows made before are reused, so their
				// state survives a redraw.
				if (item.itemView == null && inflater != null) {
					// The popup's messages and calls show their contact's name, else their number
					// (as the popup reads them aloud); its rows are swiped (ScreenMessageHandler
					// kind 6, message 5).
					if (mode == 1 && (item.type == 0 || item.type == 1) && !resolveContact(item, true, false) && item.extra == null)
						item.extra = AppSettings.formatNumber(item.recipient, true);
					bindItemView(item, true, i, inflater.inflate(R.layout.item_list, null));
					if (mode == 1) item.setupTouch();
					// A notification's own actions as buttons of its row (ids from 1000, ClickHandler 12).
					for (int a = 0; mode == 1 && item.attachments != null && a < item.attachments.length && a <= 100; a++) {
						TextView button = new TextView(context);
						button.setId(1000 + a);
						button.setText(((Notification.Action) item.attachments[a]).title);
						button.setOnClickListener(item.clickListener);
						((ViewGroup) item.itemView.findViewById(R.id.itembuttons)).addView(button);
					}
				}
				if (item.itemView != null) {
					// A view can have only one parent, and addView throws IllegalStateException
					// otherwise, so the row is taken out of its old group first.
					if (item.itemView.getParent() instanceof ViewGroup) ((ViewGroup) item.itemView.getParent()).removeView(item.itemView);
					s.container.addView(item.itemView);
				}
			}
			// Scrolls only container pages that have a scroll view.
			if (top && s.scrollView != null) s.scrollView.scrollTo(0, 0);
		}
	}

	/**
	 * The quick-call grid above page 1 of the main screen: its first items (the recent contacts)
	 * as tiles, as many as the grid takes (SmartNotifyMain.quickCallCount).
	 */
	private void showQuickCalls(SmartNotifyMain main, ContactSection s) {
		if (main.quickCallGrid == null) return;
		// The grid adapter is made once and kept on the main screen; later calls only change its
		// data.
		if (main.helper == null) {
			ContactsAdapter grid = new ContactsAdapter();
			grid.context = context;
			grid.host = this;
			grid.inflater = inflater;
			// For example a quickCallSize of 6 gives an icon size of 60.
			grid.iconSize = AppSettings.quickCallSize * 10;
			grid.textSize = Math.round(getTextSize(2));
			grid.itemsPerRow = main.gridColumns;
			grid.clickListener = new ClickHandler(grid, 5);
			grid.longClickListener = new LongClickHandler(grid, 4);
			grid.selection = new ArrayPair();
			main.helper = grid;
			main.quickCallGrid.setAdapter(grid);
		}
		// By default the tiles are positions 0 to n-1 in the section's items, that is the first
		// recent contacts.
		int n = Math.min(main.quickCallCount, s.items.size());
		int[] numbers = new int[n];
		for (int k = 0; k < n; k++) numbers[k] = k;
		String[] labels = null;
		// The starred header (full version) shows the starred contacts instead: their ids and names.
		Cursor c = null;
		try {
			if (AppSettings.showStarred) c = ViewUtils.query(resolver, ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
					ContactsContract.Contacts.STARRED + "=?", new String[] { "1" }, ContactsContract.Contacts.DISPLAY_NAME, 0);
		} catch (Exception e) {
		}
		// When the starred query ran, contact ids and names replace the positions. For example
		// quickCallCount 8 with 3 starred contacts gives 3 tiles.
		if (c != null) {
			n = Math.min(main.quickCallCount, c.getCount());
			numbers = new int[n];
			labels = new String[n];
			// The loop also stops when the cursor runs out early.
			for (int k = 0; k < n && c.moveToNext(); k++) {
				numbers[k] = c.getInt(0);
				labels[k] = c.getString(1);
			}
			c.close();
		}
		// compact marks the starred form, in which the tiles carry labels.
		main.helper.compact = labels != null;
		main.helper.selection.labels = labels;
		main.helper.selection.numbers = numbers;
		main.helper.notifyDataSetChanged();
		// The grid is hidden when there are no tiles.
		main.quickCallGrid.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
	}

	/** Scrolls every section to its top. */
	public final void resetScroll() {
		if (sections == null) return;
		// Empty places in the array are skipped; scrollPosition -1 also drops a remembered
		// position.
		for (ContactSection s : sections) {
			if (s == null) continue;
			s.scrollPosition = -1;
			if (s.listView != null) s.listView.setSelection(0);
			if (s.scrollView != null) s.scrollView.scrollTo(0, 0);
		}
	}

	/** Goes to page i: the pager shows it and its dates are brought up to date. */
	public final void setPage(int i) {
		// Setting the pager only on a change avoids a second page change for the same page.
		if (pager != null && pager.getCurrentItem() != i) pager.setCurrentItem(i);
		updateTimes(i);
	}

	/** Section i becomes the active one; reload (or a section not loaded yet) loads it again and shows it. */
	public final void selectSection(int i, boolean reload) {
		currentPage = i;
		ContactSection s = section(i);
		// A section not loaded yet (dirty, as initPage and loadPage leave it) is loaded and shown
		// even without reload.
		if (reload || s.dirty) fillPage(i, true, false);
	}

	/** The texts of the page headers: the number of items each page shows. */
	public final void refreshHeaders() {
		if (sections == null) return;
		for (int i = 0; i < sections.length; i++) {
			updatePageHeader(i);
		}
	}

	/** The header of page i: a count of its items (pending calls have their own label). */
	public final void updatePageHeader(int i) {
		if (rootView == null || sections == null || i >= sections.length || sections[i] == null) return;
		// Only the first three pages have a header button, so other indexes return below.
		int[] buttons = { R.id.messagesbutton, R.id.activitybutton, R.id.callsbutton };
		if (i >= buttons.length) return;
		ContactSection s = sections[i];
		// Page 2 is labelled as pending calls when it shows the reminders table (kind 4), and as
		// calls otherwise.
		int label = i == 0 ? R.string.message : i == 1 ? R.string.recents : s.kind == 4 ? R.string.pendingcallstopbar
				: R.string.buttoncalls;
		ViewUtils.setTextViewContent(rootView, buttons[i], ViewUtils.getStringSafe(context, label).toUpperCase(), true,
				-1, -1, getTextSize(3), null);
	}

	/** The title of the screen: the name of the current item, or the app name. */
	public final void updateTitle() {
		if (rootView == null) return;
		// Falls back to the app name when the screen's item has no name.
		String title = currentItem != null && currentItem.extra != null ? currentItem.extra
				: ViewUtils.getStringSafe(context, R.string.app_name);
		ViewUtils.setTextViewContent(rootView, R.id.TopBarText, title, true, -1, -1, getTextSize(5), null);
	}

	/** Shows the section the screen shows again (after an item went away). */
	public final void updateVisibleList(boolean top) {
		// Screens other than the main one show section 0.
		showList(mode == 0 ? currentPage : 0, top);
	}

	/** Loads section i again, keeping the items shown when nothing new came; returns how many items are new. */
	public final int reloadTab(int i, int from, String filterText) {
		ContactSection s = section(i);
		// Counts the items newer than the last refresh before loading, to tell the new ones apart
		// afterwards.
		int before = 0;
		for (HistoryItem item : s.items) {
			if (item.timestamp > lastRefreshTime) before++;
		}
		if (filterText != null) searchFilter = filterText;
		// The popup (mode 1) does not load; it only counts the items already added to it. With
		// from above 0 the items shown are kept when the load brings none.
		if (mode != 1) fillPage(i, false, from > 0);
		// Sorted newest first in place, so the order the list shows changes too.
		Collections.sort(s.items, newestFirst);
		int fresh = 0;
		long newest = lastRefreshTime;
		for (HistoryItem item : s.items) {
			if (item.timestamp > lastRefreshTime) fresh++;
			if (item.timestamp > newest) newest = item.timestamp;
		}
		// The newest time seen becomes the mark, so the next call counts only what came after it.
		lastRefreshTime = newest;
		showList(i, false);
		// For example with the mark at 1000, 2 items newer before and 5 newer after, from > 0
		// returns 3 and from 0 returns 5. The result is never below 0.
		return Math.max(0, fresh - (from > 0 ? before : 0));
	}

	/**
	 * Starts at 0, so on the first call every item with a positive time counts as new.
	 */
	private long lastRefreshTime;

	/** Brings the selection bars of the main screen in line with the selection mode of each page. */
	public final void refreshSelection() {
		if (sections == null) return;
		for (int i = 0; i < sections.length; i++) {
			if (sections[i] == null) continue;
			// Each list is shown again, which redraws its rows in their current selection state.
			showList(i, false);
		}
	}

	// =========================================================================================
	// Loading from the providers and the reminders table
	// =========================================================================================

	/** Orders items by time, newest first. */
	private static final Comparator<HistoryItem> newestFirst = new Comparator<HistoryItem>() {
		@Override
		public int compare(HistoryItem a, HistoryItem b) {
			// Long.compare with b first gives descending time without the overflow a subtraction
			// could give.
			return Long.compare(b.timestamp, a.timestamp);
		}
	};

	/** The most items a load of section s takes: its limit, else pageSize, else 200. */
	private int limitOf(ContactSection s) {
		// For example a section limit of 50 gives 50; none with pageSize 0 gives 200.
		if (s != null && s.limit > 0) return s.limit;
		return pageSize > 0 ? pageSize : 200;
	}

	/** Calls of the call log matching selection (null for all), newest first; limit -1 for no limit. */
	public final Cursor queryCallLog(int limit, String selection) {
		return queryCallLog(limit, selection, null);
	}

	private Cursor queryCallLog(int limit, String selection, String[] args) {
		if (resolver == null) return null;
		try {
			// The limit is added to the sort order string, giving for example "date DESC LIMIT
			// 50"; a limit of 0 or less adds nothing.
			return resolver.query(CallLog.Calls.CONTENT_URI, null, selection, args,
					CallLog.Calls.DATE + " DESC" + (limit > 0 ? " LIMIT " + limit : ""));
		} catch (Exception e) {
			// Any provider failure, such as a refused permission, gives null; callers treat null
			// as no rows.
			return null;
		}
	}

	/** SMS of a folder (1 sent, 2 inbox, other all) matching selection, newest first; limit -1 for no limit. */
	public final Cursor querySms(int folder, int limit, String selection) {
		return querySms(folder, limit, selection, null);
	}

	private Cursor querySms(int folder, int limit, String selection, String[] args) {
		if (resolver == null) return null;
		// Folder 1 reads the sent box and 2 the inbox; anything else reads all messages.
		String uri = folder == 1 ? "content://sms/sent" : folder == 2 ? "content://sms/inbox" : "content://sms";
		try {
			return resolver.query(Uri.parse(uri), null, selection, args, "date DESC" + (limit > 0 ? " LIMIT " + limit : ""));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A call item (type 1) from the current row of a call log cursor, for section s. name
	 * replaces the cached name; rows older than since (when not 0) give null; extras, when
	 * given, are the number's settings.
	 */
	public final HistoryItem createCallItem(Cursor c, int s, String name, long since, ContactExtras extras) {
		long date = ViewUtils.getLongColumn(c, CallLog.Calls.DATE);
		// Rows older than since give null, which callers skip.
		if (since != 0L && date < since) return null;
		HistoryItem item = new HistoryItem(this);
		item.type = 1;
		item.listIndex = s;
		item.rowId = ViewUtils.getLongColumn(c, CallLog.Calls._ID);
		// number holds the call log row id as text; dismissItem deletes by it and removeItem
		// matches it.
		item.number = Long.toString(item.rowId);
		item.recipient = ViewUtils.getStringColumn(c, CallLog.Calls.NUMBER);
		item.timestamp = date;
		item.callType = ViewUtils.getIntColumn(c, CallLog.Calls.TYPE);
		// Keeps callType an index into typeLabelIds; an unknown type such as 9 becomes 0.
		if (item.callType < 0 || item.callType >= typeLabelIds.length) item.callType = 0;
		// errorCode holds the call's duration in seconds, which getItemColor reads.
		item.errorCode = ViewUtils.getIntColumn(c, CallLog.Calls.DURATION);
		item.extra = name != null ? name : ViewUtils.getStringColumn(c, CallLog.Calls.CACHED_NAME);
		item.simSlot = simSlotOf(ViewUtils.getStringColumn(c, CallLog.Calls.PHONE_ACCOUNT_ID));
		item.label = AppSettings.formatNumber(item.recipient, false);
		// Only missed calls still marked new get the unread flag 8.
		if (item.callType == CallLog.Calls.MISSED_TYPE && ViewUtils.getIntColumn(c, CallLog.Calls.NEW) == 1) item.setFlag(8L, true);
		if (AppSettings.isPrivateNumber(item.recipient)) item.setFlag(2L, true);
		// The number's settings come last, so their flags replace the ones set above.
		applyExtras(item, extras);
		item.loadCallLabel();
		return item;
	}

	/**
	 * An SMS item (type 0) from the current row of an SMS cursor, for section s; sent marks it
	 * as sent (flag 1024), an unread one gets flag 8. name, since and extras as for createCallItem.
	 */
	public final HistoryItem createSmsItem(Cursor c, int s, boolean sent, String name, long since, ContactExtras extras) {
		long date = ViewUtils.getLongColumn(c, "date");
		if (since != 0L && date < since) return null;
		HistoryItem item = new HistoryItem(this);
		item.type = 0;
		item.listIndex = s;
		item.rowId = ViewUtils.getLongColumn(c, "_id");
		item.number = Long.toString(item.rowId);
		item.recipient = ViewUtils.getStringColumn(c, "address");
		item.body = ViewUtils.getStringColumn(c, "body");
		item.timestamp = date;
		// The thread id lets loadConversations keep one message per conversation and openItem open
		// it.
		item.groupId = ViewUtils.getIntColumn(c, "thread_id");
		int box = ViewUtils.getIntColumn(c, "type");
		// Apart from sent, SMS box types 2, 4, 5 and 6 (sent, outbox, failed, queued) mark the
		// message as sent by this phone.
		if (sent || box == 2 || box == 4 || box == 5 || box == 6) item.setFlag(1024L, true);
		// Delivery status is read only for sent messages; received ones get 0.
		item.deliveryStatus = item.hasFlag(1024L) ? ViewUtils.getIntColumn(c, "status") : 0;
		// Only received messages can be unread; a sent one never gets flag 8.
		if (ViewUtils.getIntColumn(c, "read") == 0 && !item.hasFlag(1024L)) item.setFlag(8L, true);
		item.simSlot = simSlotOf(ViewUtils.getStringColumn(c, "sub_id"));
		item.extra = name;
		item.label = AppSettings.formatNumber(item.recipient, false);
		applyExtras(item, extras);
		return item;
	}

	/** An event item (type 20) from the current row of a calendar cursor, for section s. */
	public final HistoryItem createItemFromCursor(int s, Cursor c) {
		HistoryItem item = new HistoryItem(this);
		item.type = 20;
		item.listIndex = s;
		// Instance rows carry the event id in EVENT_ID, while event rows carry it in _ID; the
		// column present decides.
		item.rowId = ViewUtils.getLongColumn(c, c.getColumnIndex(CalendarContract.Instances.EVENT_ID) >= 0
				? CalendarContract.Instances.EVENT_ID : CalendarContract.Events._ID);
		item.number = Long.toString(item.rowId);
		item.extra = ViewUtils.getStringColumn(c, CalendarContract.Events.TITLE);
		item.body = ViewUtils.getStringColumn(c, CalendarContract.Events.DESCRIPTION);
		item.secondaryLine = ViewUtils.getStringColumn(c, CalendarContract.Events.EVENT_LOCATION);
		// Instances carry BEGIN for each occurrence; plain events fall back to DTSTART.
		long begin = c.getColumnIndex(CalendarContract.Instances.BEGIN) >= 0
				? ViewUtils.getLongColumn(c, CalendarContract.Instances.BEGIN)
				: ViewUtils.getLongColumn(c, CalendarContract.Events.DTSTART);
		item.timestamp = begin;
		item.simSlot = -1;
		// Unlike the call and SMS creators, this one adds the item to section s itself.
		addItem(s, item);
		return item;
	}

	/** The SIM slot (0 or 1) of a phone account or subscription id, -1 when unknown. */
	private int simSlotOf(String account) {
		if (account == null || !AppSettings.simSupported) return -1;
		try {
			int id = Integer.parseInt(account.trim());
			// For example "1" gives 1, while "3" or "abc" give -1; without SIM support every
			// account gives -1.
			return id >= 0 && id <= 1 ? id : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Puts the settings of the item's number on it. */
	private static void applyExtras(HistoryItem item, ContactExtras extras) {
		if (extras == null) return;
		// The number's flags replace the item's flags as a whole.
		item.stateFlags = extras.flags;
		item.detail = extras.text;
		item.lookupKey = extras.key;
		if ((extras.flags & 0x1000000L) != 0L) item.cachedIcon = extras.color;
	}

	/** Whether the item's texts hold the search filter. */
	private boolean matchesFilter(HistoryItem item) {
		String f = searchFilter;
		if (f == null || f.length() == 0) return true;
		// Case-insensitive: for example the filter "Ann" matches a name "JoANNa", a number or a
		// body holding it.
		f = f.toLowerCase();
		return contains(item.extra, f) || contains(item.recipient, f) || contains(item.body, f) || contains(item.label, f);
	}

	private static boolean contains(String s, String f) {
		return s != null && s.toLowerCase().contains(f);
	}

	/**
	 * Loads the items of section i, as the screen and the section's kind ask:
	 * main screen: page 0 the latest message of each conversation, page 1 the recent contacts,
	 * page 2 the calls (kind 3 the missed ones or those of one call's number, kind 4 the pending
	 * items); number detail: the calls and messages of number (type 1 calls only, 2 messages
	 * only); SMS: the conversation with the recipients of the current item; kind 5: recent
	 * contacts; widgets: the new missed calls. The search filter applies to all.
	 */
	private ArrayList<HistoryItem> loadItems(int i, ContactSection s) {
		ArrayList<HistoryItem> list = new ArrayList<>();
		int limit = limitOf(s);
		// A section without a kind uses its list mode in its place.
		int kind = s.kind != 0 ? s.kind : s.listMode;
		// The order of the checks decides: the number list and contact lists come before any page
		// rule, and pending before the number screens.
		if (mode == 4) {
			loadNumbers(i, list);
		} else if (kind == 5 || mode == 5) {
			loadRecent(i, list, limit);
		} else if (kind == 4) {
			loadPending(i, list, limit, true);
		} else if (mode == 2 || mode == 3) {
			String numbers = number;
			// The SMS screen talks to the current item's numbers; the number detail screen uses
			// number.
			if (mode == 3 && currentItem != null) numbers = currentItem.number != null ? currentItem.number : currentItem.recipient;
			// Type 2 sections hold messages only; calls are added only on the number detail
			// screen, and only when the section is not type 2.
			if (s.type != 2 && mode == 2) loadCallsOf(i, list, numbers, limit);
			if (s.type != 1) loadSmsOf(i, list, numbers, limit);
			Collections.sort(list, newestFirst);
			// The SMS screen reads oldest first, like a conversation.
			if (mode == 3) Collections.reverse(list);
		} else if (mode == 7 || i == 2 || kind == 3) {
			String selection = null;
			String[] args = null;
			// For one call's page the call is first looked up by its id, then all calls with its
			// number are listed.
			if (kind == 3 && callsId != null) {
				Cursor one = queryCallLog(1, CallLog.Calls._ID + "=?", new String[] { callsId });
				String n = null;
				if (one != null) {
					if (one.moveToFirst()) n = ViewUtils.getStringColumn(one, CallLog.Calls.NUMBER);
					one.close();
				}
				selection = CallLog.Calls.NUMBER + "=?";
				// An id that is not found gives an empty number to match.
				args = new String[] { n != null ? n : "" };
			} else if (kind == 3 || mode == 7) {
				// Widgets list only missed calls still marked new; the missed-calls page lists all
				// missed calls.
				selection = CallLog.Calls.TYPE + "=?" + (mode == 7 ? " AND " + CallLog.Calls.NEW + "=1" : "");
				args = new String[] { Integer.toString(CallLog.Calls.MISSED_TYPE) };
			}
			// Page 2 with no other rule gets all calls.
			Cursor c = queryCallLog(limit, selection, args);
			if (c != null) {
				while (c.moveToNext()) {
					HistoryItem item = createCallItem(c, i, null, 0L, null);
					if (item != null && matchesFilter(item)) list.add(item);
				}
				c.close();
			}
		} else if (i == 0) {
			loadConversations(i, list, limit);
		} else {
			loadRecent(i, list, limit);
		}
		return list;
	}

	/**
	 * The numbers (and texts) that have their own settings, for the number list: those whose
	 * flags hold one of filterFlags, or all of them when it is 0.
	 */
	private void loadNumbers(int i, ArrayList<HistoryItem> list) {
		ArrayList extras = AppSettings.extrasList;
		if (extras == null) return;
		for (Object o : extras) {
			ContactExtras x = (ContactExtras) o;
			// Entries of apps and entries without a key are never listed.
			if (x == null || x.key == null || x.type == AppSettings.TYPE_APP) continue;
			// Any one bit of filterFlags is enough; 0 lists every entry.
			if (filterFlags != 0L && (x.flags & filterFlags) == 0L) continue;
			HistoryItem item = new HistoryItem(this);
			// type 18: a tap opens the entry's options; maxLength carries the entry's kind
			item.type = 18;
			// Items of type 18 keep the entry's kind in maxLength.
			item.maxLength = x.type;
			item.listIndex = i;
			item.recipient = x.key;
			item.number = x.key;
			item.simSlot = x.defaultSim;
			// Only phone entries are looked up as contacts; others show their key as name.
			if (x.type == AppSettings.TYPE_PHONE) resolveContact(item, false, true);
			else item.extra = x.key;
			applyExtras(item, x);
			// the row tells the entry's options
			item.body = ViewUtils.describeNotifyOptions(context, x, true, x.flags);
			if (matchesFilter(item)) list.add(item);
		}
	}

	/** The latest SMS of each conversation, newest first. */
	private void loadConversations(int i, ArrayList<HistoryItem> list, int limit) {
		Cursor c = querySms(0, -1, null, null);
		if (c == null) return;
		ArrayList<Integer> threads = new ArrayList<>();
		// All messages come newest first, so the first row seen of a thread is its latest. limit
		// counts conversations listed, not rows read.
		while (c.moveToNext() && list.size() < limit) {
			HistoryItem item = createSmsItem(c, i, false, null, 0L, null);
			// A thread is recorded even when its latest message fails the filter, so an older
			// message of that thread is never listed in its place.
			if (item == null || threads.contains(item.groupId)) continue;
			threads.add(item.groupId);
			if (matchesFilter(item)) list.add(item);
		}
		c.close();
	}

	/** The calls with one of the numbers (separated by ";"). */
	private void loadCallsOf(int i, ArrayList<HistoryItem> list, String numbers, int limit) {
		if (numbers == null) return;
		// The whole log is read and matched here with numberMatches, so formats that an SQL
		// equality would miss still match.
		Cursor c = queryCallLog(-1, null, null);
		if (c == null) return;
		int n = 0;
		// Only listed calls count toward limit; rows of other numbers are read past.
		while (c.moveToNext() && n < limit) {
			if (!AppSettings.numberMatches(numbers, ViewUtils.getStringColumn(c, CallLog.Calls.NUMBER))) continue;
			HistoryItem item = createCallItem(c, i, null, 0L, null);
			if (item != null && matchesFilter(item)) {
				list.add(item);
				n++;
			}
		}
		c.close();
	}

	/** The SMS with one of the numbers (separated by ";"). */
	private void loadSmsOf(int i, ArrayList<HistoryItem> list, String numbers, int limit) {
		if (numbers == null) return;
		Cursor c = querySms(0, -1, null, null);
		if (c == null) return;
		int n = 0;
		while (c.moveToNext() && n < limit) {
			if (!AppSettings.numberMatches(numbers, ViewUtils.getStringColumn(c, "address"))) continue;
			HistoryItem item = createSmsItem(c, i, false, null, 0L, null);
			if (item != null && matchesFilter(item)) {
				list.add(item);
				n++;
			}
		}
		c.close();
	}

	/**
	 * The recent contacts: each number that called, was called or sent or got an SMS in the last
	 * AppSettings.recentDays days, once, newest first (type 28 items with their contact).
	 */
	private void loadRecent(int i, ArrayList<HistoryItem> list, int limit) {
		// For example recentDays 7 gives now minus 604800000 ms; 0 or less counts as 1 day.
		long since = System.currentTimeMillis() - Math.max(1, AppSettings.recentDays) * 86400000L;
		ArrayList<HistoryItem> all = new ArrayList<>();
		Cursor c = queryCallLog(-1, CallLog.Calls.DATE + ">=?", new String[] { Long.toString(since) });
		if (c != null) {
			while (c.moveToNext()) {
				// since is also checked per row, so rows older than it still give no item.
				HistoryItem item = createCallItem(c, i, null, since, null);
				if (item != null) all.add(item);
			}
			c.close();
		}
		c = querySms(0, -1, "date>=?", new String[] { Long.toString(since) });
		if (c != null) {
			while (c.moveToNext()) {
				HistoryItem item = createSmsItem(c, i, false, null, since, null);
				if (item != null) all.add(item);
			}
			c.close();
		}
		// Calls and messages are merged by time, so a number's newest contact of either kind
		// decides its place.
		Collections.sort(all, newestFirst);
		ArrayList<String> seen = new ArrayList<>();
		for (HistoryItem item : all) {
			if (list.size() >= limit) break;
			// Private numbers (flag 2) and rows without a number are left out.
			if (item.recipient == null || item.hasFlag(2L)) continue;
			// Keys are normalised, so forms of one number that normalizeNumber makes equal count
			// once.
			String key = AppSettings.normalizeNumber(item.recipient, true, true, true);
			if (seen.contains(key)) continue;
			seen.add(key);
			// The first, newest row of each number becomes its contact item; its call or SMS
			// fields stay on it.
			item.type = 28;
			item.number = item.recipient;
			resolveContact(item, false, false);
			if (matchesFilter(item)) list.add(item);
		}
	}

	/** Items of the reminders table: the pending ones (pending) or the new ones. */
	private void loadPending(int i, ArrayList<HistoryItem> list, int limit, boolean pending) {
		if (database == null) return;
		// Opens the table only when it was closed and closes it only then, so a screen's open
		// connection stays open.
		boolean opened = database.db == null;
		if (opened) database.open();
		Cursor c = null;
		try {
			// "pending" rows for the pending list, "new" rows for the popup; a limit of 0 or less
			// passes null, meaning no limit.
			c = ((SQLiteDatabase) database.db).query("reminders", null, pending ? "pending=?" : "new=?",
					new String[] { "1" }, null, null, "time DESC", limit > 0 ? Integer.toString(limit) : null);
			while (c != null && c.moveToNext()) {
				HistoryItem item = new HistoryItem(this);
				item.listIndex = i;
				item.type = ViewUtils.getIntColumn(c, "type");
				item.callType = ViewUtils.getIntColumn(c, "calltype");
				item.rowId = ViewUtils.getLongColumn(c, "_id");
				// cacheKey keeps the row's textdata1 key, which findItemByKey and removeItem
				// match.
				item.cacheKey = ViewUtils.getStringColumn(c, "textdata1");
				item.recipient = ViewUtils.getStringColumn(c, "number");
				item.number = item.recipient;
				item.label = ViewUtils.getStringColumn(c, "title");
				item.body = ViewUtils.getStringColumn(c, "text");
				item.secondaryLine = item.body;
				item.simSlot = ViewUtils.getIntColumn(c, "simid");
				item.timestamp = ViewUtils.getLongColumn(c, "time");
				// Only phone kinds (calls, messages and contacts) are looked up as contacts.
				if (item.type == 1 || item.type == 0 || item.type == 26 || item.type == 28) resolveContact(item, false, false);
				if (item.extra == null) item.extra = item.label;
				if (matchesFilter(item)) list.add(item);
			}
		} catch (Exception e) {
			// Any failure, including a missing table, empties the whole list rather than leaving
			// it half loaded.
			list.clear();
		} finally {
			if (c != null) c.close();
			if (opened) database.close();
		}
	}

	/** Loads the items of section i (see loadItems) without touching its views; all has no use yet besides. */
	public final void loadSection(int i, boolean all) {
		// Like fillPage, but with no keep rule and no showing.
		ContactSection s = section(i);
		s.loading = true;
		s.items = loadItems(i, s);
		s.dirty = false;
		s.loading = false;
	}

	/** Adds the calls (all, or only the new missed ones) to section i. */
	public final void loadCalls(int i, boolean all) {
		ContactSection s = section(i);
		// all reads every call up to the section's limit; otherwise only missed calls still marked
		// new.
		Cursor c = all ? queryCallLog(limitOf(s), null, null)
				: queryCallLog(limitOf(s), CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.NEW + "=1",
						new String[] { Integer.toString(CallLog.Calls.MISSED_TYPE) });
		if (c == null) return;
		while (c.moveToNext()) {
			HistoryItem item = createCallItem(c, i, null, 0L, null);
			if (item != null) {
				resolveContact(item, false, false);
				s.items.add(item);
			}
		}
		c.close();
	}

	/** Adds the SMS to section i: all of them, or (unread) only the unread received ones. */
	public final void loadContacts(int i, boolean all, boolean unread) {
		ContactSection s = section(i);
		// unread reads the inbox rows with read 0; otherwise all reads every message and no flag
		// reads the inbox.
		Cursor c = unread ? querySms(2, limitOf(s), "read=?", new String[] { "0" }) : querySms(all ? 0 : 2, limitOf(s), null, null);
		if (c == null) return;
		while (c.moveToNext()) {
			HistoryItem item = createSmsItem(c, i, false, null, 0L, null);
			if (item != null) {
				resolveContact(item, false, false);
				s.items.add(item);
			}
		}
		c.close();
	}

	/** Adds the pending items of the reminders table to section i. */
	public final void loadMore(int i) {
		ContactSection s = section(i);
		loadPending(i, s.items, limitOf(s), true);
	}

	/** Adds the new items of the reminders table (what the popup shows) to section i. */
	public final void loadOnce(int i, boolean all) {
		ContactSection s = section(i);
		// all passes 0, which loadPending turns into no limit.
		loadPending(i, s.items, all ? 0 : limitOf(s), false);
	}

	/**
	 * Draws the items of section i into the widget rows of views (at most AppSettings.maxRows,
	 * newest first) and returns how many rows it drew.
	 */
	public final int fillPending(int i, int pendingCount, RemoteViews views) {
		ContactSection s = section(i);
		// Sorts the section itself newest first, so the rows drawn are the newest ones.
		Collections.sort(s.items, newestFirst);
		int drawn = 0;
		// A negative maxRows counts as 0, and then no row is drawn.
		int max = Math.max(0, AppSettings.maxRows);
		boolean light = AppSettings.lightTheme;
		// useColoredItem flips the choice: with it a light theme gets light rows, without it a
		// light theme gets dark rows.
		int layout = (AppSettings.useColoredItem ? light : !light) ? R.layout.widget_item_light : R.layout.widget_item_dark;
		for (HistoryItem item : s.items) {
			if (drawn >= max) break;
			RemoteViews row = new RemoteViews(context.getPackageName(), layout);
			String name = item.extra != null ? item.extra : item.label;
			row.setTextViewText(R.id.itemName, name != null ? name : "");
			// Calls show their type's label, which is safe to index because createCallItem clamps
			// callType to 0–7.
			row.setTextViewText(R.id.desc, item.type == 1 ? ViewUtils.getStringSafe(context, typeLabelIds[item.callType])
					: item.body != null ? item.body : "");
			row.setTextViewText(R.id.itemDate, ViewUtils.formatTimestamp(context, item.timestamp, 5, item.type, null));
			row.setTextViewText(R.id.duration, "");
			row.setImageViewResource(R.id.callimage, item.type == 1 ? R.drawable.missedsmall
					: item.type == 0 || item.type == 26 ? R.drawable.incomingsmssmall : R.drawable.pendingiconsmall);
			row.setTextColor(R.id.itemName, textColor);
			row.setTextColor(R.id.desc, secondaryTextColor);
			row.setInt(R.id.colorline, "setBackgroundColor", item.getDefaultColor());
			ViewUtils.setRemoteViewTextSize(R.id.itemName, AppSettings.textSizeBase, row);
			ViewUtils.setRemoteViewTextSize(R.id.desc, AppSettings.textSizeBase, row);
			ViewUtils.setRemoteViewTextSize(R.id.itemDate, AppSettings.textSizeBase, row);
			// A tap on a row sends GOTOPAGE2 for calls and GOTOPAGE0 for all else, as a broadcast.
			SNWidgetProvider.setBroadcastClick(context, row, "GOTOPAGE" + (item.type == 1 ? 2 : 0), R.id.itemBackground);
			views.addView(R.id.mainlayout, row);
			drawn++;
		}
		return drawn;
	}

	// =========================================================================================
	// Items of a section
	// =========================================================================================

	/** Adds item to section i (newest first), unless it is there already. */
	public final void addItem(int i, HistoryItem item) {
		if (item == null) return;
		ContactSection s = section(i);
		// An item already in the section, as HistoryItem.equals decides, is not added twice.
		if (s.items.contains(item)) return;
		item.listIndex = i;
		int at = 0;
		while (at < s.items.size() && s.items.get(at).timestamp >= item.timestamp) at++;
		s.items.add(at, item);
	}

	/**
	 * Adds an item to section i from the key of a stored contact entry
	 * ("CONTACT|id|time|sim|contact|reminder|number|name", see HistoryItem.buildDescriptor), with
	 * text as its text; resolve looks its contact up. Returns the item, or null for a bad key.
	 */
	public final HistoryItem addCustomItem(int i, String key, long time, String name, String text, boolean resolve) {
		if (key == null) return null;
		// The -1 limit keeps empty trailing parts, so a key with an empty name still has its eight
		// parts.
		String[] parts = key.split("[|]", -1);
		if (parts.length < 7) return null;
		HistoryItem item = new HistoryItem(this);
		item.type = 28;
		item.number = parts[1];
		// A time passed in wins; otherwise the key's time, and a part that does not parse gives
		// now.
		item.timestamp = time != 0L ? time : parseLong(parts[2], System.currentTimeMillis());
		item.simSlot = (int) parseLong(parts[3], -1);
		item.slotIndex = (int) parseLong(parts[4], -1);
		item.recipient = parts[6];
		// A name passed in wins; otherwise the key's eighth part when present and not empty.
		item.extra = name != null ? name : parts.length > 7 && parts[7].length() > 0 ? parts[7] : null;
		item.body = text;
		item.secondaryLine = text;
		item.cacheKey = key;
		// The contact is looked up when asked, or whenever there is no name to show.
		if (resolve || item.extra == null) resolveContact(item, false, false);
		addItem(i, item);
		return item;
	}

	/**
	 * A part that does not parse gives def instead of throwing.
	 */
	private static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The item of section i (-1 for any) of type (-1 for any) whose number is num. */
	public final HistoryItem findItem(int i, int type, String num) {
		if (sections == null || num == null) return null;
		for (int k = 0; k < sections.length; k++) {
			// && binds tighter than ||, so with a given i every other section is skipped, as are
			// empty places.
			if (i != -1 && k != i || sections[k] == null || sections[k].items == null) continue;
			for (HistoryItem item : sections[k].items) {
				// The first match in section order wins.
				if ((type == -1 || item.type == type) && item.recipient != null && AppSettings.numberMatches(item.recipient, num)) {
					return item;
				}
			}
		}
		return null;
	}

	/** The item of any section stored under key (its reminder or notification key). */
	public final HistoryItem findItemByKey(String key) {
		if (sections == null || key == null) return null;
		for (ContactSection s : sections) {
			if (s == null || s.items == null) continue;
			for (HistoryItem item : s.items) {
				// A key can match either the reminders key or the notification key.
				if (key.equals(item.cacheKey) || key.equals(item.notificationKey)) return item;
			}
		}
		return null;
	}

	/**
	 * Takes the items of type whose id (or number) is key out of section i (-1 for all);
	 * refresh shows the sections again. extra is the slot, thread or notification number of the
	 * caller and does not select. Returns whether an item went.
	 */
	public final boolean removeItem(int i, int type, String key, boolean refresh, int extra) {
		if (sections == null || key == null) return false;
		boolean removed = false;
		for (int k = 0; k < sections.length; k++) {
			if (i != -1 && k != i || sections[k] == null || sections[k].items == null) continue;
			ArrayList<HistoryItem> items = sections[k].items;
			// Walks backwards so removing an item does not shift the ones still to be checked.
			for (int n = items.size() - 1; n >= 0; n--) {
				HistoryItem item = items.get(n);
				// Only items of type are taken; key may be the row id, the number or the stored
				// key.
				if (item.type == type && (key.equals(item.number) || key.equals(item.recipient) || key.equals(item.cacheKey))) {
					items.remove(n);
					removed = true;
				}
			}
			if (removed && refresh) showList(k, false);
		}
		return removed;
	}

	/** Takes the first item of section 0 out (the oldest notice); clear also removes its stored row. */
	public final void removeFirstItem(boolean clear) {
		ContactSection s = section(0);
		if (s.items.isEmpty()) return;
		// Always the item at index 0 of section 0.
		HistoryItem item = s.items.remove(0);
		if (clear) {
			String key = item.notificationKey != null ? item.notificationKey : item.cacheKey;
			if (key != null && database != null) {
				// Opened just for the delete when it was closed, and closed again afterwards.
				boolean opened = database.db == null;
				if (opened) database.open();
				database.remove(key, false);
				if (opened) database.close();
			}
		}
		refreshPage(0);
	}

	/** The number of items in all sections. */
	public final int getItemCount() {
		int n = 0;
		if (sections != null) {
			for (ContactSection s : sections) {
				if (s != null && s.items != null) n += s.items.size();
			}
		}
		return n;
	}

	/** The number of items of type in section 0; unread counts only the unread ones. */
	public final int countItems(int type, boolean unread) {
		if (sections == null || sections.length == 0 || sections[0] == null || sections[0].items == null) return 0;
		int n = 0;
		for (HistoryItem item : sections[0].items) {
			// With unread, only items with flag 8 count.
			if (item.type == type && (!unread || item.hasFlag(8L))) n++;
		}
		return n;
	}

	/** The time of the newest item of type in section 0, 0 when none. */
	public final long latestTime(int type) {
		long t = 0L;
		if (sections == null || sections.length == 0 || sections[0] == null || sections[0].items == null) return t;
		for (HistoryItem item : sections[0].items) {
			// Unlike the count, this looks at every item of type whatever its flags.
			if (item.type == type && item.timestamp > t) t = item.timestamp;
		}
		return t;
	}

	/**
	 * Whether one of the delta newest items of section 0 asks for an alert: its number's
	 * settings do not carry flag (0 for none), and, with activeOnly, it is within the active
	 * hours.
	 */
	public final boolean shouldAlert(long flag, int delta, boolean activeOnly) {
		if (delta <= 0 || sections == null || sections.length == 0 || sections[0] == null || sections[0].items == null) return false;
		if (activeOnly && !AppSettings.isActiveNow()) return false;
		// A copy is sorted, so the order the section shows is untouched.
		ArrayList<HistoryItem> items = new ArrayList<>(sections[0].items);
		Collections.sort(items, newestFirst);
		for (int n = 0; n < items.size() && n < delta; n++) {
			// For example delta 2 with flag F returns true if either of the two newest items lacks
			// F; flag 0 returns true for the newest item at once.
			if (flag == 0L || (items.get(n).stateFlags & flag) == 0L) return true;
		}
		return false;
	}

	/** Brings the dates shown by the items of section i up to date. */
	public final void updateTimes(int i) {
		if (handler == null || sections == null || i < 0 || i >= sections.length || sections[i] == null
				|| sections[i].items == null) return;
		for (HistoryItem item : sections[i].items) {
			// Only items with a row get message 3; the handler redraws their dates.
			if (item.itemView != null) handler.obtainMessage(3, item).sendToTarget();
		}
	}

	/** Shows item again: its views (name, text and time too) when it has them, else the list of its section. */
	public final void updateItem(HistoryItem item) {
		if (item == null) return;
		// An item with a row is rebound in place; one in a list view only tells its section's
		// adapter.
		if (item.itemView != null) {
			bindItemView(item, true, item.listIndex, item.itemView);
		} else if (sections != null && item.listIndex >= 0 && item.listIndex < sections.length && sections[item.listIndex] != null
				&& sections[item.listIndex].adapter != null) {
			sections[item.listIndex].adapter.notifyDataSetChanged();
		}
	}

	/** Opens item fully: its contact with photo is looked up and its views shown again. */
	public final void expandItem(HistoryItem item, boolean withPhoto) {
		if (item == null) return;
		resolveContact(item, withPhoto, false);
		updateItem(item);
	}

	/** Gives every item (and the current one) the SIM slot. */
	public final void resetSimSlot(int slot) {
		if (sections != null) {
			for (ContactSection s : sections) {
				if (s == null || s.items == null) continue;
				for (HistoryItem item : s.items) {
					// Every item, not only those of one section.
					item.simSlot = slot;
				}
			}
		}
		if (currentItem != null) currentItem.simSlot = slot;
	}

	/** Stores the text being written for item's number as its draft. */
	public final void updateDraft(HistoryItem item, boolean save) {
		if (item == null || item.recipient == null) return;
		AppSettings.saveDraft(item.recipient, item.draftText, item.simSlot);
		// save also writes all drafts to storage; without it the draft is only kept in memory.
		if (save && context != null) AppSettings.saveDrafts(context);
	}

	// =========================================================================================
	// Actions
	// =========================================================================================

	/**
	 * The full-version gate: true when the unlock package is installed
	 * (AppSettings.hasFullVersion). Otherwise false, and with showMsg the "only in the full
	 * version" notice, after the name of the feature (labelRes, -1 for none), goes out as a toast
	 * of screen mode (normal with normalToast).
	 */
	public static boolean checkFeature(Context context, boolean showMsg, int labelRes, int mode, boolean normalToast) {
		if (AppSettings.hasFullVersion()) return true;
		if (showMsg && context != null) {
			String text = ViewUtils.getStringSafe(context, R.string.onlyinfullversion);
			// A feature name is put before the notice, on its own line.
			if (labelRes != -1) text = ViewUtils.getStringSafe(context, labelRes) + "\n" + text;
			ViewUtils.sendToast(mode, R.drawable.icon, context, text, normalToast);
		}
		return false;
	}

	/** Opens the item in its app: messages in the SMS screen, calls and contacts in the number detail, events in the calendar. */
	public static void openItem(Context context, HistoryItem item) {
		if (context == null || item == null) return;
		Intent intent = null;
		switch (item.type) {
			case 0:
			case 26:
				// A thread id of 0 or less passes -1, so the SMS screen finds the conversation by
				// number.
				AppSettings.sendSms(context, item.recipient, item.groupId > 0 ? item.groupId : -1, true, false, null,
						item.simSlot, null);
				return;
			case 2:
				// Type 2 items act through their own PendingIntent and start no activity here.
				if (item.pendingIntent != null) ViewUtils.sendPendingIntent(item.pendingIntent);
				return;
			case 20:
				intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, item.rowId));
				break;
			default:
				// Calls, contacts and every other type open the number detail screen with number,
				// contact id and SIM.
				intent = new Intent(context, SmartNotifyNumberDetail.class);
				intent.putExtra("number", item.recipient);
				intent.putExtra("person", item.slotIndex);
				intent.putExtra("simid", item.simSlot);
				break;
		}
		// Starting from a context that is not an Activity needs a new task.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// When no app takes the intent, a toast shows instead.
			Toast.makeText(context, ViewUtils.getStringSafe(context, R.string.selectaction), Toast.LENGTH_SHORT).show();
		}
	}

	/** Opens item (see openItem); select also makes it the selected item. */
	public final void showItem(Context ctx, HistoryItem item, boolean select) {
		if (select) selectedItem = item;
		openItem(ctx != null ? ctx : context, item);
	}

	/** Asks for the time of a reminder on item (the date-time picker answers with request 15). */
	public static void showReminderDialog(Context context, HistoryItem item) {
		if (!(context instanceof Activity) || item == null) return;
		// The answer (request 15) goes to the selected item.
		item.controller.selectedItem = item;
		Intent intent = new Intent(context, com.meltara.smartnotify.SmartNotifyDateTimePicker.class);
		// The picker starts at the item's time when that is still ahead, else at now.
		intent.putExtra("TIME", item.timestamp > System.currentTimeMillis() ? item.timestamp : System.currentTimeMillis());
		intent.putExtra("HIDEHEADER", true);
		try {
			((Activity) context).startActivityForResult(intent, 15);
		} catch (Exception e) {
			Toast.makeText(context, ViewUtils.getStringSafe(context, R.string.noticein), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The answer to request 15 for item: a picked ringtone becomes the SMS tone of its number; a
	 * picked time (TIME, with an optional TEXT) keeps it as pending until then, and the pending
	 * notification, widgets and badge follow.
	 */
	public final void handleResult(Intent data, HistoryItem item) {
		if (data == null || item == null || context == null) return;
		// A ringtone answer is handled first and ends here; the time path below is skipped.
		Uri tone = data.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		if (tone != null) {
			ContactExtras extras = AppSettings.accessExtras(item.recipient, null, AppSettings.READ, AppSettings.TYPE_PHONE);
			// A number without settings gets new ones, saved under its number.
			if (extras == null) extras = new ContactExtras();
			extras.key = item.recipient;
			extras.smsTone = tone.toString();
			AppSettings.accessExtras(item.recipient, extras, AppSettings.SAVE, AppSettings.TYPE_PHONE);
			return;
		}
		long time = data.getLongExtra("TIME", -1L);
		// A missing TIME gives -1, so it is ignored like any time not ahead of now.
		if (time <= System.currentTimeMillis()) return;
		String text = data.getStringExtra("TEXT");
		AppSettings.schedulePending(context, text, "PENDING", item, item.type, time);
		// The pending lists and headers are loaded again before the notification is updated.
		refreshPending();
		AppSettings.updatePendingNotification(context);
	}

	/** The answer to request 16, speech: the first text heard goes into the reply of the selected (or current) item. */
	public final void handleResult(Intent data) {
		if (data == null) return;
		ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		// The selected item (the reply being written) wins over the screen's own item.
		HistoryItem item = selectedItem != null ? selectedItem : currentItem;
		if (matches == null || matches.isEmpty() || item == null) return;
		item.setSmsText(matches.get(0));
		item.refreshSmsText();
	}

	/** Pending items changed: the lists of them are loaded again. */
	public final void refreshPending() {
		if (sections == null) return;
		for (int i = 0; i < sections.length; i++) {
			// Only sections showing the reminders table (kind 4) are loaded again.
			if (sections[i] != null && sections[i].kind == 4) refreshPage(i, false);
		}
		refreshHeaders();
	}

	/**
	 * Opens the reply box of item: the boxes of the other items of its section close first;
	 * focus raises the keyboard.
	 */
	public final void prepareReply(HistoryItem item, boolean focus) {
		if (item == null) return;
		if (sections != null && item.listIndex >= 0 && item.listIndex < sections.length && sections[item.listIndex] != null
				&& sections[item.listIndex].items != null) {
			for (HistoryItem other : sections[item.listIndex].items) {
				// Only one reply box stays open in a section.
				if (other != item && other.editView != null) other.showReplyBox(null, false);
			}
		}
		selectedItem = item;
		keyboardShown = focus;
	}

	/**
	 * Answers a number with the "I will call you back in minutes" text: sent at once with now,
	 * else put into the SMS screen to send.
	 */
	public final void sendReply(int minutes, String num, boolean now) {
		if (context == null || num == null) return;
		// For example 10 minutes gives the callbackin text, " 10 " and the min text.
		String text = ViewUtils.getStringSafe(context, R.string.callbackin) + " " + minutes + " "
				+ ViewUtils.getStringSafe(context, R.string.min);
		if (now) {
			try {
				// Sends straight away; if sending throws, the SMS screen opens with the text
				// instead.
				android.telephony.SmsManager.getDefault().sendTextMessage(num, null, text, null, null);
			} catch (Exception e) {
				AppSettings.sendSms(context, num, -1, true, false, text, -1, null);
			}
		} else {
			AppSettings.sendSms(context, num, -1, true, false, text, -1, null);
		}
	}

	/**
	 * Deletes the call log rows (type 1) or the SMS (0, sent or received) or MMS (26) of a number,
	 * and takes them out of the sections.
	 */
	public final void deleteEntries(int type, boolean sent, String num, int slot) {
		if (resolver == null || num == null) return;
		try {
			if (type == 1) {
				// Every call is read and matched with numberMatches, then deleted row by row
				// through its id.
				Cursor c = queryCallLog(-1, null, null);
				if (c != null) {
					while (c.moveToNext()) {
						if (AppSettings.numberMatches(num, ViewUtils.getStringColumn(c, CallLog.Calls.NUMBER))) {
							resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?",
									new String[] { Long.toString(ViewUtils.getLongColumn(c, CallLog.Calls._ID)) });
						}
					}
					c.close();
				}
			} else if (type == 0) {
				// Only the sent or the received box is searched, as sent asks.
				Cursor c = querySms(sent ? 1 : 2, -1, null, null);
				if (c != null) {
					while (c.moveToNext()) {
						if (AppSettings.numberMatches(num, ViewUtils.getStringColumn(c, "address"))) {
							resolver.delete(Uri.parse("content://sms/" + ViewUtils.getLongColumn(c, "_id")), null, null);
						}
					}
					c.close();
				}
			} else if (type == 26) {
				// An MMS keeps its addresses in its own table, so each message's address is read
				// separately.
				Cursor c = resolver.query(Uri.parse(sent ? "content://mms/sent" : "content://mms/inbox"),
						new String[] { "_id", "thread_id" }, null, null, null);
				if (c != null) {
					while (c.moveToNext()) {
						long id = c.getLong(0);
						if (AppSettings.numberMatches(num, mmsAddress(id))) {
							resolver.delete(Uri.parse("content://mms/" + id), null, null);
						}
					}
					c.close();
				}
			}
		} catch (Exception e) {
			// Any failure shows a toast, and the sections are still cleaned below.
			Toast.makeText(context, ViewUtils.getStringSafe(context, R.string.kitkatsmsdelete), Toast.LENGTH_SHORT).show();
		}
		if (sections != null) {
			for (ContactSection s : sections) {
				if (s == null || s.items == null) continue;
				for (int n = s.items.size() - 1; n >= 0; n--) {
					HistoryItem item = s.items.get(n);
					if (item.type == type && item.recipient != null && AppSettings.numberMatches(num, item.recipient)
							&& (type != 0 || item.hasFlag(1024L) == sent)) {
						s.items.remove(n);
					}
				}
			}
		}
	}

	/** The address of an MMS (its sender, or its first recipient). */
	private String mmsAddress(long id) {
		Cursor c = null;
		try {
			c = resolver.query(Uri.parse("content://mms/" + id + "/addr"), new String[] { "address" }, null, null, null);
			// Only the first address row is read.
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null) c.close();
		}
	}

	/**
	 * Deletes the call log rows of a number without one (a private or hidden number): those with
	 * an empty number or with label as the number.
	 */
	public final void deleteEntry(int type, String label) {
		if (resolver == null) return;
		try {
			if (type == 1 || type == 28) {
				// Rows with an empty number or with label as their number go, in one delete.
				resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=? OR " + CallLog.Calls.NUMBER + "=?",
						new String[] { "", label != null ? label : "" });
			}
		} catch (Exception e) {
			// On failure the sections are left as they are.
			return;
		}
		if (sections != null) {
			for (ContactSection s : sections) {
				if (s == null || s.items == null) continue;
				for (int n = s.items.size() - 1; n >= 0; n--) {
					HistoryItem item = s.items.get(n);
					// Only private items (flag 2) of the type leave the lists.
					if (item.type == type && item.hasFlag(2L)) s.items.remove(n);
				}
			}
		}
	}

	/**
	 * Deletes the provider row of item (a call or an SMS) and takes it out of its section. The
	 * row id is the one in item.number (ClickHandler keeps the time of the last click in rowId).
	 */
	public final void dismissItem(HistoryItem item) {
		if (item == null || resolver == null) return;
		try {
			if (item.type == 1) {
				resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?", new String[] { item.number });
			} else if (item.type == 0) {
				resolver.delete(Uri.parse("content://sms/" + item.number), null, null);
			} else if (item.type == 26) {
				resolver.delete(Uri.parse("content://mms/" + item.number), null, null);
			}
		} catch (Exception e) {
			Toast.makeText(context, ViewUtils.getStringSafe(context, R.string.kitkatsmsdelete), Toast.LENGTH_SHORT).show();
			return;
		}
		// The popup's item leaves the reminders table too.
		String key = item.notificationKey != null ? item.notificationKey : item.cacheKey;
		// The row goes only when the table is open; this method does not open it.
		if (key != null && database != null && database.db != null) database.remove(key, false);
		// item.number is the row id that createCallItem and createSmsItem store, so removeItem
		// finds the item in any section and shows the lists again.
		removeItem(-1, item.type, item.number, true, item.simSlot);
		if (selectedItem == item) selectedItem = null;
	}

	/**
	 * The selection of section i: clear leaves selection mode, invert flips which items are
	 * selected (flag 4096), and neither deletes the selected items.
	 */
	public final void applySelection(int i, boolean clear, boolean invert) {
		ContactSection s = section(i);
		if (invert) {
			for (HistoryItem item : s.items) {
				// Every item's selection is flipped; selection mode stays on.
				item.setFlag(4096L, !item.hasFlag(4096L));
			}
		} else if (clear) {
			s.selectionMode = false;
			for (HistoryItem item : s.items) {
				item.setFlag(4096L, false);
			}
		} else {
			// Walks backwards because dismissItem takes items out of this same list through
			// removeItem.
			for (int n = s.items.size() - 1; n >= 0; n--) {
				HistoryItem item = s.items.get(n);
				if (item.hasFlag(4096L)) dismissItem(item);
			}
			s.selectionMode = false;
		}
		showList(i, false);
	}

	/** Asks to confirm an action on the selection (deleteselected): yes deletes the selected items of the current section. */
	public final void showMessage(int messageRes) {
		if (!(context instanceof Activity)) return;
		// The section is fixed when the dialog opens, so a page change before the answer still
		// acts on the page that asked.
		final int index = mode == 0 ? currentPage : 0;
		new AlertDialog.Builder(context).setIcon(R.drawable.icon).setTitle(R.string.app_name)
				.setMessage(ViewUtils.getStringSafe(context, messageRes))
				.setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						applySelection(index, false, false);
						// The other pages are shown again too, as dismissItem may have taken items
						// out of them.
						refreshSelection();
					}
				}).setNegativeButton(android.R.string.no, null).setCancelable(true).show();
	}

	/** The popup's buttons take the theme's text colour. */
	public final void initButtons(View root) {
		if (root == null) return;
		int[] ids = { R.id.odlozit, R.id.closenewswindow, R.id.carmodebutton, R.id.contextmenu };
		for (int id : ids) {
			View v = root.findViewById(id);
			if (v instanceof TextView) ((TextView) v).setTextColor(getTextColor(0));
		}
		// Called with true, so the item buttons start enabled however many items there are.
		enableButtons(true);
	}

	/** The buttons acting on items are on while there are items (or with on). */
	public final void enableButtons(boolean on) {
		if (rootView == null) return;
		// With on false the buttons follow whether any section has items.
		boolean enabled = on || getItemCount() > 0;
		int[] ids = { R.id.odlozit, R.id.contextmenu, R.id.deletebutton };
		for (int id : ids) {
			View v = rootView.findViewById(id);
			if (v != null) {
				v.setEnabled(enabled);
				// Disabled buttons are dimmed to 40 percent so the state shows.
				v.setAlpha(enabled ? 1.0f : 0.4f);
			}
		}
	}

	/** Stops the repeated reminder of the popup; cancel also ends a running alert sound. */
	public final void stopReminder(boolean cancel) {
		if (beepIntent != null && context != null) {
			android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Cancelling needs the same PendingIntent the reminder was set with; it is cleared so
			// a second stop does nothing.
			if (am != null) am.cancel(beepIntent);
			beepIntent = null;
		}
		if (cancel && AppSettings.alertActive) AppSettings.finishAlert();
	}

	/** After a resume with work left: the sections that must be loaded are loaded and shown. */
	public final void startEvents() {
		if (sections == null) return;
		for (int i = 0; i < sections.length; i++) {
			if (sections[i] == null) continue;
			// Only sections marked dirty are loaded; the others keep their items.
			if (sections[i].dirty) refreshPage(i, false);
		}
	}

	/** After a resume: headers, the shown list and its dates are brought up to date. */
	public final void syncEvents() {
		refreshHeaders();
		updateVisibleList(false);
		// Dates of the page shown are refreshed through the handler, as in updateTimes.
		updateTimes(mode == 0 ? currentPage : 0);
	}

	/**
	 * Sets the screen's own item up (made when missing: the message being written, or the item of
	 * a dialog) with the root view as its view.
	 */
	public final void refreshLayout() {
		ownItem(0);
		// The item talks to the screen's number unless it already has a recipient.
		if (currentItem.recipient == null) currentItem.recipient = number;
		if (rootView != null) currentItem.itemView = rootView;
	}

	/**
	 * The screen's own item (currentItem), made anew of type when there is none or when it was
	 * made for another screen mode (an item keeps the mode it was made in).
	 */
	private HistoryItem ownItem(int type) {
		// An item made for another screen mode is replaced, not changed.
		if (currentItem == null || currentItem.viewType != mode) {
			currentItem = new HistoryItem(this);
			// Its buttons act on it as on a list row (ClickHandler 12 reads parent).
			currentItem.parent = currentItem;
			currentItem.type = type;
			currentItem.simSlot = -1;
			currentItem.listIndex = -1;
			currentItem.slotIndex = -1;
			currentItem.timestamp = System.currentTimeMillis();
		}
		return currentItem;
	}

	/**
	 * The bottom bar of the main screen: the header colour, and the unlock button while the
	 * full version is not installed.
	 */
	public final void updateBottomBar(View root) {
		if (root == null) return;
		View bar = root.findViewById(R.id.bottomBar);
		if (bar != null) bar.setBackgroundColor(resolveColor(colorResources[getColorSetting(3, 5)]));
		// The unlock button shows only while the full version is missing.
		ViewUtils.setViewVisibility(root, R.id.unlock, AppSettings.hasFullVersion() ? View.GONE : View.VISIBLE);
	}

	/** Opens the reminders table for writing (it is closed by the caller). */
	public final void flush() {
		// Makes the helper when there is none, then opens it if closed, so database.db is set
		// afterwards.
		if (database == null && context != null) database = new ReminderDatabase(context);
		if (database != null && database.db == null) database.open();
	}

	/** Empties section i; views also clears its views. */
	public final void clearTab(int i, boolean views) {
		ContactSection s = section(i);
		s.items.clear();
		// Marked dirty so the next selectSection loads it again.
		s.dirty = true;
		if (views && s.container != null) s.container.removeAllViews();
		if (views && s.adapter != null) s.adapter.notifyDataSetChanged();
	}

	/**
	 * Puts the sound of each item of type in section 0 into the free places of uris: the own
	 * tone of its number, else def. Returns whether there was such an item.
	 */
	public final boolean collectSounds(String[] uris, int type, String def) {
		if (uris == null || sections == null || sections.length == 0 || sections[0] == null || sections[0].items == null) return false;
		boolean found = false;
		for (HistoryItem item : sections[0].items) {
			if (item.type != type) continue;
			found = true;
			ContactExtras extras = item.recipient != null
					? AppSettings.accessExtras(item.recipient, null, AppSettings.READ, AppSettings.TYPE_PHONE) : null;
			String sound = extras != null && extras.smsTone != null && extras.smsTone.length() > 0 ? extras.smsTone : def;
			// Items with no tone of their own and no def add nothing.
			if (sound == null) continue;
			// Each sound takes the first free place unless it is already in an earlier one. For
			// example [a, null, null] stays the same for a and becomes [a, b, null] for b. A full
			// array drops any further sound.
			for (int n = 0; n < uris.length; n++) {
				if (uris[n] == null) {
					uris[n] = sound;
					break;
				}
				if (uris[n].equals(sound)) break;
			}
		}
		return found;
	}

	/** Deletes item: with delete mode 1 (the confirmdelete setting) after asking, otherwise at once. */
	public final void deleteItem(Context ctx, final HistoryItem item, int deleteMode) {
		if (item == null) return;
		// Without an Activity no dialog can show, so the item is deleted without asking even in
		// mode 1.
		if (deleteMode != 1 || !(ctx instanceof Activity)) {
			dismissItem(item);
			return;
		}
		new AlertDialog.Builder(ctx).setIcon(R.drawable.icon).setTitle(R.string.delete)
				.setMessage(ViewUtils.getStringSafe(ctx, R.string.reallydelete))
				.setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						dismissItem(item);
					}
				}).setNegativeButton(android.R.string.no, null).setCancelable(true).show();
	}

	/** Loads the photo of item's contact (round: in the avatar shape). */
	public final void loadPhoto(HistoryItem item, boolean round) {
		if (item == null || item.slotIndex < 0) return;
		// Takes the small photo, cropped square first.
		item.contactIcon = getContactPhoto(item.slotIndex, false, round, true, 0, false);
	}

	/**
	 * Hides the popup's notices for minutes: the reminder stops, the items stay new (locked, so
	 * closing the popup keeps them) and DELAYPOPUPITEMS brings them back then. key, when given, is
	 * the one item delayed.
	 */
	public final void snooze(long minutes, String key, boolean show) {
		// The reminder stops before the checks, so even a call with no time given silences it.
		stopReminder(true);
		if (context == null || minutes <= 0) return;
		// A key whose item is found delays only that item, as a pending item, and ends here; an
		// unknown key falls through to delaying all.
		if (key != null) {
			HistoryItem item = findItemByKey(key);
			if (item != null) {
				AppSettings.schedulePending(context, null, key, item, item.type, System.currentTimeMillis() + minutes * 60000L);
				return;
			}
		}
		// locked keeps the items when the popup closes.
		for (HistoryItem item : section(0).items) item.locked = true;
		// The minutes are part of the action, for example "SMARTNOTIFY.DELAYPOPUPITEMS_15", so the
		// receiver can read them and delays of different lengths are different intents.
		Intent intent = new Intent(context, SNBroadcastReceiver.class).setAction("SMARTNOTIFY.DELAYPOPUPITEMS_" + minutes);
		// Request code 0 with FLAG_UPDATE_CURRENT means a second snooze of the same length
		// replaces the first.
		ViewUtils.scheduleAlarm(context, PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT), minutes * 60000L, -1);
	}

	/** The flags of the numbers the number list shows (0 for all). */
	private long filterFlags;

	/**
	 * Read by loadNumbers at the next load; it changes nothing already shown.
	 */
	public final void setFilterFlags(long flags) {
		filterFlags = flags;
	}
}
