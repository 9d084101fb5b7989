/*
 * Screen for adding one watched entry: the user types a number or text, picks its kind in a
 * spinner, may fill the field from a contact picker or open the per-number settings screen, and on
 * OK the entry is stored in Prefs and the activity returns RESULT_OK. onCreate builds the views
 * and the shared `nf` flags object; the button listener launches the sub-activities with request
 * codes 1 and 10; onActivityResult copies their answers back into `nf`, `info.useritem` and the
 * edit field. OK then turns `nf` plus the typed key into saved settings.
 */
package com.meltara.smartnotify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

public class NewNumberActivity extends Activity {
	Prefs.NumberFlags nf;
	final SNFunctions info=new SNFunctions();
	final int[] texttypes={R.string.typenumber,R.string.typesms};
	final int[] mainbuttons={R.id.optionsbutton,R.id.okbutton,R.id.searchbutton};
	IntentFilter intentFilter;
	
	String GetText(){
		return ((EditText)(info.mainlayout.findViewById(R.id.inserttext))).getText().toString();		
	}

	int GetType(){
		return ((Spinner)(info.mainlayout.findViewById(R.id.texttype))).getSelectedItemPosition();
	}

	private View.OnClickListener buttonlistener=new View.OnClickListener(){

		@Override
       	public void onClick(View v) {
       		
       		switch (v.getId()) {
				
				case R.id.optionsbutton:
					Intent nsintent=new Intent(info.mContext, SmartNotifyNumberSettings.class);
					try {
						// The settings screen gets the current flags, typed number, tone, text and
						// spinner position; its reply comes back as request code 1.
						nsintent.putExtra("FLAGS", info.useritem.numberflags);
						nsintent.putExtra("NUMBER",GetText());
						nsintent.putExtra("TEXT",nf.text);
						nsintent.putExtra("SMSTONE",nf.smstone);
						nsintent.putExtra("TYPE",GetType());
				        nsintent.putExtra("FROMMAIN", true);
				        startActivityForResult(nsintent,1);
					} catch (ActivityNotFoundException e) {
					}
				break;
				case R.id.okbutton:
					nf.type=GetType();
					// A spinner position of 2 or more is read as an index into Prefs.appslist
					// shifted by 2, so position 3 stores the package name of appslist.get(1), and
					// the type is then held at 2.
					if (nf.type>=2) {
						OneApp mapp=Prefs.appslist.get(nf.type-2);
						info.useritem.number=mapp.packagename;
						nf.type=2;
					}
					else info.useritem.number=GetText();
					nf.key=info.useritem.number;
					// An empty field sets no result, so the caller sees the default
					// RESULT_CANCELED and does not reload its list.
					if (info.useritem.number!=null && info.useritem.number.length()>0){
						// Without the full version the user only gets a warning; the entry is
						// still saved.
						if (!Prefs.fullversion) Toast.makeText(NewNumberActivity.this.getBaseContext(), R.string.numberlistlimited,Toast.LENGTH_LONG).show();
						// Passes mode 4 with the entry as key and its type, then persists all
						// prefs before returning.
						Prefs.SetGetNumberFlags(nf.key, nf,4,nf.type);
						Prefs.SavePrefs(NewNumberActivity.this);
						Intent intent=new Intent();  			
						NewNumberActivity.this.setResult(RESULT_OK, intent);
					}
					NewNumberActivity.this.finish();
				break;
				
				case R.id.searchbutton:
					Intent scintent=new Intent(info.mContext, ContactPicker.class);
					try {
				        scintent.putExtra("SHOWDETAIL", false);
					    startActivityForResult(scintent, 10);
					} catch (ActivityNotFoundException e) {
					}
						
				break;
				
				case R.id.Back:
					NewNumberActivity.this.finish();
				break;
			
				}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
	        case 1:
		        // A missing FLAGS extra falls back to 0, which clears every flag.
		        long flags = data.getLongExtra("FLAGS",(long)0);
	    		nf.flags=flags;
	    		nf.smstone=data.getStringExtra("SMSTONE");
	    		nf.text=data.getStringExtra("TEXT");
	    		info.useritem.numberflags=flags;
				// Redraws the flags summary under the field from the flags just returned.
				info.SetItemText(info.mainlayout,R.id.flagslist,StaticFunctions.GetFlagsText(this, nf,true,info.useritem.numberflags),false,17,8,-1,null);
		    break;

	        case 10:
	        	// Only a non-empty picked number replaces the field, normalised by RepairNumber
	        	// first.
	        	String number=data.getStringExtra("NUMBER");
	        	if (number!=null && number.length()>0) {
	        		((EditText)(info.mainlayout.findViewById(R.id.inserttext))).setText(StaticFunctions.RepairNumber(number,true,true));
	        	}
	        }
	    }
	}
		 

	@Override
	public void finish() {
		super.finish();
		// Applied after super.finish() so closing fades out, mirroring the fade-in set in
		// onCreate.
		overridePendingTransition(0, R.anim.fadeoff);
	}

    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        overridePendingTransition(R.anim.fadeon,0);

        info.mContext=this;

        StaticFunctions.CheckFullVersion( this);


        info.contentresolver=getContentResolver();

        Prefs.ReadPrefs(this,false,false);
		StaticFunctions.ChangeLanguage(this, Prefs.language); 
        // Theme 6 selects the black style; the theme is set before the layout is inflated so the
        // views pick it up.
        if (Prefs.maintheme==6) setTheme(R.style.NotificationWindow_Black);
        else setTheme(R.style.WhiteTheme);
        setContentView(R.layout.window_newnumber);
        
		info.inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        
        info.mainlayout=(LinearLayout)findViewById(R.id.mainlayout);

        info.InitUserItem();
        

        //nastaveni listeneru pro klikani na buttony
        StaticFunctions.SetButtonsListeners(info.mainlayout, mainbuttons, buttonlistener,null);
        
        //naplnim combo u textu
		Spinner spin=(Spinner)info.mainlayout.findViewById(R.id.texttype);
		// Spinner labels come from the texttypes string ids in order, so position 0 is a number
		// and position 1 is an SMS text.
		String[] names=new String[texttypes.length];
		for (int i=0;i<texttypes.length;i++) {
			names[i]=Prefs.GetString(this, texttypes[i]);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
    	
		// The flags object is created after setup, before any button can be clicked, and is later
		// filled by the settings result and by OK.
		nf=new Prefs.NumberFlags();
		Prefs.ReadSettings(this);
		

    }
    
	public View.OnCreateContextMenuListener MainOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {

		//tvorba kontextoveho menu pri dlouhem stisknuti na polozku
		public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
			if (menu.size()==0){
			}
	    }
	};
	
}
