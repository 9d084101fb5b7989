/*
 * Screen listing the stored per-number settings in one scrollable page of type 18, built and
 * refreshed by `info` (SNFunctions). Tapping an item reaches MessageHandler as message 50, which
 * opens the settings screen (request 1); its result updates that item's flags, text and saved
 * prefs. The add button opens NewNumberActivity (request 2), and an OK result there rebuilds the
 * list. The handler also adds and removes item views (5, 10) and deletes an entry (11).
 */
package com.meltara.smartnotify;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

public class NumberList extends snActivity {
	
	final int[] mainbuttons={R.id.ProfileBack,R.id.okbutton, R.id.addbutton};

    protected void onDestroy() {
    	super.onDestroy();
    }

	
	private View.OnClickListener buttonlistener=new View.OnClickListener(){

		@Override
       	public void onClick(View v) {

       		switch (v.getId()) {
			case R.id.ProfileBack:
				NumberList.this.finish();
			break;
			
			case R.id.okbutton:
				// Only OK saves prefs here; Back closes without saving, though changes from the
				// settings screen are saved when they return.
				Prefs.SavePrefs(NumberList.this);
				NumberList.this.finish();
			break;
			
			case R.id.addbutton:
				Intent ninintent=new Intent(NumberList.this, NewNumberActivity.class);
				try {
					ninintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				    startActivityForResult(ninintent, 2);
				} catch (ActivityNotFoundException e) {}

			break;
			
			}

		} ;
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
	        case 1: //menim nastaveni
	        	 
		        long flags = data.getLongExtra("FLAGS",(long)0);
		        // The ID extra is the one put in by message 50, so the edited item can be found
		        // again.
		        String id = data.getStringExtra("ID");
	
		        Prefs.NumberFlags nf=new Prefs.NumberFlags();
		        nf.flags=flags;
	    		nf.smstone=data.getStringExtra("SMSTONE");
	    		nf.text=data.getStringExtra("TEXT");
	    		nf.type=data.getIntExtra("TYPE", 0);

				OneItem item=info.FindItemById(0, id, 18, -1);
				
				if (item!=null){
					item.numberflags=flags;
					item.desc=StaticFunctions.GetFlagsText(this, nf,true,item.numberflags);
					info.SetItemText(item.view,R.id.itemDesc,item.desc,false,3,-1,-1,null);
				}
	    		// Flags are stored only for an item that was found, but prefs are saved in both
	    		// cases.
	    		if (item!=null) Prefs.SetGetNumberFlags(item.number, nf,4,nf.type);
				Prefs.SavePrefs(this);
	        	break;
	        case 2:
				// After an entry was added, stale items are dropped, settings are reread and the
				// page is redrawn so the new entry appears.
				info.DeleteNoUpdatedItems(0, true);
				info.ReadNumberSettings(0);
				info.UpdateItemsList(0,null,false,0);
	        	break;
	        }
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		info.activitytype=4;

        Prefs.ReadPrefs(this,false,false);

		StaticFunctions.ChangeLanguage(this, Prefs.language); 
		setTheme(info.GetMainTheme());
		info.mContext=this;
		
		StaticFunctions.CheckFullVersion( this);

		setContentView(R.layout.window_numberlist);
       
		// A single page; handler messages select it by index through arg1 or arg2.
		info.pages=new PageStruct[1];
		info.pages[0]=new PageStruct();
		info.mainlayout=(LinearLayout)findViewById(R.id.mainlayout);
		info.mainview=info.mainlayout;
		
        // Item views go into this layout, which sits inside the ScrollView from the layout.
        info.pages[0].itemsview=new ScalableLinearLayout(this);
		info.pages[0].itemsview.setOrientation(LinearLayout.VERTICAL);
		info.pages[0].tabview=(ScrollView)info.mainlayout.findViewById(R.id.listView);
		info.pages[0].tabview.addView(info.pages[0].itemsview);

        info.inflater=(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        info.contentresolver=getContentResolver();
        info.callsid=null;
		
		StaticFunctions.SetButtonsListeners(info.mainlayout, mainbuttons, buttonlistener,null);

		info.viewhandler=new MessageHandler(this);

		// Type 18 is the page type FindItemById searches for in onActivityResult.
		info.pages[0].type=18;
		info.ReadNumberSettings(0);
		info.UpdateItemsList(0,null,false,0);
		
		SetTopbarColor();
	}
	

	public class MessageHandler extends Handler {
		WeakReference<NumberList> mFrag;
		
	  MessageHandler(NumberList fragment) { mFrag = new WeakReference<NumberList>(fragment); }

	  @Override
	  public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    OneItem newitem;
	    OneItem clicktag;
		View view;

	    switch (msg.what) {
			
			case 5: //addview pridani prvku v hlavnim okne
				newitem=(OneItem)msg.obj;
				// arg1 is the insert position and arg2 the page index; items without a view are
				// skipped.
				if (newitem.view!=null) info.pages[msg.arg2].itemsview.addView(newitem.view,msg.arg1);
			break;
			
			case 10: //removeview
				view=(View)msg.obj;
				// The bounds check means that with one page only arg1 0 removes anything.
				if (view!=null && info.pages.length>=msg.arg1+1) {
					info.pages[msg.arg1].itemsview.removeView(view);
				}
			break;
			
			case 11: //Odstraneni cisla ze seznamu
				clicktag=(OneItem)msg.obj;
				// Mode 5 is applied to the item's flags key and type before its view is deleted
				// from the page.
				Prefs.SetGetNumberFlags(clicktag.flagskey, null,5, clicktag.flagstype);
				info.DeleteItemById(clicktag.page, clicktag.type, clicktag.id, false,false,true,clicktag.simid);
			break;		

			case 50:
				clicktag=(OneItem)msg.obj;
				if (clicktag!=null){
					Intent nsintent=new Intent(info.mContext, SmartNotifyNumberSettings.class);
					try {
						// Mode 1 fetches the stored flags; tone and text extras are added only
						// when an entry exists.
						Prefs.NumberFlags nf=Prefs.SetGetNumberFlags(clicktag.number, null,1,clicktag.flagstype);
				        nsintent.putExtra("FLAGS", clicktag.numberflags);
				        nsintent.putExtra("NUMBER", clicktag.number);
				        nsintent.putExtra("NAME", clicktag.name);
				        nsintent.putExtra("ID", clicktag.id);
				        nsintent.putExtra("TYPE", clicktag.flagstype);
				        nsintent.putExtra("FROMMAIN", true);
				        nsintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				        if (nf!=null){
					        nsintent.putExtra("SMSTONE",nf.smstone);
					        nsintent.putExtra("TEXT",nf.text);
				        }

			        	startActivityForResult(nsintent,1);
					} catch (ActivityNotFoundException e) {
					}
				}
			break;
			}
		 
	  }
	  
	  
	}


}
