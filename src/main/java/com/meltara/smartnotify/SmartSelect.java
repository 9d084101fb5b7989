/*
 * Shows a window where words from an incoming text fill a grid, and tapping them builds an output
 * string in an edit field that can be copied or shared. onCreate reads the original text, an
 * optional earlier draft under textbak, the addspace flag, and number and name extras. It fills
 * the field and gives the grid adapter the original text. Each handler reads the field's current
 * content through OT, and onDestroy writes the draft and flag back into the launching intent.
 */
package com.meltara.smartnotify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import unnamed.AppSettings;
import unnamed.ViewUtils;

public class SmartSelect extends Activity {
	GridView gridView;
	/**
	 * A long press deletes only the last character, wherever the cursor is. For 5 characters,
	 * start is 5 and end 4, so the range 4 to 5 is replaced with nothing. An empty field is left
	 * alone.
	 */
	private View.OnLongClickListener buttonlonglistener = 
			new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
				    switch(v.getId()) {
				      case R.id.backspacebutton:
				    	  EditText et = (EditText) findViewById(R.id.outputtext);
				    	  if(et!=null) {
			     	        int start = et.length();
			     	        if(start==0)
			     	        	return true;
			    	        int end = start-1;
			    	        et.getText().replace(Math.min(start, end), Math.max(start, end), 
			    	        		"", 0, 
			    	                "".length());				    		  
				    	  }
				    	  break;
				    }
				    return true;
				}
	};
	private View.OnClickListener buttonlistener = 
			new View.OnClickListener() {
				public void onClick(View v) {
				    switch(v.getId()) {
				      // A short click empties the whole field and leaves the window open.
				      case R.id.backspacebutton:
				    	  outputtext = "";
				    	  TextView tt = (TextView) findViewById(R.id.outputtext);
				    	  tt.setText(outputtext);
				    	  //no finish
				    	  break;
				      case R.id.copybutton:
				    	  // Whitespace-only text is neither copied nor announced, but the window
				    	  // closes either way.
				    	  outputtext = OT();
				    	  if(outputtext.trim().length()>0) {
					  	      // Below Honeycomb the older text ClipboardManager is used; from
					  	      // Honeycomb on, a ClipData labelled SmartNotify goes to the content
					  	      // ClipboardManager.
					  	      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					  	          ClipboardManager clipboard = 
					  	        		  (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					  	          clipboard.setText(outputtext);
					  	      } else {
					  	            android.content.ClipboardManager clipboard =
					  	        		(android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					  	            ClipData clip = ClipData.newPlainText("SmartNotify",outputtext);
					  	            clipboard.setPrimaryClip(clip);
					  	      }
				    	      Toast.makeText(getApplicationContext(),String.format(
					    		    	      GetString(getApplicationContext(),
					    		    	    		  R.string.textcopied),outputtext),Toast.LENGTH_LONG).show();				    		  
				    	  }
				    	  finish();
				    	  break;
				      case R.id.sharebutton:
				    	  // Sharing sends the field as plain text through a chooser and keeps the
				    	  // window open.
				    	  String shareBody = OT();
				    	  if(shareBody.trim().length()>0) {
				    		  Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				    		  sharingIntent.setType("text/plain");
				    		  sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				    		  try { 
				    		    startActivity(Intent.createChooser(sharingIntent, 
				    		    	      GetString(getApplicationContext(),
				    		    	    		  R.string.shareto)));
				    		  } catch(ActivityNotFoundException ex) {
				    		  }
				    	  }
				    	  break;
				    }
				}
	};
	String outputtext="";
	String origtext="";
	boolean addspace = false;
	String GetString(Context ct,int id) {
	  return ct.getResources().getString(id);
	}
    @Override
	protected void onDestroy() {
	      // Putting the draft into the launching intent lets onCreate restore it from textbak if
	      // that intent is delivered again.
	      Intent output = getIntent();
	      if (output != null) {
		      output.putExtra("textbak", outputtext);
		      output.putExtra("addspace", addspace);
	      }
	      super.onDestroy();
	}
	String OT() {
		EditText tv = (EditText) findViewById(R.id.outputtext);
		return tv.getText().toString();
	}
    void InsertText(String str) {
    	  EditText et = (EditText) findViewById(R.id.outputtext);
    	  // Start may exceed end when text is selected backwards, so min and max order the range
    	  // before the selection is replaced.
    	  int start = et.getSelectionStart();
    	  int end = et.getSelectionEnd();
    	  et.getText().replace(Math.min(start, end), Math.max(start, end), 
    			  str, 0, str.length());
    }	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// The title feature and theme are set before setContentView inflates the layout. Theme
    	// index 6 picks the black style, and any other index picks the white one.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	AppSettings.loadSettings(this, false, true);
    	ViewUtils.applyLocale(this, AppSettings.language);
    	if(AppSettings.themeIndex == 6)
    	    this.setTheme(R.style.NotificationWindow_Black);
    	else
    		this.setTheme(R.style.WhiteTheme);
        setContentView(R.layout.window_smartselect);
        
        Bundle extras = getIntent().getExtras();
        // Without extras there is no text to offer, so the window closes at once.
        if (extras == null) {
        	finish();
        	return;
        }
        origtext = extras.getString("text");
        outputtext = origtext;

        String baktext = extras.getString("textbak");
        if(baktext!=null)
        	outputtext = baktext;
        // addspace is true when the extra is missing.
        addspace = extras.getBoolean("addspace",true);
        
        if(outputtext!=null) {
            TextView tv = (TextView) findViewById(R.id.outputtext);
            tv.setText(outputtext);
        }        
        
        gridView = (GridView) findViewById(R.id.gridView1);
        gridView.setAdapter(new AdapterSmartSelect(this,origtext,extras.getString("number"),extras.getString("name")));
        if(!addspace) {
        }
        findViewById(R.id.copybutton).setOnClickListener(buttonlistener);
        findViewById(R.id.backspacebutton).setOnClickListener(buttonlistener);
        findViewById(R.id.sharebutton).setOnClickListener(buttonlistener);
        findViewById(R.id.backspacebutton).setOnLongClickListener(buttonlonglistener);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AdapterSmartSelect ia = ((AdapterSmartSelect)gridView.getAdapter());
                outputtext = OT();
                // A space is inserted only if the field already has text, so the first word gets
                // no leading space.
                if(addspace&&(outputtext.length()>0)) InsertText(" ");
                InsertText(ia.wordsbuffer.get(position));
            }
        });        
    }
}
