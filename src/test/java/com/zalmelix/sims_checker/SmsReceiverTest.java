/*
 * Robolectric tests for the SMS receiver. receive builds a raw GSM deliver PDU, sends it as an
 * ordered SMS_RECEIVED broadcast, idles the main looper and returns the activity that was started,
 * if any. A reply from 668 is paired with the CNIC stored in 668.json, summed per network, cached
 * as that CNIC's JSON and shown in SimsDetail. Other senders are ignored and the broadcast still
 * reaches other receivers.
 */
package com.zalmelix.sims_checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest
{
	private final Application objApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		// Both tests count or look for files in this directory, so it starts empty.
		File objDir = new File(CheckSims.sAppDir);
		objDir.mkdirs();
		for (File objFile : objDir.listFiles())
			objFile.delete();
	}

	/** Delivers a GSM SMS-DELIVER with a UCS2 body from the 3-digit sender, as the system does. */
	private Intent receive(String sSender, String sBody)
	{
		// UTF-16BE gives the big-endian two-byte units that UCS2 user data uses.
		byte[] bBody = sBody.getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream objPdu = new ByteArrayOutputStream();
		// A zero-length service-centre field, then the deliver first octet.
		objPdu.write(0x00);
		objPdu.write(0x04);
		// Address length in digits, then the type-of-address byte and the digits as swapped
		// semi-octets padded with F. "668" becomes 0x66 (6<<4 | 6) and then 0xF8 (0xF0 | 8).
		objPdu.writeBytes(new byte[] { 0x03, (byte)0x81, (byte)((sSender.charAt(1) - '0') << 4 | (sSender.charAt(0) - '0')), (byte)(0xF0 | (sSender.charAt(2) - '0')) });
		// Protocol id 0, data coding 0x08 (UCS2), then a fixed 7-byte timestamp.
		objPdu.writeBytes(new byte[] { 0x00, 0x08, 0x62, 0x21, 0x11, 0x21, 0x00, 0x00, 0x00 });
		// For UCS2 the user-data length counts bytes, not characters.
		objPdu.write(bBody.length);
		objPdu.writeBytes(bBody);

		Intent oIntent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		oIntent.putExtra("pdus", new Object[] { objPdu.toByteArray() });
		oIntent.putExtra("format", "3gpp");
		// Ordered, so receivers run by priority and one could abort the broadcast.
		// messageFromAnotherSenderOpensNothingAndGoesOn relies on this.
		objApp.sendOrderedBroadcast(oIntent, null);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(objApp).getNextStartedActivity();
	}

	@Test
	public void replyFrom668IsSummedCachedAndShown() throws Exception
	{
		File objStored = new File(CheckSims.sAppDir, "668.json");
		try (FileWriter objWriter = new FileWriter(objStored)) { objWriter.write("1234512345671\n"); }

		// Each network's comma-separated values are summed, with non-numbers skipped and an empty
		// list giving 0. So 1,2 → 3, 0,1 → 1, x,3 → 3, nothing → 0 and 4 → 4.
		Intent oIntent = receive("668", "Mobilink:1,2; Telenor:0,1; Ufone:x,3; Warid:; Zong:4");

		assertEquals(SimsDetail.class.getName(), oIntent.getComponent().getClassName());
		assertEquals("1234512345671", oIntent.getStringExtra("CnicNo"));
		assertEquals("3", oIntent.getStringExtra("Mobilink"));
		assertEquals("1", oIntent.getStringExtra("Telenor"));
		assertEquals("3", oIntent.getStringExtra("Ufone"));
		assertEquals("0", oIntent.getStringExtra("Warid"));
		assertEquals("4", oIntent.getStringExtra("Zong"));
		// The stored CNIC is used once, and its file is deleted.
		assertFalse(objStored.exists());
		// The cache uses the same single-quoted shape as a server reply, so a later check within
		// twelve hours can reuse it.
		assertEquals("{'Status':'OK','Message':'','Mobilink':'3','Telenor':'1','Ufone':'3','Warid':'0','Zong':'4'}",
				Common.getFileContents(CheckSims.sAppDir + "/1234512345671.json"));

		// With no stored number, a later reply is kept under an empty name.
		assertEquals("", receive("668", "Mobilink:1,1").getStringExtra("CnicNo"));
		// The cache name is the CNIC plus ".json", so an empty CNIC leaves just ".json".
		assertTrue(new File(CheckSims.sAppDir, ".json").exists());
	}

	@Test
	public void messageFromAnotherSenderOpensNothingAndGoesOn()
	{
		// A messaging app below this receiver's priority must still get the text.
		final int[] iDelivered = { 0 };
		objApp.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) { iDelivered[0]++; }
		}, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		// Sender 669 is not 668. Nothing opens and no file is written.
		assertNull(receive("669", "Mobilink:1,2"));
		assertEquals(0, new File(CheckSims.sAppDir).listFiles().length);
		// The other receiver got the message exactly once, so the broadcast was not aborted.
		assertEquals(1, iDelivered[0]);
	}
}
