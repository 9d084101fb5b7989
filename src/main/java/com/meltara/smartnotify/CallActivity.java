/*
 * Drives the full-screen call screen for calls tracked in CallRegistry. launchForCall records the
 * call's entry id and state in static fields and starts the activity. onCreate builds the themed
 * window and its background drawable, then runs three steps in order: handleIntent rebuilds the
 * caller item, toggleDialpad builds the keypad, and updateCallState picks a button layout from the
 * call state and refreshes the screen through updateCallView. onNewIntent and onResume repeat the
 * state update, and onPause shows a floating call bar while a call rings or dials. onDestroy
 * prunes disconnected calls from CallRegistry and writes the remaining count back to
 * CallAudio.audioRoute.
 */
package com.meltara.smartnotify;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.util.NPFog;

import unnamed.BannerAnimListener;
import unnamed.CallBackgroundDrawable;
import unnamed.CallEntry;
import unnamed.ScreenMessageHandler;
import unnamed.CallAudio;
import unnamed.CallRegistry;
import unnamed.ActionReceiver2;
import unnamed.ContactExtras;
import unnamed.HistoryItem;
import unnamed.AppSettings;
import unnamed.AppController;
import unnamed.InsetsHelper;
import unnamed.ActionRunnable;
import unnamed.ViewUtils;
import unnamed.ClickHandler;

/**
 * Call id, state and audio flags are static, so launchForCall can set them before the activity
 * exists and later instances read them; instance fields hold the views, colors and handler built
 * in onCreate.
 */
