/*
 * Builds a screen with no title bar that holds a list view and a Back button, and takes its locale
 * and theme from the stored settings. onCreate creates an AppController, loads the settings,
 * applies the locale and theme, then inflates the layout and binds the list and button listeners;
 * the other lifecycle methods only call the superclass.
 */
package com.meltara.smartnotify;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.util.NPFog;

import unnamed.ListItemClickListener;
import unnamed.AppController;
import unnamed.AppSettings;
import unnamed.ClickHandler;
import unnamed.ViewUtils;

public class TextActivity extends Activity {
	
	public AppController helper;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		helper = new AppController(this);
		
		ViewUtils.checkSetup(this);
		AppSettings.loadSettings(this, false, false);
		ViewUtils.applyLocale(this, AppSettings.language);
		
		setTheme(helper.resolveTheme(0, -1));
		setContentView(NPFog.d(2131296713));
		
        helper.rootView = (LinearLayout) findViewById(NPFog.d(R.id.tag_window_insets_animation_callback));
		
		AppSettings.checkFullVersion(this);

		ListView listView = (ListView) findViewById(NPFog.d(R.id.itemactivity));
		if (listView != null) {
			listView.setDividerHeight(1);
			listView.setCacheColorHint(Color.parseColor("#00000000"));
			listView.setClickable(false);
			
			listView.setOnItemClickListener(new ListItemClickListener());
		}
		AppController.setButtonListener(helper.rootView, backListener, R.id.Back, -1);
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The field initializers run before onCreate, so this is already set when onCreate hands it to
	 * the Back button.
	 */
	public final ClickHandler backListener = new ClickHandler(this, 27);
}
