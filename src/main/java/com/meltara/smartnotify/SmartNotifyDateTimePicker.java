/*
 * Shows a time picker and a date picker so the user can choose a reminder time. The starting value
 * comes from the "TIME" extra in epoch milliseconds, or one hour from now when it is missing or
 * not positive. The "TEXT" extra decides whether the reminder text view stays visible, and the OK
 * and delete buttons go to one ClickHandler.
 */
package com.meltara.smartnotify;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import app.util.NPFog;

import unnamed.BaseActivity;
import unnamed.AppSettings;
import unnamed.ClickHandler;
import unnamed.ViewUtils;

//com.meltara.smartnotify.SmartNotifyDateTimePicker

public class SmartNotifyDateTimePicker extends BaseActivity {
	
    public long reminderTime;
    public TimePicker timePicker;
    public DatePicker datePicker;
    public final ClickHandler listener = new ClickHandler(this, 15);

    // CLOSE ACTIVITY
    @Override
    public final void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fadeoff);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadeon, 0);
        ViewUtils.checkSetup(this);
        AppSettings.loadSettings(this, false, false);
        ViewUtils.applyLocale(this, AppSettings.language);
        setTheme(controller.resolveTheme(1, AppSettings.defaultTheme));
        this.applyImmersiveWindow();
        View result = controller.inflater.inflate(NPFog.d(R.layout.timepicker), null);
        if (result == null) {
            return;
        }
        // rootView is looked up in the inflated view before setContentView so the reminder text
        // can be hidden first.
        controller.rootView = result.findViewById(NPFog.d(R.id.tag_window_insets_animation_callback));
        Intent intent = this.getIntent();
        if (intent != null) {
            reminderTime = intent.getLongExtra("TIME", 0l);
            if (!intent.getBooleanExtra("TEXT", false)) {
                ViewUtils.setViewsVisibility(controller.rootView, new int[] { R.id.reminder_text }, View.GONE);
            }
        }
        ViewUtils.setClickListeners(result, new int[] { R.id.okbutton, R.id.deletebutton }, listener, null);
        this.setContentView(result);
        timePicker = (TimePicker) controller.rootView.findViewById(NPFog.d(R.id.itemcall));
        datePicker = (DatePicker) controller.rootView.findViewById(NPFog.d(R.id.one));
        // Without both pickers there is nothing to show, so the activity closes.
        if (datePicker == null || timePicker == null) {
            this.finish();
            return;
        }
        boolean is24 = DateFormat.is24HourFormat(this);
        // Follows the device's 12 or 24 hour setting.
        timePicker.setIs24HourView(is24);
        // default to one hour from now
        long act = this.reminderTime;
        if (act <= 0) {
            // For example 23:30 becomes 00:30, and the date picker then shows the next day.
            act = System.currentTimeMillis() + 60 * 60 * 1000;
        }
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(act);
        timePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(time.get(Calendar.MINUTE));
        // Calendar months are zero-based, as updateDate expects, so no offset is needed.
        datePicker.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
    }

}
