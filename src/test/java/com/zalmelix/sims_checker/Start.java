package com.zalmelix.sims_checker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the start (see README). Runs the app in Robolectric, its host here, as a user would:
 * launches CheckSims, taps Allow on the storage request, types -Dcnic into etCnicNo, taps btnCheck
 * and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() throws Exception
	{
		Activity oFirst = Robolectric.buildActivity(CheckSims.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(oFirst).getNextStartedActivity();  // the system's permission dialog, where the user taps Allow
		shadowOf(oFirst.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		oFirst.onRequestPermissionsResult(shadowOf(oFirst).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Activity oCheck = Robolectric.buildActivity(CheckSims.class, shadowOf(oFirst).getNextStartedActivity()).setup().get();

		((EditText)oCheck.findViewById(R.id.etCnicNo)).setText(System.getProperty("cnic", ""));
		oCheck.findViewById(R.id.btnCheck).performClick();
		while (!oCheck.findViewById(R.id.btnCheck).isEnabled())
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		Intent oDetail = shadowOf(oCheck).getNextStartedActivity();
		if (oDetail == null)
		{
			System.out.println(ShadowToast.getTextOfLatestToast());
			return;
		}
		Activity oSims = Robolectric.buildActivity(SimsDetail.class, oDetail).setup().get();
		for (int iId : new int[] { R.id.tvCnicNo, R.id.tvMobilink, R.id.tvTelenor, R.id.tvUfone, R.id.tvWarid, R.id.tvZong })
		{
			TextView tvLine = oSims.findViewById(iId);
			if (tvLine.isShown())
				System.out.println(oSims.getResources().getResourceEntryName(iId).substring(2) + ": " + tvLine.getText());
		}
	}
}