public class CallActivity extends Activity {
	public static boolean keepOpen;
	/** Whether the call screen is in front (between onResume and onPause) */
	public static boolean visible;
	public static String displayName;
	public static int accountIndex;
	public static int audioRoute;
	public static boolean muted;
	public static boolean bluetoothSupported;
	/**
	 * Holds the CallEntry id of the call on screen, which is the telecom call's hashCode rather
	 * than a list position; -1 means no tracked call.
	 */
	public static int currentCallIndex;
	/**
	 * Holds a telecom state code as defined by android.telecom.Call (1 dialing, 2 ringing, 3
	 * holding, 4 active, 7 disconnected); labels and layouts are chosen from it.
	 */
	public static int callState;
	/**
	 * Key labels in grid order: 1 to 9, then star, 0 and pound, so position 9 is star and position
	 * 10 is zero.
	 */
	public static final int[] dialpadNumbers = { R.string.dialpad_1_number, R.string.dialpad_2_number,
			R.string.dialpad_3_number, R.string.dialpad_4_number, R.string.dialpad_5_number, R.string.dialpad_6_number,
			R.string.dialpad_7_number, R.string.dialpad_8_number, R.string.dialpad_9_number,
			R.string.dialpad_star_number, R.string.dialpad_0_number, R.string.dialpad_pound_number };
	/**
	 * Maps each keypad position to an index into the letters table: position 9 (star) reads entry
	 * 10, position 10 (zero) reads entry 0, and pound keeps 11.
	 */
	public static final int[] dialpadOrder = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 11 };
	public AppController callUi;
	public MaxWidthLinearLayout rootLayout;
	public boolean receiverRegistered;
	public CallBackgroundDrawable backgroundDrawable;
	public PowerManager.WakeLock wakeLock;
	public boolean userAction;
	/**
	 * 0 shows merge, 1 shows add call, and -1 disables that button; updateCallView recomputes it
	 * only in layout mode 0.
	 */
	public int mergeMode;
	public ScreenMessageHandler handler;
	public boolean dialpadVisible;
	public boolean groupShown;
	public boolean hasMultipleCalls;
	public String dialpadNumber;
	public long ringStart;
	public int endCallColor;
	public int answerColor;
	public int swipeColor;
	public int selectedColor;
	public int bluetoothColor;
	public int defaultColor;
	public LinearLayout buttonPanel;
	public OutlineChronometer callTimer;
	public long connectTime = 0L;
	/**
	 * -1 matches no layout mode, so the first addButtonRows call always builds the panel.
	 */
	public int layoutMode = -1;
	public final int[] callViewIds = { R.id.call_sim, R.id.call_image, R.id.call_name };
	/**
	 * Parallel to inCallButtonIcons; the -1 slot ends the first row, which gives four buttons and
	 * then five, before exclusions.
	 */
	public final int[] inCallButtonLabels = { R.string.speaker, R.string.mute, R.string.holdcall, R.string.handsfree,
			-1, R.string.accept, R.string.keypad, R.string.message, R.string.end, R.string.addcall };
	public final int[] hiddenButtonLabels = { R.string.message, R.string.setaspending };
	public final int[] inCallButtonIcons = { R.drawable.volume_up, R.drawable.mic_off, R.drawable.phone_paused,
			R.drawable.phone_bluetooth_speaker, -1, R.drawable.call, R.drawable.dialpad, R.drawable.sms,
			R.drawable.call_end, R.drawable.add_call };
	public final int[] ringingButtonLabels = { R.string.speaker, R.string.setaspending, R.string.message, -1,
			R.string.accept };
	public final int[] ringingButtonIcons = { R.drawable.volume_up, R.drawable.pending_actions, R.drawable.sms, -1,
			R.drawable.call };
	public final int[] answerButtonLabels = { R.string.speaker, R.string.setaspending, R.string.message, -1,
			R.string.decline, R.string.accept };
	public final int[] answerButtonIcons = { R.drawable.volume_up, R.drawable.pending_actions, R.drawable.sms,
			-1, R.drawable.baseline_call_end_24, R.drawable.call };
	public final int[] unknownButtonLabels = { R.string.addtocontacts, R.string.detailhistory, -1,
			R.string.setaspending, R.string.call, R.string.newmessage };
	public final int[] unknownButtonIcons = { R.drawable.person_add, R.drawable.history, -1, R.drawable.pending_actions,
			R.drawable.call, R.drawable.sms };
	/**
	 * Parallel to stateLabels: a state's position here picks its label. 15 is not a telecom state;
	 * stateLabel switches to it to show the ended text.
	 */
	public final int[] stateCodes = { 2, 1, 3, 15 };
	public final int[] stateLabels = { R.string.call_state_ringing, R.string.call_state_dialing,
			R.string.call_state_holding, R.string.call_ended };
	public final ActionReceiver2 receiver = new ActionReceiver2(this, 1);
	public final ClickHandler clickListener = new ClickHandler(this, 9);

	/**
	 * Linear search that returns the first position of value, or -1 for a null array or no match;
	 * for example, indexOf(stateCodes, 3) returns 2.
	 */
	public static int indexOf(int[] array, int value) {
		if (array != null) {
			int index = 0;
			for (int i : array) {
				if (i == value) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	/**
	 * Opens the call screen only for a call already tracked in CallRegistry. Its entry id (the call's
	 * hashCode) becomes currentCallIndex. An untracked or null call leaves the index at -1 and
	 * nothing is started.
	 */
	public static void launchForCall(Context context, Call call) {
		// Reset first so that a failed lookup cannot leave the previous call's id in place.
		currentCallIndex = -1;
		if (call != null) {
			ArrayList calls = CallRegistry.calls;
			int count = calls.size();
			for (int i = 0; i < count; i++) {
				CallEntry entry = (CallEntry) calls.get(i);
				if (entry.id == call.hashCode()) {
					currentCallIndex = entry.id;
					break;
				}
			}
		}
		if (currentCallIndex == -1) {
			return;
		}
		// call is non-null here, because a null call never changes the index and the check above
		// has already returned.
		callState = call.getState();
		keepOpen = false;
		AppSettings.setActiveCall(CallAudio.callService, call);
		// The intent carries the state as an extra and the call's handle URI as data; handleIntent
		// parses the number from that URI.
		context
				.startActivity(new Intent(context, CallActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
						.putExtra("state", call.getState()).setData(call.getDetails().getHandle()));
	}

	/**
	 * Cancels the call notification and the overlay bar, but closes the task only when the static
	 * callState is 7 (disconnected); otherwise the screen stays open.
	 */
	public final void dismiss() {
		getSystemService(NotificationManager.class).cancel(834831);
		BackgroundService.animateOverlayOut();
		if (callState == 7) {
			try {
				finishAndRemoveTask();
			} catch (Exception e) {}
		}
	}

	public final String stateLabel(int state) {
		// While ringStart is set, every state other than active (4), dialing (1) and holding (3)
		// reads as ended. For example, state 2 becomes 15 and takes the ended label. A state with
		// no entry in stateCodes gives an empty string.
		if (ringStart > 0 && state != 4 && state != 1 && state != 3) {
			state = 15;
		}
		int index = indexOf(stateCodes, state);
		return index == -1 ? "" : getString(stateLabels[index]);
	}

	public final void clearButtonGroup() {
		// groupShown guards the work, so calls after the first clear do nothing.
		if (groupShown) {
			ViewGroup view = (LinearLayout) rootLayout.findViewById(NPFog.d(R.id.deletebutton));
			view.removeAllViews();
			ViewUtils.setViewVisibility(view, -1, View.GONE);
			groupShown = false;
		}
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {
		// Only in layout mode 3 (the contact buttons shown when no call is live), each touch
		// cancels pending message 63 and queues message 158 half a second later.
		if (layoutMode == 3) {
			handler.removeMessages(63);
			handler.sendEmptyMessageDelayed(158, 500);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Refreshes texts, colors, button enablement and tints from currentItem, the tracked CallEntry
	 * and the static audio fields. It changes no call state, so callers run it after
	 * updateCallState or toggleDialpad.
	 */
	public final void updateCallView() {
		// The timer shows once a connect time or ring start is known, but stays hidden while
		// dialing (state 1).
		ViewUtils.setViewVisibility(callTimer, -1,
				connectTime > 0 || ringStart > 0 ? callState == 1 ? View.GONE : View.VISIBLE : View.GONE);
		ImageView simIcon = (ImageView) rootLayout.findViewById(NPFog.d(2131165688));
		ViewUtils.updateSimIcon(null, simIcon, accountIndex, false, callUi.darkTheme);
		String conferenceText = null;
		ViewUtils.setTextViewOrHide(rootLayout, R.id.call_name, callUi.currentItem.label, View.GONE);
		// cachedIcon is used as a text color here; 0 falls back to defaultColor.
		ViewUtils.setTextViewColor(rootLayout, R.id.call_name,
				callUi.currentItem.cachedIcon == 0 ? defaultColor : callUi.currentItem.cachedIcon);
		ViewUtils.setTextViewColor(rootLayout, R.id.call_state, callUi.defaultColor);
		// slotIndex is -1 for numbers with no contact, so only known contacts get the line with
		// type prefix and summary.
		if (callUi.currentItem.slotIndex >= 0) {
			ViewUtils.setTextViewOrHide(rootLayout, R.id.call_number, ViewUtils.getPrefixLabel(callUi.currentItem.extraFlags, 0,
					this, callUi.currentItem.body, false) + ": " + callUi.currentItem.summary, -1);
		}
		ViewUtils.setViewVisibility(rootLayout, R.id.call_number,
				callUi.currentItem.slotIndex >= 0 && !dialpadVisible ? View.VISIBLE : View.GONE);
		ViewUtils.setTextViewOrHide(rootLayout, R.id.call_state, stateLabel(callState), View.GONE);
		CallEntry entry = CallRegistry.findCallInfoById(currentCallIndex);
		// Merge logic and button enablement apply only to the in-call layout (mode 0).
		if (layoutMode == 0) {
			// Merge is offered when CallAudio.audioRoute is above 1, the entry is neither a
			// conference nor part of one, and the state is neither active nor holding. In any
			// other case add call is offered, or -1 is set when the service cannot add a call.
			mergeMode = CallAudio.audioRoute > 1 && entry != null && !entry.isConference && !entry.inConference
					&& callState != 4 && callState != 3 ? 0 : 1;
			if (mergeMode == 1 && !CallAudio.callService.canAddCall()) {
				mergeMode = -1;
			}
			// Call.Details.can tests telecom capability bits: 2 is the hold-support bit and 4 is
			// the merge-conference bit. Without a tracked entry this button stays enabled.
			ViewUtils.setViewEnabled(buttonPanel, 2131568698, entry == null || entry.telecomCall.getDetails().can(2));
			ViewUtils.setViewEnabled(buttonPanel, 2131568416, mergeMode != -1);
			// This button is disabled only when merge mode is 0 and the entry lacks the merge
			// capability.
			ViewUtils.setViewEnabled(buttonPanel, 2131568777,
					mergeMode != 0 || entry != null && entry.telecomCall.getDetails().can(4));
			// The add-call button shows merge instead while another call can be joined
			int icon = mergeMode == 0 ? R.drawable.baseline_call_merge_24 : R.drawable.add_call;
			String label = ViewUtils.getStringSafe(callUi.context, mergeMode == 0 ? R.string.merge : R.string.addcall);
			SlideButton addCallButton = (SlideButton) buttonPanel.findViewById(2131568416);
			// The null checks cover layouts where this button was excluded or never built.
			if (addCallButton != null) {
				ImageView iconView = addCallButton.buttonImage;
				if (iconView != null) {
					iconView.setImageResource(icon);
					ViewUtils.setTextViewOrHide(addCallButton, R.id.text, label, -1);
				}
			}
		}
		if (entry != null) {
			// A conference member gets the conference label line, and a conference itself gets the
			// group image.
			if (entry.inConference) {
				conferenceText = ViewUtils.joinNonEmpty(null, ViewUtils.getStringSafe(callUi.context, R.string.conference), " \u2022 ");
			}
			if (entry.isConference) {
				ViewUtils.setOptionalImageResource(rootLayout, R.id.call_image, R.drawable.usergroup);
			}
		}
		ViewUtils.setTextViewOrHide(rootLayout, R.id.call_inConference, conferenceText, View.GONE);
		// Inactive toggles pass a tint of 0; selected states use selectedColor, and Bluetooth uses
		// its own color.
		callUi.setButtonTint(buttonPanel, R.string.speaker, audioRoute == CallAudioState.ROUTE_SPEAKER
				? selectedColor : 0, -1);
		callUi.setButtonTint(buttonPanel, R.string.mute, muted ? selectedColor : 0, -1);
		callUi.setButtonTint(buttonPanel, R.string.handsfree, audioRoute == CallAudioState.ROUTE_BLUETOOTH
				? bluetoothColor : 0, -1);
		callUi.setButtonTint(buttonPanel, R.string.end, endCallColor, -1);
		callUi.setButtonTint(buttonPanel, R.string.holdcall, entry != null && entry.telecomCall.getState() == 3 ? selectedColor
				: 0, -1);
		callUi.setButtonTint(buttonPanel, R.string.keypad, dialpadVisible ? selectedColor : 0, -1);
		// Only the ringing layout (mode 1) keeps the button group; every other layout clears it
		// here.
		if (layoutMode != 1 && groupShown) {
			clearButtonGroup();
		}
		// Caller info shows only when it has text, only one call exists and the keypad is hidden,
		// and then only in a ringing or in-call layout or for a number with no contact.
		int infoVisibility = !ViewUtils.isEmpty(callUi.currentItem.extra) && !hasMultipleCalls && !dialpadVisible
				&& (layoutMode <= 1 || callUi.currentItem.slotIndex < 0) ? View.VISIBLE : View.GONE;
		ViewUtils.setTextViewOrHide(rootLayout, R.id.call_info, callUi.currentItem.extra, -1);
		ViewUtils.setViewsVisibility(rootLayout, new int[] { R.id.call_info }, infoVisibility);
	}

	/**
	 * Rebuilds only when mode differs from layoutMode, so repeated calls with the same mode keep
	 * the existing buttons and their state. labels and icons must have the same length. A -1 icon
	 * closes the current row and is skipped. Labels in excludedLabels are dropped, and when
	 * currentItem has flag 2 the message and pending buttons are dropped too.
	 */
	public final void addButtonRows(Context context, LinearLayout linearLayout, int[] labels, int[] icons,
			int[] excludedLabels, int mode) {
		if (mode != layoutMode) {
			layoutMode = mode;
			linearLayout.removeAllViews();
			int padding = ViewUtils.dpToPx(callUi.context, 8);
			int index = 0;
			do {
				LinearLayout row = new LinearLayout(context);
				row.setOrientation(0);
				row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
				row.setPadding(padding, padding, padding, 0);
				boolean end = false;
				// Example with inCallButtonLabels: indexes 0 to 3 fill row one, index 4 hits -1
				// and ends the row, index still advances past it, and the do-while builds a second
				// row from 5 to 9.
				while (index < labels.length && !end) {
					if (icons[index] == -1) {
						end = true;
					} else if (indexOf(excludedLabels, labels[index]) == -1
							&& (!callUi.currentItem.hasFlag(2L) || indexOf(hiddenButtonLabels, labels[index]) == -1)) {
						SlideButton slideButton = (SlideButton) callUi.inflater.inflate(NPFog.d(2131296646), null);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2);
						params.weight = 1f;
						slideButton.setLayoutParams(params);
						slideButton.setParentView(row);
						slideButton.setInfoFunctions(callUi);
						// The wrapper gets the label plus 10000 and the inner button gets the
						// label itself, so click and tint code can find either view from the
						// string id.
						slideButton.setId(labels[index] + 10000);
						slideButton.setDark(callUi.darkTheme);
						CallButton button = (CallButton) slideButton.findViewById(NPFog.d(R.id.progressText));
						button.setTransparent(true);
						slideButton.setButtonImageView(button);
						// Ordinary buttons get size limits by mode: 60 and 65 in the ringing
						// layout, 70 and 90 in the others.
						if (indexOf(new int[] { R.string.accept, R.string.decline }, labels[index]) == -1) {
							button.setSizeLimits(mode == 1 ? 60 : 70, mode == 1 ? 65 : 90);
							slideButton.setLabel(callUi.accentColor, null);
						}
						// Classic accept and decline buttons use the larger fixed limits, and
						// accept starts pulsing at full alpha.
						if (indexOf(new int[] { R.string.accept, R.string.decline }, labels[index]) != -1
								&& AppSettings.classicAnswerButtons) {
							button.setSizeLimits(70, 90);
							if (labels[index] == R.string.accept) {
								slideButton.pulsing = true;
								slideButton.pulseAlpha = 255f;
							}
						}
						// Without classic buttons, accept becomes a single slidable control whose
						// on and off texts are accept and decline. This is why the ringing label
						// set has no separate decline entry.
						if (indexOf(new int[] { R.string.accept }, labels[index]) >= 0
								&& !AppSettings.classicAnswerButtons) {
							slideButton.slidable = true;
							ViewUtils.setViewVisibility(slideButton, R.id.text, View.INVISIBLE);
							if (slideButton.slidable) {
								LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) slideButton
										.getLayoutParams();
								int size = slideButton.density;
								// Margins scale with density: a density of 2 gives a 32px top
								// margin and 8/16px vertical padding.
								params2.topMargin = size * 16;
								slideButton.setPadding(0, size * 4, 0, size * 8);
								slideButton.pulseSpeed = 1f;
								slideButton.animDirection = 1;
								slideButton.animPhase = 128;
							}
							slideButton.setButtonView(slideButton.findViewById(NPFog.d(R.id.messagesbutton)));
							TextView labelView = slideButton.statusText = (TextView) slideButton.findViewById(R.id.text);
							slideButton.onText = R.string.accept;
							slideButton.offText = R.string.decline;
							slideButton.idleTextRes = R.string.incomingcall;
							labelView.setText(R.string.incomingcall);
							slideButton.offColor = endCallColor;
							slideButton.currentColor = swipeColor;
							slideButton.onColor = answerColor;
							slideButton.buttonImage.setRotation(0f);
							slideButton.buttonImage.setBackgroundTintList(ColorStateList.valueOf(swipeColor));
							String hint = ViewUtils.getStringSafe(callUi.context, R.string.swipetocall);
							slideButton.setLabel(callUi.accentColor, hint);
							button.setSizeLimits(70, 80);
						} else {
							ViewUtils.setTextViewOrHide(slideButton, R.id.text, context.getString(labels[index]), -1);
						}
						// Clicks go to the shared ClickHandler, which receives the inner button
						// whose id is the label.
						button.setOnClickListener(clickListener);
						ViewUtils.setOptionalImageResource(slideButton, R.id.image, icons[index]);
						button.setId(labels[index]);
						button.setContentDescription(context.getString(labels[index]));
						row.addView(slideButton);
					}
					index++;
				}
				linearLayout.addView(row);
			} while (index < icons.length);
		}
	}

	/**
	 * With rebuild true, the panel is hidden and twelve keys are added in four rows of three; with
	 * false, only the visibility flips. In both cases updateCallView runs last, so tints and the
	 * number line follow dialpadVisible.
	 */
	public final void toggleDialpad(boolean rebuild) {
		LinearLayout keypadPanel = (LinearLayout) rootLayout.findViewById(NPFog.d(R.id.new_color_panel));
		if (keypadPanel.getVisibility() == View.VISIBLE || rebuild) {
			keypadPanel.setVisibility(View.GONE);
			dialpadVisible = false;
		} else {
			keypadPanel.setVisibility(View.VISIBLE);
			dialpadVisible = true;
		}
		if (rebuild) {
			// Clears the typed digits before the number line is refreshed below.
			dialpadNumber = "";
			AppController ui = callUi;
			Context context = ui.context;
			int accentColor = ui.accentColor;
			int padding = ViewUtils.dpToPx(context, 4);
			// Letter captions come from a Cyrillic or a Latin table, chosen by ViewUtils.ruLocale.
			int[] letters = ViewUtils.ruLocale ? SmartNotifyMain.dialpadLettersCyrillic
					: SmartNotifyMain.dialpadLettersLatin;
			int index = 0;
			do {
				LinearLayout row = new LinearLayout(context);
				row.setOrientation(0);
				row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
				for (int col = 0; col < 3; col++) {
					View view = callUi.inflater.inflate(NPFog.d(2131296645), null);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2);
					params.weight = 0.33f;
					view.setLayoutParams(params);
					view.setPadding(padding, padding, padding, padding);
					View button = (LinearLayout) view.findViewById(NPFog.d(R.id.messagesbutton));
					button.setOnClickListener(clickListener);
					button.setBackgroundResource(R.drawable.smartselect_button_semitransparent);
					// Each key's id is its string resource, which lets the click handler tell the
					// digits apart.
					button.setId(dialpadNumbers[index]);
					button.setContentDescription(context.getString(dialpadNumbers[index]));
					ViewUtils.setTextViewColor(button, R.id.key, accentColor);
					ViewUtils.setTextViewOrHide(button, R.id.key, context.getString(dialpadNumbers[index]), -1);
					ViewUtils.setTextViewOrHide(button, R.id.text, context.getString(letters[dialpadOrder[index]]), -1);
					row.addView(view);
					index++;
				}
				keypadPanel.addView(row);
			} while (index < 12);
			ViewUtils.setTextViewOrHide(rootLayout, R.id.call_dialpadNumber, dialpadNumber, -1);
		}
		updateCallView();
	}

	/**
	 * Shows the mode 3 layout built from the unknown-caller label set, with exclusions chosen by
	 * what is known about the caller.
	 */
	public final void addContactButtons() {
		AppController ui = callUi;
		Context context = ui.context;
		LinearLayout linearLayout = buttonPanel;
		int[] labels = null;
		// A missing recipient means a private number, so add-to-contacts and history are dropped.
		// A known contact drops only add-to-contacts, and an unknown number keeps every button.
		if (ui.currentItem.recipient == null) {
			labels = new int[] { R.string.addtocontacts, R.string.detailhistory };
		} else if (ui.currentItem.slotIndex >= 0) {
			labels = new int[] { R.string.addtocontacts };
		}
		addButtonRows(context, linearLayout, unknownButtonLabels, unknownButtonIcons, labels, 3);
	}

	/**
	 * Resolves the number from the intent URI, then from the tracked call, then from the last
	 * number in CallAudio. With none of them, the item is shown as a private number with flag
	 * 2. It also rebuilds currentItem from scratch, so data from the previous caller is discarded.
	 */
	public final void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String number = null;
		Uri uri = intent.getData();
		if (uri == null) {
			CallEntry entry = CallRegistry.findCallInfoById(currentCallIndex);
			if (entry != null) {
				uri = entry.telecomCall.getDetails().getHandle();
				number = entry.phoneNumber;
				entry.isConference = entry.telecomCall.getDetails().hasProperty(Call.Details.PROPERTY_CONFERENCE);
				// A tracked call while audioRoute is 0 closes the screen and keeps the previous
				// currentItem.
				if (CallAudio.audioRoute == 0) {
					dismiss();
					return;
				}
			}
		}
		if (uri != null) {
			// The URI's scheme-specific part wins over the entry's stored number; for a tel: URI
			// this part is the number itself.
			number = uri.getSchemeSpecificPart();
		}
		if (number == null) {
			number = CallAudio.lastNumber;
		}
		callUi.currentItem = new HistoryItem(callUi);
		if (number == null) {
			callUi.currentItem.label = ViewUtils.getStringSafe(callUi.context, R.string.privatenumber);
			callUi.currentItem.setFlag(2L, true);
		} else {
			callUi.currentItem.recipient = number;
		}
		callUi.number = callUi.currentItem.recipient;
		// slotIndex -1 marks a number with no matching contact, and later steps branch on it.
		callUi.currentItem.slotIndex = AppSettings.getContactId(callUi.context, callUi.number);
		callUi.currentItem.type = 28;
		callUi.resolveContact(callUi.currentItem, true, false);
		// For non-contacts, stored extras with no flags fall back to the unknown-number extras;
		// when those carry flag 0x10000000, their call-screen symbol becomes the background image.
		if (callUi.currentItem.slotIndex == -1) {
			ContactExtras extras = AppSettings.accessExtras(callUi.number, null, 1, 0);
			if (extras == null || extras.flags == 0) {
				extras = AppSettings.getUnknownNumberExtras(callUi.number);
				if (extras != null && (extras.flags & 0x10000000L) > 0) {
					callUi.currentItem.backgroundImage = extras.callScreenSymbol;
				}
			}
		}
		String name = AppSettings.buildDisplayName(callUi.context, callUi.currentItem.recipient, callUi.currentItem.slotIndex,
				AppSettings.accessExtras(callUi.currentItem.recipient, null, 1, 0));
		// Caller info is appended after a blank line; with none, only the name is kept.
		String userData = AppSettings.lookupCallerInfo(callUi.context, callUi.currentItem.recipient, true);
		if (userData != null) {
			name = ViewUtils.joinNonEmpty(name, userData, "\n\n");
		}
		callUi.currentItem.extra = name;
		callUi.currentItem.subtitle = callUi.currentItem.slotIndex >= 0 ? ViewUtils.getPrefixLabel(
				callUi.currentItem.extraFlags, 0, this, callUi.currentItem.body, false)
				+ ": " + callUi.currentItem.summary : ViewUtils.getStringSafe(this, R.string.unknownumber);
		// The static displayName exposes the subtitle to code outside this activity.
		displayName = callUi.currentItem.subtitle;
		if (callUi.currentItem.slotIndex >= 0) {
			callUi.currentItem.contactIcon = callUi.getContactPhoto(callUi.currentItem.slotIndex, false, false, true, 0, true);
		}
		Bitmap bitmap = callUi.currentItem.contactIcon;
		if (backgroundDrawable != null) {
			backgroundDrawable.setBitmap(bitmap);
		}
		// Contacts with a photo are scaled at 130, all others at 100.
		callUi.scaleView(rootLayout, R.id.call_image, callUi.getImageSize(), 12f, 25, true,
				callUi.currentItem.contactIcon != null && callUi.currentItem.slotIndex != -1 ? 130 : 100);
		callUi.setupSquareImage((SquareImageView) findViewById(NPFog.d(2131165687)));
		View callerInfoView = (ScrollView) rootLayout.findViewById(NPFog.d(R.id.dialog_button));
		if (callerInfoView != null) {
			// The caller-info scroller gets a delayed action half a second later, after layout.
			callerInfoView.postDelayed(new ActionRunnable(callerInfoView, 1), 500);
		}
		AppSettings.setActiveCall(CallAudio.callService, CallRegistry.findCall(currentCallIndex));
	}

	/**
	 * Lists every call except the current one. Each row's id is its position in CallRegistry.calls
	 * plus 10000, counted over all calls including the skipped current one, and the row is tagged
	 * with its Call. One call or fewer hides the list.
	 */
	public final void updateConferenceList(Context context) {
		ViewGroup view = (LinearLayout) rootLayout.findViewById(NPFog.d(2131165693));
		view.removeAllViews();
		ArrayList calls = CallRegistry.calls;
		if (calls == null || calls.size() <= 1) {
			hasMultipleCalls = false;
			ViewUtils.setViewVisibility(view, -1, View.GONE);
		} else if (CallRegistry.findCall(currentCallIndex) != null) {
			hasMultipleCalls = true;
			ViewUtils.setViewVisibility(view, -1, View.VISIBLE);
			int count = 0;
			for (Object item : calls) {
				CallEntry call = (CallEntry) item;
				if (call.id != currentCallIndex) {
					View itemView = callUi.inflater.inflate(NPFog.d(2131296647), null);
					ViewUtils.setTextViewOrHide(itemView, R.id.number, call.isConference
							? ViewUtils.getStringSafe(context, R.string.conference)
							: AppSettings.formatNumber(context, call.phoneNumber, false, true), -1);
					// State text goes through stateLabel, so a set ringStart also turns these rows
					// to ended.
					ViewUtils.setTextViewOrHide(itemView, R.id.state, stateLabel(call.telecomCall.getState()), -1);
					ViewUtils.setTextViewOrHide(itemView, R.id.conference, call.inConference ? "\ud83d\udcde" : "", View.GONE);
					itemView.setOnClickListener(clickListener);
					// Example: with calls [A, current, C], A gets 10000 and C gets 10002, because
					// the counter still advances past the current call.
					itemView.setId(count + 10000);
					itemView.setBackgroundResource(R.drawable.background_button_transparent);
					itemView.setTag(call.telecomCall);
					view.addView(itemView);
				}
				count++;
			}
		}
	}

	/**
	 * Reads the tracked call's account, times and conference property, refreshes the call list,
	 * then picks a button layout from state. State 2 builds the ringing layout, states other than
	 * 10, 7 and 0 build the in-call layout, and 10 or 7 build the contact layout. With
	 * CallAudio.audioRoute at 0, the contact layout is used regardless of state. maintainDialpad
	 * true skips updateCallView.
	 */
	public final void updateCallState(Integer state, boolean maintainDialpad) {
		CallEntry entry = CallRegistry.findCallInfoById(currentCallIndex);
		if (entry != null) {
			Call.Details details = entry.telecomCall.getDetails();
			if (details != null) {
				Context context = callUi.context;
				PhoneAccountHandle accountHandle = details.getAccountHandle();
				int index = 0;
				if (accountHandle != null) {
					List<PhoneAccountHandle> accounts = null;
					try {
						accounts = ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE))
								.getCallCapablePhoneAccounts();
					} catch (Exception ignore) {}
					if (accounts != null) {
						int position = 0;
						for (PhoneAccountHandle handle : accounts) {
							// Accounts are matched by id containment. With no handle or no match,
							// index stays 0, the first account.
							if (handle.getId().contains(accountHandle.getId())) {
								index = position;
								break;
							}
							position++;
						}
					}
				}
				accountIndex = index;
				callUi.currentItem.simSlot = index;
				int color = callUi.currentItem.cachedIcon;
				// Without flag 0x1000000, the contact's color is replaced by one of two fixed
				// colors chosen by account index.
				if ((callUi.currentItem.stateFlags & 0x1000000L) == 0) {
					color = index == 0 ? 0x40F040 : 0x4040F0;
				}
				// Keeps the RGB part and sets alpha to 0x30, so 0x40F040 becomes 0x3040F040; when
				// a background image path is set, alpha is raised to 0x70 instead.
				backgroundDrawable.overlayColor = color & 0x00FFFFFF | 0x30000000;
				if (!ViewUtils.isEmpty(backgroundDrawable.imagePath)) {
					backgroundDrawable.overlayColor = (backgroundDrawable.overlayColor & 0x00FFFFFF) | 0x70000000;
				}
				connectTime = details.getConnectTimeMillis();
				// A ringing call has no connect time yet, so its creation time starts the timer.
				if (connectTime == 0 && callState == 2) {
					connectTime = details.getCreationTimeMillis();
				}
				if (connectTime > 0 && (callState == 4 || callState == 2 || callState == 3)) {
					long duration = ViewUtils.getNowMillisWithOffset(true) - connectTime;
					callTimer.setCountDown(false);
					// Setting the base back by the elapsed duration makes the chronometer show
					// time since connect; 65 seconds after connect it reads 1:05. Holding (3)
					// stops it without restarting, which freezes the shown time.
					callTimer.setBase(SystemClock.elapsedRealtime() - duration);
					callTimer.stop();
					if (callState != 3) {
						callTimer.start();
					}
				}
				if (details.hasProperty(Call.Details.PROPERTY_CONFERENCE)) {
					// A conference replaces the caller name and drops the custom color.
					callUi.currentItem.label = ViewUtils.getStringSafe(callUi.context, R.string.conference);
					callUi.currentItem.cachedIcon = 0;
				}
			}
		}
		updateConferenceList(this);
		ViewUtils.setViewVisibility(callTimer, -1,
				connectTime > 0 || ringStart > 0 ? callState == 1 ? View.GONE : View.VISIBLE : View.GONE);
		// CallAudio.audioRoute is treated as a count of calls present here; onDestroy sets it to
		// the number left in CallRegistry.
		if (CallAudio.audioRoute > 0) {
			if (state.intValue() == 2) {
				backgroundDrawable.setImage(callUi.currentItem.backgroundImage,
						!AppSettings.hideContactBackground && (callUi.currentItem.stateFlags & 0x1000000L) != 0
								|| !ViewUtils.isEmpty(callUi.currentItem.backgroundImage));
				addButtonRows(callUi.context, buttonPanel,
						AppSettings.classicAnswerButtons ? answerButtonLabels : ringingButtonLabels,
						AppSettings.classicAnswerButtons ? answerButtonIcons : ringingButtonIcons, null, 1);
				callUi.setButtonTint(buttonPanel, R.string.accept,
						AppSettings.classicAnswerButtons ? answerColor : swipeColor, -1);
				callUi.setButtonTint(buttonPanel, R.string.decline, endCallColor, -1);
			} else if (state.intValue() != 10 && state.intValue() != 7 && state.intValue() != 0) {
				backgroundDrawable.setImage(callUi.currentItem.backgroundImage,
						!AppSettings.hideContactBackground && (callUi.currentItem.stateFlags & 0x1000000L) != 0
								|| !ViewUtils.isEmpty(callUi.currentItem.backgroundImage));
				// The in-call layout always hides accept and message, and hides handsfree unless
				// Bluetooth routing is supported.
				addButtonRows(callUi.context, buttonPanel, inCallButtonLabels, inCallButtonIcons,
						bluetoothSupported ? new int[] { R.string.accept, R.string.message }
								: new int[] { R.string.accept, R.string.handsfree, R.string.message }, 0);
			} else if (state.intValue() != 0) {
				addContactButtons();
				backgroundDrawable.setImage(callUi.currentItem.backgroundImage,
						!AppSettings.hideContactBackground && (callUi.currentItem.stateFlags & 0x1000000L) != 0
								|| !ViewUtils.isEmpty(callUi.currentItem.backgroundImage));
			}
			if (!maintainDialpad) {
				updateCallView();
			}
		} else {
			addContactButtons();
			backgroundDrawable.setImage(callUi.currentItem.backgroundImage, false);
		}
		// Overlay content is refreshed only while dialing or ringing with calls present; in every
		// other case the overlay is animated out.
		if (CallAudio.audioRoute > 0 && (callState == 1 || callState == 2)) {
			BackgroundService.updateCallOverlay(callUi.context, callState,
					callUi.currentItem.cachedIcon == 0 ? defaultColor : callUi.currentItem.cachedIcon, stateLabel(callState),
					callUi.currentItem);
		} else {
			BackgroundService.animateOverlayOut();
		}
	}

	@Override
	public final void onBackPressed() {
		// Backing out keeps the call running in the background, and the task is removed only when
		// no calls remain.
		moveTaskToBack(true);
		if (CallAudio.audioRoute == 0) {
			try {
				finishAndRemoveTask();
			} catch (Exception e) {}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screens with a diagonal under 8 inches are locked to portrait
		boolean largeScreen = false;
		try {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			float width = metrics.widthPixels / metrics.xdpi;
			float height = metrics.heightPixels / metrics.ydpi;
			// Example: a 1080 by 2400 pixel screen at 400 dpi measures 2.7 by 6 inches, a diagonal
			// near 6.6, so it is locked to portrait.
			double diag = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
			largeScreen = diag >= 8.0;
		} catch (Throwable e) {
			// On failure largeScreen stays false, and the screen is locked to portrait.
			Log.e("Failed to compute screen size", e.toString());
		}
		if (!largeScreen) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		AppSettings.loadSettings(this, false, true);
		callUi = new AppController(this);
		callUi.mode = 1;
		setTheme(callUi.resolveTheme(5, -1));
		setContentView(NPFog.d(2131296734));
		Window window = getWindow();
		if (window != null) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(window.getAttributes());
			// -1 is MATCH_PARENT, so the window fills the screen.
			params.height = -1;
			params.width = -1;
			// The drawable is set up field by field; updateCallState later overwrites overlayColor
			// from the account or contact color.
			backgroundDrawable = new CallBackgroundDrawable();
			boolean dark = callUi.darkTheme;
			int backgroundColor = dark ? -16777216 : -1;
			int accentColor = callUi.resolveColor(dark ? AppController.darkThemeColors[AppSettings.themeIndex]
					: AppController.lightThemeColors[AppSettings.themeIndex]);
			backgroundDrawable.backgroundColor = backgroundColor;
			backgroundDrawable.accentColor = accentColor;
			backgroundDrawable.imageAlpha = 70;
			backgroundDrawable.darkTheme = callUi.darkTheme;
			backgroundDrawable.strokeWidth = ViewUtils.dpToPx(callUi.context, 1);
			backgroundDrawable.paint = new Paint();
			backgroundDrawable.overlayColor = 815845536;
			backgroundDrawable.cornerRadius = 18;
			backgroundDrawable.padding = 8;
			backgroundDrawable.gradientAlpha = 50;
			window.setBackgroundDrawable(backgroundDrawable);
			window.setAttributes(params);
			window.setStatusBarColor(0);
			window.setNavigationBarColor(0);
			window.addFlags(-2140635008);
			int flags = window.getDecorView().getSystemUiVisibility();
			// Dark themes clear the light status bar flag, and light themes set both the light
			// status and light navigation flags.
			if (callUi.darkTheme) {
				flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			} else {
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			}
			window.getDecorView().setSystemUiVisibility(flags);
		}
		if (Build.VERSION.SDK_INT >= 27) {
			InsetsHelper.applyInsets(this);
		}
		rootLayout = (MaxWidthLinearLayout) findViewById(NPFog.d(R.id.tag_window_insets_animation_callback));
		buttonPanel = (LinearLayout) rootLayout.findViewById(NPFog.d(2131165681));
		callTimer = (OutlineChronometer) rootLayout.findViewById(NPFog.d(2131165694));
		endCallColor = callUi.pickColor(R.color.endCallColorLight, R.color.endCallColorDark);
		selectedColor = callUi.pickColor(R.color.dialerSelectedButtonColorLight, R.color.dialerSelectedButtonColorDark);
		answerColor = callUi.pickColor(R.color.answerCallColorLight, R.color.answerCallColorDark);
		swipeColor = callUi.pickColor(R.color.answerCallColorLight, R.color.answerCallColorDark);
		bluetoothColor = callUi.pickColor(R.color.bluetoothColorLight, R.color.bluetoothColorDark);
		defaultColor = callUi.defaultColor;
		TextView textView = (TextView) rootLayout.findViewById(NPFog.d(2131165685));
		textView.setMovementMethod(new ScrollingMovementMethod());
		// handleIntent must run before ScreenMessageHandler is created and before toggleDialpad and
		// updateCallState, because those read currentItem.
		handleIntent(getIntent());
		handler = new ScreenMessageHandler(this, this);
		InCallService service = CallAudio.callService;
		// Without a service, the static audio fields keep their earlier values; a service with no
		// audio state resets the route to 0.
		if (service != null) {
			CallAudioState audioState = service.getCallAudioState();
			if (audioState != null) {
				muted = audioState.isMuted();
				audioRoute = audioState.getRoute();
				// bluetoothSupported is only ever set true in this class, never false, so as a
				// static it carries over to later launches.
				if ((audioState.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) != 0) {
					bluetoothSupported = true;
				}
			} else {
				audioRoute = 0;
			}
		}
		userAction = false;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Turns the screen off while the phone is held close to the face
		if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
					"com.meltara.smartnotify.dialer:mywakeuptag");
		}
		// The shared receiver listens for three update actions; receiverRegistered lets onDestroy
		// unregister it exactly once.
		IntentFilter filter = ViewUtils
				.buildIntentFilter(new String[] { "com.meltara.smartnotify.updatecallstate",
						"com.meltara.smartnotify.updatecallui", "com.meltara.smartnotify.updatecalls" });
		ViewUtils.registerReceiverCompat(this, receiver, filter);
		receiverRegistered = true;
		// Builds the keypad hidden, and updateCallState then picks the first button layout.
		toggleDialpad(true);
		ViewUtils.setClickListeners(rootLayout, callViewIds, clickListener, null);
		ViewUtils.setViewVisibility(rootLayout, R.id.messagesArea, View.GONE);
		updateCallState(callState, false);
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		// Message 65 is queued for the ScreenMessageHandler three seconds after creation.
		handler.sendEmptyMessageDelayed(65, 3000);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// The wake lock and receiver are released before stale calls are pruned, so a null
		// CallRegistry still frees them.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (receiverRegistered) {
			unregisterReceiver(receiver);
			receiverRegistered = false;
		}
		ArrayList calls = CallRegistry.calls;
		if (calls == null) {
			return;
		}
		int index = 0;
		// Removing at index and stepping back keeps the next entry from being skipped. With [A in
		// state 7, B], A is removed at 0, index returns to 0, and B is checked.
		while (index < calls.size()) {
			CallEntry call = (CallEntry) calls.get(index);
			if (call != null && call.telecomCall.getState() == 7) {
				calls.remove(index--);
			}
			index++;
		}
		// The remaining count is written to CallAudio.audioRoute, which the other methods treat as
		// the number of calls present.
		CallAudio.audioRoute = calls.size();
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The proximity wake lock is acquired again if it was released.
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		handleIntent(intent);
		// A new ringing or dialing call clears the timing left over from the previous call.
		if (callState == 2 || callState == 1) {
			ringStart = 0;
			connectTime = 0;
		}
		// maintainDialpad is true, so updateCallState leaves the view alone; updateCallView runs
		// right after.
		updateCallState(callState, true);
		updateCallView();
		// The showdialpad extra opens the keypad only when it is hidden, since
		// toggleDialpad(false) flips visibility.
		if (intent.getBooleanExtra("showdialpad", false) && !dialpadVisible) {
			toggleDialpad(false);
		}
	}

	@Override
	public final void onPause() {
		visible = false;
		// With no calls and the contact layout shown (mode above 1), leaving without a user action
		// closes the screen.
		if (CallAudio.audioRoute == 0 && layoutMode > 1 && !userAction) {
			dismiss();
		}
		if (CallAudio.audioRoute > 0 && (callState == 2 || callState == 1)) {
			Context context = callUi.context;
			String stateLabel = stateLabel(callState);
			HistoryItem item = callUi.currentItem;
			// As in updateCallView, a cachedIcon of 0 falls back to defaultColor for the bar's
			// color.
			int color = item.cachedIcon != 0 ? item.cachedIcon : defaultColor;
			// Shows a floating call bar while the call screen is in the background
			if (BackgroundService.callOverlay == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				BackgroundService.callOverlay = (LinearLayout) inflater.inflate(NPFog.d(2131296644), null);
				SquareImageView squareImage = (SquareImageView) BackgroundService.callOverlay
						.findViewById(NPFog.d(R.id.note));
				squareImage.setBorder(0, ViewUtils.dpToPx(context, 14), 0);
				squareImage.setCircle(AppSettings.roundAvatars);
				BackgroundService.updateCallOverlay(context, callState, color, stateLabel, item);
				// The bar starts faded and 128 pixels higher, then slides in over half a second.
				BackgroundService.callOverlay.setAlpha(0.1f);
				BackgroundService.callOverlay.setTranslationY(-128f);
				BackgroundService.callOverlay.setVisibility(View.VISIBLE);
				BackgroundService.callOverlay.animate().alpha(1f).translationY(0f).setDuration(500)
						.setListener(new BannerAnimListener(1));
				WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						2038, 201851688, 1);
				layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				layoutParams.alpha = 0.9f;
				View.OnClickListener listener = new ClickHandler(context, 8);
				ViewUtils.setClickListeners(BackgroundService.callOverlay,
						new int[] { R.id.answerbutton, R.id.endbutton, R.id.main }, listener, null);
				try {
					BackgroundService.windowManager.addView(BackgroundService.callOverlay, layoutParams);
				} catch (Exception windowEx) {
					// If the window manager refuses the view, the reference is cleared so that a
					// later pause can try again.
					BackgroundService.callOverlay = null;
				}
			}
		}
		// Pending message 63 is dropped when the screen leaves the front.
		handler.removeMessages(63);
		super.onPause();
	}

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
			// Exceptions are swallowed, leaving userAction at its current value.
			userAction = savedInstanceState.getBoolean("user_action");
		} catch (Exception ignore) {}
	}

	@Override
	public final void onResume() {
		visible = true;
		// Refreshes the layout on return and removes the floating bar that a pause may have shown.
		updateCallState(callState, false);
		BackgroundService.animateOverlayOut();
		super.onResume();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// userAction is saved so that onRestoreInstanceState can restore it for onPause's dismiss
		// check.
		outState.putBoolean("user_action", userAction);
	}

	@Override
	public final void onStart() {
		super.onStart();
	}
}
