/*
 * Takes a CNIC number, fetches five per-network values for it and opens SimsDetail with them. The
 * button starts a CheckCnic task. The task returns the per-CNIC JSON file under sAppDir if that
 * file is under 12 hours old, and otherwise posts the number through API.POST. Back on the UI
 * thread the reply is parsed: a successful reply opens SimsDetail and is saved as the cache file,
 * and any other outcome shows a toast. The spinner and the disabled button are reset when the task
 * ends.
 */
package com.zalmelix.sims_checker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckSims extends Activity
{
	/**
	 * Request code for the storage permission prompt; onRequestPermissionsResult acts only on this
	 * value.
	 */
	protected static final int PERMISSIONS_DIALOG_BOX = 9999;

	/**
	 * Cache folder on external storage, also used by SmsReceiver; each file in it is named after a
	 * CNIC number with a .json suffix.
	 */
	public static final String sAppDir = Environment.getExternalStorageDirectory().toString() + File.separator + "sims-checker";
	Animation aRotation;
	ImageView ivChecking;

	// ***********************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_sims);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ivChecking = findViewById(R.id.ivChecking);

		aRotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotator);

		// Request Runtime Permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSIONS_DIALOG_BOX);
	}

	// ***********************************************************************

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// When the permission is granted, the activity finishes and starts a fresh copy of
			// itself. When it is denied or cancelled, the activity just closes, so the screen does
			// not stay open without storage access.
			case PERMISSIONS_DIALOG_BOX:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// Permissions Granted, restart the App
						finish();
						startActivity(new Intent(getApplicationContext(), CheckSims.class));
					}
					else
					{
						// permission denied, exit the App
						Toast.makeText(getBaseContext(), "Requested Permissions are required for this App to Operate Offline.", Toast.LENGTH_LONG).show();
						finish();
					}
				 
					return;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	// ***********************************************************************
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Hides the spinner each time the screen comes back to the foreground, for example when
		// returning from SimsDetail.
		ivChecking.setVisibility(View.INVISIBLE);
		ivChecking.clearAnimation();
	}
	
	// ***********************************************************************
	
	public void checkSims(View v)
	{
		EditText etNumber = findViewById(R.id.etCnicNo);
		
		// Validate CNIC Number
		if (etNumber.getText().toString().length() < 13)
		{
			// Only the length is checked here: 12 characters are refused, and 13 or more pass.
			Toast.makeText(getBaseContext(),  "Please enter a valid CNIC Number", Toast.LENGTH_LONG).show();
			etNumber.requestFocus();
	   		return;
		}
		
		ivChecking.setVisibility(View.VISIBLE);
		ivChecking.startAnimation(aRotation);
		
		findViewById(R.id.btnCheck).setEnabled(false);  // Disable Button to Avoid Multiple Clicks

        // The same text becomes params[0] of the task, and so it also becomes the cache file name.
        new CheckCnic().execute(etNumber.getText().toString());
	}
	
	// ***********************************************************************
	
	public void openWebsite(View view)
	{
		Intent objIntent = new Intent(Intent.ACTION_VIEW);
		
		objIntent.setData(Uri.parse("https://www.vendor.example"));
		startActivity(objIntent);
	}
	
	// ***********************************************************************

	private class CheckCnic extends AsyncTask<String, Void, String>
	{
		/**
		 * Runs off the UI thread and always returns a JSON string for onPostExecute to parse: the
		 * cached reply, the server reply, or a local error.
		 */
		@Override
		protected String doInBackground(String... params)
		{
			// Read CNIC Info from Cache
			String sFile = sAppDir + File.separator + params[0] + ".json";

			File objFile = new File(sFile);
			// 43200000 ms is 12 hours. A file written 5 hours ago is returned as it is, while one
			// written 13 hours ago falls through to a new request.
			if (objFile.exists() && objFile.lastModified() > new Date().getTime()-43200000)
			{
				String sJson = Common.getFileContents(sFile);
				// An empty file, or one that getFileContents could not read, counts as a miss.
				if (sJson != null && !sJson.equalsIgnoreCase(""))
					return sJson;
			}

			// Connect to Web Server and Search Status
			if (!Common.isOnline(getBaseContext()))
			{
				return "{'Status':'ERROR','Message':'Please check your internet connection and try again.'}";
			}

			else
			{
				ContentValues oData = new ContentValues();
				oData.put("CNIC", params[0]);

				// The server URL can be replaced through the sims.server system property;
				// otherwise the default address is used.
				return API.POST(System.getProperty("sims.server", "https://www.vendor.example/android/sims-checker.php"), oData);
			}
		}

		// ****************************************************************************

		@Override
		protected void onPostExecute(String sJson)
		{
			try
			{
				// Replies use single quotes, which the org.json parser accepts. A reply that
				// cannot be parsed is shown as an error, and the button and spinner are still reset
				// below.
				JSONObject objJson = new JSONObject(sJson);

				// A missing Status, Message or network key throws JSONException and ends in the
				// catch below.
				String sStatus = objJson.getString("Status");
				if (sStatus.equalsIgnoreCase("OK"))
				{
					String sMessage = objJson.getString("Message");
					// An OK reply with an empty Message carries the values. An OK reply with text
					// in Message is shown as a toast instead.
					if (sMessage.equalsIgnoreCase(""))
					{
						// The CNIC is read from the field at this moment, so the field must still
						// hold the searched number until it is cleared below.
						String sCnicNo = ((EditText)findViewById(R.id.etCnicNo)).getText().toString();

						Intent oIntent = new Intent(getApplicationContext(), SimsDetail.class);
						oIntent.putExtra("CnicNo", sCnicNo);
						oIntent.putExtra("Mobilink", objJson.getString("Mobilink"));
						oIntent.putExtra("Telenor", objJson.getString("Telenor"));
						oIntent.putExtra("Ufone", objJson.getString("Ufone"));
						oIntent.putExtra("Warid", objJson.getString("Warid"));
						oIntent.putExtra("Zong", objJson.getString("Zong"));
						startActivity(oIntent);

						((EditText)findViewById(R.id.etCnicNo)).setText("");
						
						// Write Result to Cache
						try
						{
							File objDir = new File(sAppDir);
							// A reply served from the cache is written back too, which resets its
							// modification time and so restarts its 12-hour window.
							objDir.mkdirs();

							File objFile = new File(objDir, sCnicNo + ".json");

							BufferedWriter objWriter = new BufferedWriter(new FileWriter(objFile));
							try
							{
								objWriter.append(sJson);
								objWriter.newLine();
							}
							finally { objWriter.close(); }
						}
						catch (IOException e) { new File(sAppDir, sCnicNo + ".json").delete(); }  // No partial file is left to be read as a cache hit.
					}
					else
					{
						Toast.makeText(getBaseContext(),  objJson.getString("Message"), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(getBaseContext(),  objJson.getString("Message"), Toast.LENGTH_LONG).show();
				}
			}
			catch (JSONException e) { Toast.makeText(getBaseContext(), "Invalid reply from server. please try again", Toast.LENGTH_LONG).show(); }

			// Runs after every outcome, parse errors included, so the button is always usable
			// again.
			findViewById(R.id.btnCheck).setEnabled(true);  // Enable Button after Search is Complete

			ivChecking.setVisibility(View.INVISIBLE);
			ivChecking.clearAnimation();
		}
	}
}
