/*
 * Robolectric tests that drive the CheckSims screen. Each test types a CNIC and taps btnCheck,
 * then runs the paused AsyncTask executor and idles the main looper. It then checks what reached a
 * MockWebServer, the latest toast, the SimsDetail intent that was started and the JSON cache file
 * in CheckSims.sAppDir. setUp must empty that cache, start the server, set the "sims.server"
 * property and grant storage permission, all before the activity is created. tearDown undoes the
 * property and the server.
 */
package com.zalmelix.sims_checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckSimsTest
{
	/**
	 * Single-quoted JSON, as the app receives it. Each network gets a different count, so a value
	 * copied into the wrong extra shows up.
	 */
	private static final String OK_REPLY = "{'Status':'OK','Message':'','Mobilink':'2','Telenor':'1','Ufone':'0','Warid':'3','Zong':'4'}";

	private final MockWebServer objServer = new MockWebServer();
	/**
	 * AsyncTask work is queued here and runs only when runAll is called.
	 */
	private final PausedExecutorService objExecutor = new PausedExecutorService();
	private CheckSims oActivity;

	@Before
	public void setUp() throws Exception
	{
		// Routing AsyncTasks to the paused executor lets a test see the in-progress state (button
		// disabled, spinner shown) before the reply is handled.
		ShadowPausedAsyncTask.overrideExecutor(objExecutor);
		File objDir = new File(CheckSims.sAppDir);
		objDir.mkdirs();
		// Cached replies are removed so that one test's cache file cannot make a later test skip
		// the server.
		for (File objFile : objDir.listFiles())
			objFile.delete();

		objServer.start();
		// checkPostsCnicOpensDetailAndCachesReply expects the POST to arrive at this mock server,
		// so the app takes its address from this property.
		System.setProperty("sims.server", objServer.url("/android/sims-checker.php").toString());
		// Granting before setupActivity keeps onCreate from asking for the permission.
		// storagePermissionDeniedClosesAndGrantedRestarts shows that it asks when the permission
		// is denied.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		oActivity = Robolectric.setupActivity(CheckSims.class);
	}

	@After
	public void tearDown() throws Exception
	{
		// Cleared so that later tests do not send requests to a server that has been shut down.
		System.clearProperty("sims.server");
		objServer.shutdown();
	}

	/**
	 * Only types and taps. The queued background work stays pending, so callers can inspect the
	 * in-progress UI.
	 */
	private void type(String sCnic)
	{
		((EditText)oActivity.findViewById(R.id.etCnicNo)).setText(sCnic);
		oActivity.findViewById(R.id.btnCheck).performClick();
	}

	private void check(String sCnic)
	{
		type(sCnic);
		// runAll finishes the request off the main thread. idle then runs the post-execute code on
		// the main looper, where the toasts and startActivity happen.
		objExecutor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted()
	{
		// Each call removes one intent from Robolectric's queue, and returns null when no activity
		// was started.
		return shadowOf(oActivity).getNextStartedActivity();
	}

	@Test
	public void checkPostsCnicOpensDetailAndCachesReply() throws Exception
	{
		objServer.enqueue(new MockResponse().setBody(OK_REPLY));

		type("1234512345671");
		// runAll has not been called yet, so the request is still pending and the screen shows the
		// checking state.
		assertFalse(oActivity.findViewById(R.id.btnCheck).isEnabled());
		assertEquals(View.VISIBLE, oActivity.findViewById(R.id.ivChecking).getVisibility());
		objExecutor.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		// The CNIC goes out as a form-encoded body with the single field CNIC.
		assertEquals("CNIC=1234512345671", objServer.takeRequest().getBody().readUtf8());
		Intent oIntent = nextStarted();
		assertEquals(SimsDetail.class.getName(), oIntent.getComponent().getClassName());
		assertEquals("1234512345671", oIntent.getStringExtra("CnicNo"));
		assertEquals("2", oIntent.getStringExtra("Mobilink"));
		assertEquals("1", oIntent.getStringExtra("Telenor"));
		assertEquals("0", oIntent.getStringExtra("Ufone"));
		assertEquals("3", oIntent.getStringExtra("Warid"));
		assertEquals("4", oIntent.getStringExtra("Zong"));
		// A successful check empties the input field.
		assertEquals("", ((EditText)oActivity.findViewById(R.id.etCnicNo)).getText().toString());
		// The raw reply is cached as <sAppDir>/<CNIC>.json, exactly as received.
		assertEquals(OK_REPLY, Common.getFileContents(CheckSims.sAppDir + "/1234512345671.json"));
		assertTrue(oActivity.findViewById(R.id.btnCheck).isEnabled());
		assertEquals(View.INVISIBLE, oActivity.findViewById(R.id.ivChecking).getVisibility());
	}

	@Test
	public void shortCnicShowsToastAndSendsNothing()
	{
		// Twelve digits, one fewer than the 13 used elsewhere. The input is rejected before any
		// request is sent.
		check("123451234567");

		assertEquals("Please enter a valid CNIC Number", ShadowToast.getTextOfLatestToast());
		assertEquals(0, objServer.getRequestCount());
		assertNull(nextStarted());
	}

	@Test
	public void replyMessagesAreShownAndNothingOpens()
	{
		objServer.enqueue(new MockResponse().setBody("{'Status':'ERROR','Message':'Server is busy'}"));
		check("1234512345671");
		assertEquals("Server is busy", ShadowToast.getTextOfLatestToast());

		// A non-empty Message becomes a toast even when Status is OK, and no detail screen opens.
		objServer.enqueue(new MockResponse().setBody("{'Status':'OK','Message':'No record found'}"));
		check("1234512345671");
		assertEquals("No record found", ShadowToast.getTextOfLatestToast());

		assertNull(nextStarted());
		assertTrue(oActivity.findViewById(R.id.btnCheck).isEnabled());
		// Neither reply carrying a message was cached.
		assertFalse(new File(CheckSims.sAppDir, "1234512345671.json").exists());
	}

	@Test
	public void cachedReplyIsUsedOnlyWithinTwelveHours() throws Exception
	{
		File objCache = new File(CheckSims.sAppDir, "1234512345671.json");
		try (FileWriter objWriter = new FileWriter(objCache)) { objWriter.write(OK_REPLY); }

		check("1234512345671");
		// A fresh cache file answers the check with no request at all.
		assertEquals(0, objServer.getRequestCount());
		assertEquals("4", nextStarted().getStringExtra("Zong"));

		// 13 × 3600 × 1000 = 46,800,000 ms makes the file 13 hours old, past the 12-hour limit.
		// The server is asked again, and its Zong value of 9 proves the new reply was used.
		objCache.setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000L);
		objServer.enqueue(new MockResponse().setBody(OK_REPLY.replace("'Zong':'4'", "'Zong':'9'")));
		check("1234512345671");
		assertEquals(1, objServer.getRequestCount());
		assertEquals("9", nextStarted().getStringExtra("Zong"));
	}

	@Test
	public void offlineShowsConnectionToast()
	{
		// With no active network the app shows the connection toast and sends nothing.
		shadowOf((ConnectivityManager)oActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		check("1234512345671");

		assertEquals("Please check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, objServer.getRequestCount());
	}

	@Test
	public void storagePermissionDeniedClosesAndGrantedRestarts()
	{
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String[] sPermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

		CheckSims oDenied = Robolectric.setupActivity(CheckSims.class);
		// With the permission denied, creating the activity asks for WRITE_EXTERNAL_STORAGE.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(oDenied).getLastRequestedPermission().requestedPermissions[0]);
		// PERMISSIONS_DIALOG_BOX is the request code the activity checks for in the result.
		oDenied.onRequestPermissionsResult(CheckSims.PERMISSIONS_DIALOG_BOX, sPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("Requested Permissions are required for this App to Operate Offline.", ShadowToast.getTextOfLatestToast());
		assertTrue(oDenied.isFinishing());

		CheckSims oGranted = Robolectric.setupActivity(CheckSims.class);
		// Intents already queued are discarded, so the next one read is the one that follows the
		// granted result.
		shadowOf(oGranted).clearNextStartedActivities();
		oGranted.onRequestPermissionsResult(CheckSims.PERMISSIONS_DIALOG_BOX, sPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(oGranted.isFinishing());
		// On a grant the activity finishes and starts a new CheckSims.
		assertEquals(CheckSims.class.getName(), shadowOf(oGranted).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void openWebsiteViewsTheSiteFromBothScreens()
	{
		oActivity.findViewById(R.id.tvWebsite).performClick();
		Intent oIntent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, oIntent.getAction());
		assertEquals(Uri.parse("https://www.vendor.example"), oIntent.getData());

		// A CnicNo extra is supplied even though it is empty; SimsDetailTest shows that an empty
		// value hides the CNIC line.
		Intent oDetail = new Intent().putExtra("CnicNo", "");
		SimsDetail oSims = Robolectric.buildActivity(SimsDetail.class, oDetail).setup().get();
		oSims.findViewById(R.id.tvWebsite).performClick();
		oIntent = shadowOf(oSims).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oIntent.getAction());
		assertEquals(Uri.parse("https://www.vendor.example"), oIntent.getData());
	}
}
