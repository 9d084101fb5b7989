package com.meltara.smartnotify;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import app.util.NPFog;

import unnamed.ActivityContext;
import unnamed.AppController;
import unnamed.AppException;
import unnamed.AppSettings;
import unnamed.CallRecord;
import unnamed.LongClickHandler;
import unnamed.QrMatrix;
import unnamed.ViewClickDispatcher;
import unnamed.ViewUtils;

/**
 * Short-lived dialog for one number offering SMS, call and detail actions, or a vCard QR code when
 * "showqrcode" is set; it closes on pause or on any touch.
 */
public class SMSorCallDialog extends ActivityContext {
	public String phoneNumber,contactName;
	public LinearLayout dialogLayout;
	public boolean showQr;
	public boolean popupMode = false;
	public final int[] buttonIds = {R.id.smsbutton, R.id.callbutton, R.id.call_sim, R.id.detailbutton};
	public final LongClickHandler longClickHandler = new LongClickHandler(this, 6);
	public final ViewClickDispatcher clickDispatcher = new ViewClickDispatcher(this, 13);
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appState = new AppController(this);
		appState.mode = 6;
		
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.doNothing(this);
		AppSettings.loadSettings(this, false, false);
		ViewUtils.setAppLocale(this, AppSettings.appLocale);
		Intent intent = getIntent();
		int theme = AppSettings.themeDefault;
		
		
		if (intent != null) {
			// Popup mode picks the popup theme and skips the fade-in transition.
			popupMode = intent.getBooleanExtra("popup", false);
			if (popupMode) {
				theme = AppSettings.themePopup;
			}
		}
		
		if (!popupMode) {
			overridePendingTransition(R.anim.fadeon, 0);  
		}
		// The theme must be set before any view is inflated, so this comes ahead of inflation
		// below.
		setTheme(appState.getThemeRes(1, theme));
		initWindow();
		appState.applyTheme();

		if (intent != null)	{
			phoneNumber = intent.getStringExtra("number");
			contactName = intent.getStringExtra("name");
			intent.getStringExtra("numbertext");
			int mSimId = intent.getIntExtra("simid", -1);
			appState.current.simSlot = mSimId;
			boolean showDefaultNumber = intent.getBooleanExtra("showdefaultnumber", false);
			appState.current.slotIndex = intent.getIntExtra("person", -1);
			String contactPhones = ViewUtils.getContactPhones(this, appState.current.slotIndex, false);
			// With "showdefaultnumber" the contact's default number replaces the number from the
			// intent.
			if (showDefaultNumber) {
				phoneNumber = ViewUtils.getContactPhones(this, appState.current.slotIndex, true);
			}
			// For a known contact the number of the latest call or SMS wins: the SMS number is
			// used if there is no call record or the SMS is newer, and the default number only if
			// neither gives one.
			if (appState.current.slotIndex != -1 && contactPhones != null && !showDefaultNumber) {
				CallRecord callRecord = AppSettings.findRecord(this, contactPhones, false, false);
				CallRecord smsRecord = AppSettings.findLastRecord(this, contactPhones, false);
				if (callRecord != null) {phoneNumber = callRecord.number;};
				if (smsRecord != null && ((callRecord != null && smsRecord.time > callRecord.time) || (callRecord == null))) {phoneNumber = smsRecord.number;};
				if (phoneNumber == null) {
					phoneNumber = ViewUtils.getContactPhones(this, appState.current.slotIndex, true);
				}
			}
		}
		
		
		
		// finish() does not return, so setup goes on below with a null number until the activity
		// is torn down.
		if (phoneNumber == null) {
			finish();
		}
		LayoutInflater inflater = appState.inflater;
		View view = inflater.inflate(NPFog.d(2131296712), null);
		if (view == null) return;
		dialogLayout = (LinearLayout)view.findViewById(NPFog.d(R.id.tag_window_insets_animation_callback));
		    
		ViewUtils.setClickListeners(view, buttonIds, clickDispatcher, longClickHandler);

	    appState.current.recipient = phoneNumber;
	    appState.current.extra = contactName;
	    appState.currentNumber = phoneNumber;
	    appState.bindItem(appState.current, true, true);
	    appState.loadItem(appState.current);
	    
	    // The QR path reads the intent without a null check, unlike the blocks above.
	    showQr = intent.getBooleanExtra("showqrcode", false);
		if (showQr) {
			// quoted-printable name: plain letters, digits and spaces stay, every other code point becomes its UTF-8 bytes as =XX
			StringBuilder encodedName = new StringBuilder();
			String name = appState.current.extra;
			try {
				ArrayList<String> chars = new ArrayList<>();
				int codePoint;
				// Code points are walked rather than chars, so a surrogate pair is encoded as one
				// character; for example "é" becomes "=C3=A9" and "Ann" stays "Ann".
				for (int pos = 0; pos < name.length(); pos += Character.charCount(codePoint)) {
					codePoint = name.codePointAt(pos);
					chars.add(new String(Character.toChars(codePoint)));
				}
				for (String ch : chars) {
					if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890 ".contains(ch)) {
						encodedName.append(ch);
						continue;
					}
					byte[] bytes = ch.getBytes("UTF-8");
					for (byte b : bytes) {
						encodedName.append("=");
						encodedName.append(String.format("%02X", b));
					}
				}
			} catch (UnsupportedEncodingException e) {
			}
			StringBuilder message = new StringBuilder();
		    message.append("BEGIN:VCARD\n");
		    message.append("VERSION:3.0\n");
		    message.append("FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:").append(encodedName.toString()).append("\n");
		    message.append("TEL;TYPE=").append(ViewUtils.getPrefixLabel(appState.current.numberType, 0, appState.appContext, appState.current.body, false)).append(":").append(appState.currentNumber).append("\n");
		    message.append("END:VCARD");
		
