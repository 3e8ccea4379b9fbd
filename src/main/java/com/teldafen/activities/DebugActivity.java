/*
 * Offers a debug screen with two buttons. One exports the app database through DatabaseAssistant,
 * and the other divides by zero, which throws an ArithmeticException inside the click handler.
 */
package com.teldafen.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.teldafen.TKApp;
import com.teldafen.db.DatabaseHandler;
import com.teldafen.utils.DatabaseAssistant;
import com.trekea.androidapp.R;

public class DebugActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_debug);

	    Button exportDB = (Button) findViewById(R.id.exportDB);
	    exportDB.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		 // Each click makes a new DatabaseAssistant from the app context and the database
	    		 // returned by DatabaseHandler.getDB().
	    		 DatabaseAssistant dbasis = new DatabaseAssistant(TKApp.getCtx(), DatabaseHandler.getDB());
	    		 dbasis.exportData();
			}
		});
	    
	    Button crash = (Button) findViewById(R.id.crash);
	    crash.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		// Deliberate crash for testing
	    		int crash = 10/0;
			}
		});
	}

}
