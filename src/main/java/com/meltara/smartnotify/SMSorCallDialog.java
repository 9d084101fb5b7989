/*
 * Shows a contact card for one phone number, with four buttons wired to shared click and
 * long-click handlers, or with a vCard QR code of the contact instead. onCreate reads the number,
 * name, SIM and contact slot from the launching intent. It may replace the number with the one
 * most recently used in calls or SMS, then resolves contact data through the shared controller and
 * fills the inflated layout before setting it as content. The activity closes itself on pause or
 * on any touch that reaches it.
 */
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

import unnamed.BaseActivity;
import unnamed.AppController;
import unnamed.AppException;
import unnamed.AppSettings;
import unnamed.LongClickHandler;
import com.google.zxing.common.BitMatrix;
import unnamed.ClickHandler;
import unnamed.ViewUtils;

public class SMSorCallDialog extends BaseActivity {
	public String phoneNumber,contactName;
	public LinearLayout dialogLayout;
	public boolean showQr;
	public boolean popupMode = false;
	/**
	 * These ids are the views that receive clickDispatcher and longClickHandler in onCreate.
	 */
	public final int[] buttonIds = {R.id.smsbutton, R.id.callbutton, R.id.call_sim, R.id.detailbutton};
	public final LongClickHandler longClickHandler = new LongClickHandler(this, 6);
	public final ClickHandler clickDispatcher = new ClickHandler(this, 13);
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		controller = new AppController(this);
		controller.mode = 6;
		
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.checkSetup(this);
		AppSettings.loadSettings(this, false, false);
		ViewUtils.applyLocale(this, AppSettings.language);
		Intent intent = getIntent();
		int theme = AppSettings.themeDefault;
		
		
		if (intent != null) {
			// The "popup" extra switches to the popup theme and skips the fade-in transition.
			popupMode = intent.getBooleanExtra("popup", false);
			if (popupMode) {
				theme = AppSettings.themePopup;
			}
		}
		
		if (!popupMode) {
			overridePendingTransition(R.anim.fadeon, 0);  
		}
		// The theme is chosen before the layout below is inflated.
		setTheme(controller.resolveTheme(1, theme));
		applyImmersiveWindow();
		controller.applyTheme();

		if (intent != null)	{
			phoneNumber = intent.getStringExtra("number");
			contactName = intent.getStringExtra("name");
			intent.getStringExtra("numbertext");
			int mSimId = intent.getIntExtra("simid", -1);
			controller.currentItem.simSlot = mSimId;
			boolean showDefaultNumber = intent.getBooleanExtra("showdefaultnumber", false);
			controller.currentItem.slotIndex = intent.getIntExtra("person", -1);
			String contactPhones = ViewUtils.getContactPhones(this, controller.currentItem.slotIndex, false);
			if (showDefaultNumber) {
				// With "showdefaultnumber" set, the number passed in is replaced by
				// getContactPhones with its last argument true.
				phoneNumber = ViewUtils.getContactPhones(this, controller.currentItem.slotIndex, true);
			}
			// This applies only to a known contact without "showdefaultnumber". The number becomes
			// that of the latest call, then that of the latest SMS if the SMS is newer or no call
			// exists. For example, a call dated 100 and an SMS dated 200 pick the SMS number. If
			// neither record exists and no number was passed, the contact's default number is
			// used.
			if (controller.currentItem.slotIndex != -1 && contactPhones != null && !showDefaultNumber) {
				CallRecord callRecord = AppSettings.findLastCall(this, contactPhones, false, false);
				CallRecord smsRecord = AppSettings.findLastSms(this, contactPhones, false);
				if (callRecord != null) {phoneNumber = callRecord.number;};
				if (smsRecord != null && ((callRecord != null && smsRecord.date > callRecord.date) || (callRecord == null))) {phoneNumber = smsRecord.number;};
				if (phoneNumber == null) {
					phoneNumber = ViewUtils.getContactPhones(this, controller.currentItem.slotIndex, true);
				}
			}
		}
		
		
		
		// finish() does not leave onCreate; the statements below still run.
		if (phoneNumber == null) {
			finish();
		}
		LayoutInflater inflater = controller.inflater;
		View view = inflater.inflate(NPFog.d(2131296712), null);
		if (view == null) return;
		dialogLayout = (LinearLayout)view.findViewById(NPFog.d(R.id.tag_window_insets_animation_callback));
		    
		ViewUtils.setClickListeners(view, buttonIds, clickDispatcher, longClickHandler);

	    // The number and name are stored on the current item before resolveContact and loadPhoto
	    // fill in the rest of it.
	    controller.currentItem.recipient = phoneNumber;
	    controller.currentItem.extra = contactName;
	    controller.number = phoneNumber;
	    controller.resolveContact(controller.currentItem, true, true);
	    controller.loadPhoto(controller.currentItem, AppSettings.roundAvatars);
	    