		    Bitmap bitmap = null;
		    try {
        		QrMatrix qm = AppSettings.encodeQr(message.toString());
    			int w = qm.width;
    			int h = qm.height;
    			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    			for (int x = 0; x < w; x++) {
    				for (int y = 0; y < h; y++) {
    					// Each row holds rowSize 32-bit words, with bit (x mod 32) of word x/32 as
    					// pixel x; for example x=40 reads bit 8 of the row's second word.
    					boolean px = ((qm.bits[(qm.rowSize * y) + (x / 32)] >>> (x & 0x1f)) & 0x01) != 0;
    					bitmap.setPixel(x, y, px ? Color.BLACK : Color.WHITE);
    				}
    			}
		    } catch (AppException e) {
				e.printStackTrace();
				bitmap = null;
			}
		    ViewUtils.setOptionalImageBitmap(dialogLayout, R.id.qrCode, bitmap);
		}
	    ViewUtils.setViewVisibility(dialogLayout, R.id.qrCode, showQr ? View.VISIBLE : View.GONE);
	    
	    ViewUtils.setViewVisibility(view, R.id.itemImage, appState.current.slotIndex >= 0? View.VISIBLE: View.GONE);


	    String smsText = null;
	    // The last-contact line shows stored SMS text first, then the last SMS in the incoming-SMS
	    // colour; in QR mode it stays empty and hidden.
	    if (!showQr) {
			smsText = AppSettings.findSmsText(appState.appContext, phoneNumber);
			if (smsText == null) {
	    		smsText = AppSettings.findLastSms(appState.appContext, phoneNumber, false);
	    		appState.applyTextColor(view, R.id.lastconnected, appState.pickColor(R.color.incomingsms_light, R.color.incomingsms_dark));
	    	}
	    }
	    ViewUtils.setTextViewOrHide(view, R.id.lastconnected, smsText, View.GONE);
	    
	    ViewUtils.setTextViewOrHide(view, R.id.note, appState.current.detail, View.GONE);

	    CallRecord callRecord = AppSettings.findRecord(this, phoneNumber, false, true);
	    // A call record then recolours that line: incoming and outgoing calls get their own
	    // colours, other types the default.
	    if (callRecord != null) {
		    int calltextcolor = appState.defaultTextColor;
		    if (callRecord.callType == CallLog.Calls.INCOMING_TYPE) {
		    	calltextcolor = appState.pickColor(R.color.incomingcall_light, R.color.incomingcall_dark);
		    } else if (callRecord.callType == CallLog.Calls.OUTGOING_TYPE) {
		    	calltextcolor = appState.pickColor(R.color.outgoingcall_light, R.color.outgoingcall_dark);
		    }
		    
	  	    appState.applyTextColor(view, R.id.lastconnected, calltextcolor);
	  	}
	    
	    // With no SIM from the intent, the slot is looked up from the number only when
	    // autoSimLookup is on; the result is always normalized.
	    if (appState.current.simSlot == -1 && AppSettings.autoSimLookup) {
	    	appState.current.simSlot = ViewUtils.resolveSimSlot(this, appState.currentNumber, -1);
	    }
	    appState.current.simSlot = AppSettings.normalizeSlot(appState.current.simSlot);
	    
	    ViewUtils.setTextViewSize(view, R.id.name, Math.round(appState.getScaledSize(6)));
	    ViewUtils.setTextViewSize(view, R.id.number, Math.round(appState.getScaledSize(0)));
	    ViewUtils.setTextViewSize(view, R.id.lastconnected, Math.round(appState.getScaledSize(0)));
	    ViewUtils.setTextViewSize(view, R.id.note, Math.round(appState.getScaledSize(0)));
	    
	    // The stored colour is used only when it is non-zero and flag bit 0x1000000 is set.
	    if (appState.current.cachedIcon != 0 && (appState.current.stateFlags & 0x1000000L) != 0L) {
	    	ViewUtils.setTextViewColor(view, R.id.name, appState.current.cachedIcon);
	    } else {
	    	ViewUtils.setTextViewColor(view, R.id.name, appState.fallbackColor);
	    }
	    appState.populateNumbers(dialogLayout, R.id.ContactNumbers, appState.current.slotIndex);
	    
	    ViewUtils.setTextViewOrHide(view, R.id.name, contactName, -1);
	    ViewUtils.setTextViewOrHide(view, R.id.number, appState.current.secondaryLine, -1);
	    appState.applyTextColor(view, R.id.note, getResources().getColor(AppController.colorRes[appState.getStyleIndex(4, theme)]));
	    setContentView(view);
	    ViewUtils.updateSimIcon(this, null, appState.current.simSlot, false, appState.darkTheme);
	    
		// In QR mode every action and detail view is hidden, leaving name, number and code.
		ViewUtils.setViewsVisibility(dialogLayout, new int[] {R.id.ContactNumbers, R.id.buttons, R.id.line, R.id.itemsimid, R.id.call_sim, R.id.note, R.id.lastconnected}, showQr ? View.GONE : -1);
    }
	
	@Override
	public final void onDestroy() {
        Intent resultIntent = new Intent();
        // The result is set in onDestroy, so a caller always gets RESULT_OK with no data.
        setResult(RESULT_OK, resultIntent);
        super.onDestroy();
	}

	@Override
	public final void onPause() {
		finish();
		super.onPause();
    }
	
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		finish();
    	return true;
    }
}
