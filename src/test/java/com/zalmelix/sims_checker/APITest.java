/*
 * Robolectric tests for two helpers. One posts a CNIC to a loopback port whose listener has just
 * been closed and expects the time-out error JSON back. The other writes a temp file and reads it
 * back through Common.getFileContents, then reads it again after deleting it.
 */
package com.zalmelix.sims_checker;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APITest
{
	@Test
	public void postToRefusingAddressGivesErrorJson() throws Exception
	{
		int iPort;
		// Binding to port 0 picks a free port, and closing the socket at once leaves nothing
		// listening there when the POST runs.
		try (ServerSocket objSocket = new ServerSocket(0)) { iPort = objSocket.getLocalPort(); }

		ContentValues oData = new ContentValues();
		oData.put("CNIC", "1234512345671");
		assertEquals("{'Status':'ERROR','Message':'Request failed due to time-out. please try again'}",
				API.POST("http://127.0.0.1:" + iPort + "/android/sims-checker.php", oData));
	}

	@Test
	public void getFileContentsJoinsTrimmedLinesOrGivesEmpty() throws Exception
	{
		File objFile = File.createTempFile("contents", ".json");
		try (FileWriter objWriter = new FileWriter(objFile)) { objWriter.write(" ab \n cd \n"); }

		// " ab \n cd \n" becomes "abcd" because each line is trimmed and the lines are joined with
		// no separator. Reading the same path once the file is deleted gives "".
		assertEquals("abcd", Common.getFileContents(objFile.getPath()));
		objFile.delete();
		assertEquals("", Common.getFileContents(objFile.getPath()));
	}
}
