/*
 * Shows the five network values passed in the launching intent, plus the CNIC number when one is
 * given. CheckSims and SmsReceiver both start this screen with the same extras.
 */
package com.zalmelix.sims_checker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class SimsDetail extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sims_detail);

		Intent oIntent = getIntent();
		// An empty CnicNo hides the row. Any other value needs at least 13 characters and is shown
		// in 5-7-1 groups, so 1234512345671 becomes 12345-1234567-1, and characters past the 13th
		// are dropped.
		if (oIntent.getStringExtra("CnicNo").equalsIgnoreCase(""))
			findViewById(R.id.tvCnicNo).setVisibility(View.GONE);
		else
			((TextView)findViewById(R.id.tvCnicNo)).setText("CNIC # " + oIntent.getStringExtra("CnicNo").substring(0, 5) + "-" + oIntent.getStringExtra("CnicNo").substring(5, 12) + "-" + oIntent.getStringExtra("CnicNo").substring(12, 13));

		((TextView)findViewById(R.id.tvMobilink)).setText(oIntent.getStringExtra("Mobilink"));
		((TextView)findViewById(R.id.tvTelenor)).setText(oIntent.getStringExtra("Telenor"));
		((TextView)findViewById(R.id.tvUfone)).setText(oIntent.getStringExtra("Ufone"));
		((TextView)findViewById(R.id.tvWarid)).setText(oIntent.getStringExtra("Warid"));
		((TextView)findViewById(R.id.tvZong)).setText(oIntent.getStringExtra("Zong"));
	}
	
	// ***********************************************************************
	
	public void openWebsite(View view)
	{
		Intent objIntent = new Intent(Intent.ACTION_VIEW);
		
		objIntent.setData(Uri.parse("https://www.vendor.example"));
		startActivity(objIntent);
	}
	
	// ***********************************************************************
}
