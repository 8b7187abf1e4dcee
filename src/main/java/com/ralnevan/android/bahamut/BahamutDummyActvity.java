/*
 * Launch step that deletes the app's private files on create, then after 500 ms starts
 * WebGameFrameworkActivity with the same "type" extra and closes itself.
 */
package com.ralnevan.android.bahamut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.utils.Log;

public class BahamutDummyActvity extends Activity {

	
	private static final String TAG = "BahamutActvity";
	private int nType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);  
    	
    	Handler hdl = new Handler();
    	// The runnable reads nType only when it fires, so setting nType on the next line is still
    	// in time.
    	hdl.postDelayed(new splashHandler(), 500);
    	// Defaults to 1 when the launching intent has no "type" extra.
    	nType = this.getIntent().getIntExtra("type", 1);
    	Log.v(TAG, "nType,AppConfig.nServer" + nType);
    	
        // Clear the app's private files before the game activity starts.
        String[] fileList = fileList();
        for(String file : fileList){
        	Log.v(TAG, "BahamutDummyActvity file.getBytes()" + file.getBytes());
        	deleteFile(file);
        }
  
    }
    
    
    class splashHandler implements Runnable{
    	public void run(){
           Intent i = new Intent(getApplication(), WebGameFrameworkActivity.class);
           i.putExtra("type", nType);
           // finish() removes this activity from the back stack, so Back from the game does not
           // return here.
           BahamutDummyActvity.this.startActivity(i);
           BahamutDummyActvity.this.finish();
    	}

    }

}