	    showQr = intent.getBooleanExtra("showqrcode", false);
		if (showQr) {
			// quoted-printable name: plain letters, digits and spaces stay, every other code point becomes its UTF-8 bytes as =XX
			StringBuilder encodedName = new StringBuilder();
			String name = controller.currentItem.extra;
			try {
				// The name is split into code points first, so a surrogate pair is encoded as one
				// UTF-8 sequence rather than as two separate halves; for example "é" becomes
				// =C3=A9.
				ArrayList<String> chars = new ArrayList<>();
				int codePoint;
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
			// The vCard 3.0 text holds the quoted-printable full name and one TEL line. The TEL
			// line's TYPE comes from getPrefixLabel and its value is controller.number.
			StringBuilder message = new StringBuilder();
		    message.append("BEGIN:VCARD\n");
		    message.append("VERSION:3.0\n");
		    message.append("FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:").append(encodedName.toString()).append("\n");
		    message.append("TEL;TYPE=").append(ViewUtils.getPrefixLabel(controller.currentItem.extraFlags, 0, controller.appContext, controller.currentItem.body, false)).append(":").append(controller.number).append("\n");
		    message.append("END:VCARD");
		
		    Bitmap bitmap = null;
		    try {
        		// Each QR module becomes one pixel, black when set and white otherwise, so a 25x25
        		// matrix yields a 25x25 bitmap. RGB_565 suffices because only these two colors are
        		// drawn.
        		BitMatrix qm = AppSettings.encodeQr(message.toString());
    			int w = qm.getWidth();
    			int h = qm.getHeight();
    			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    			for (int x = 0; x < w; x++) {
    				for (int y = 0; y < h; y++) {
    					boolean px = qm.get(x, y);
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
	    
	    ViewUtils.setViewVisibility(view, R.id.itemImage, controller.currentItem.slotIndex >= 0? View.VISIBLE: View.GONE);


	    String smsText = null;
	    // In QR mode no SMS text is looked up, so smsText stays null. Otherwise the text from
	    // findSmsText is used; when that is absent, the last SMS text is used and shown in the
	    // incoming-SMS color.
	    if (!showQr) {
			smsText = AppSettings.findSmsText(controller.appContext, phoneNumber);
			if (smsText == null) {
	    		smsText = AppSettings.findLastSmsText(controller.appContext, phoneNumber, false);
	    		controller.setTextColorById(view, R.id.lastconnected, controller.pickColor(R.color.incomingsms_light, R.color.incomingsms_dark));
	    	}
	    }
	    ViewUtils.setTextViewOrHide(view, R.id.lastconnected, smsText, View.GONE);
	    
	    ViewUtils.setTextViewOrHide(view, R.id.note, controller.currentItem.detail, View.GONE);

	    // The latest call to this number sets the color of lastconnected, replacing the SMS color
	    // set above. Incoming and outgoing calls have their own colors, and other call types use
	    // the default text color.
	    CallRecord callRecord = AppSettings.findLastCall(this, phoneNumber, false, true);
	    if (callRecord != null) {
		    int calltextcolor = controller.textColor;
		    if (callRecord.type == CallLog.Calls.INCOMING_TYPE) {
		    	calltextcolor = controller.pickColor(R.color.incomingcall_light, R.color.incomingcall_dark);
		    } else if (callRecord.type == CallLog.Calls.OUTGOING_TYPE) {
		    	calltextcolor = controller.pickColor(R.color.outgoingcall_light, R.color.outgoingcall_dark);
		    }
		    
	  	    controller.setTextColorById(view, R.id.lastconnected, calltextcolor);
	  	}
	    
	    // The SIM slot starts from the intent value. When that is -1 and autoSimLookup is on, the
	    // slot is looked up from the number. Either way the result goes through getDefaultSim.
	    if (controller.currentItem.simSlot == -1 && AppSettings.autoSimLookup) {
	    	controller.currentItem.simSlot = ViewUtils.resolveSimSlot(this, controller.number, -1);
	    }
	    controller.currentItem.simSlot = AppSettings.getDefaultSim(controller.currentItem.simSlot);
	    
	    ViewUtils.setTextViewSize(view, R.id.name, Math.round(controller.getTextSize(6)));
	    ViewUtils.setTextViewSize(view, R.id.number, Math.round(controller.getTextSize(0)));
	    ViewUtils.setTextViewSize(view, R.id.lastconnected, Math.round(controller.getTextSize(0)));
	    ViewUtils.setTextViewSize(view, R.id.note, Math.round(controller.getTextSize(0)));
	    
	    // The cached color is used for the name only when it is nonzero and bit 0x1000000 of
	    // stateFlags is set; otherwise fallbackColor is used.
	    if (controller.currentItem.cachedIcon != 0 && (controller.currentItem.stateFlags & 0x1000000L) != 0L) {
	    	ViewUtils.setTextViewColor(view, R.id.name, controller.currentItem.cachedIcon);
	    } else {
	    	ViewUtils.setTextViewColor(view, R.id.name, controller.fallbackColor);
	    }
	    controller.populateNumbers(dialogLayout, R.id.ContactNumbers, controller.currentItem.slotIndex);
	    
	    ViewUtils.setTextViewOrHide(view, R.id.name, contactName, -1);
	    ViewUtils.setTextViewOrHide(view, R.id.number, controller.currentItem.secondaryLine, -1);
	    controller.setTextColorById(view, R.id.note, getResources().getColor(AppController.colorResources[controller.getColorSetting(4, theme)]));
	    // All views are filled in the detached tree before it becomes the content view.
	    setContentView(view);
	    ViewUtils.updateSimIcon(this, null, controller.currentItem.simSlot, false, controller.darkTheme);
	    
		// In QR mode every listed row is set to GONE; otherwise -1 is passed.
		ViewUtils.setViewsVisibility(dialogLayout, new int[] {R.id.ContactNumbers, R.id.buttons, R.id.line, R.id.itemsimid, R.id.call_sim, R.id.note, R.id.lastconnected}, showQr ? View.GONE : -1);
    }
	
	@Override
	public final void onDestroy() {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        super.onDestroy();
	}

	@Override
	public final void onPause() {
		// Leaving the foreground closes the dialog, so it is never resumed.
		finish();
		super.onPause();
    }
	
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Any touch that no child view consumes closes the dialog and counts as handled.
		finish();
    	return true;
    }
}
