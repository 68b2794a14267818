/*
 * Sends form-encoded POST requests through one shared OkHttp client and returns the reply body as
 * a string. The client is built on first use and kept in a static field, so every call reuses its
 * timeouts. Any failure becomes a single-quoted JSON error string, in the same shape callers parse
 * for a normal reply.
 */
package com.zalmelix.sims_checker;

import android.content.ContentValues;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class API
{
	/**
	 * Shared by all calls; it stays null until the first POST or API() call builds it.
	 */
	private static OkHttpClient			objClient;

	// ***********************************************************************

	public void API()
	{
		if (objClient == null)
		{
			OkHttpClient.Builder objBuilder = new OkHttpClient.Builder();

			objBuilder.connectTimeout(10, TimeUnit.SECONDS);
			objBuilder.writeTimeout(60, TimeUnit.SECONDS);
			objBuilder.readTimeout(300, TimeUnit.SECONDS);

			objClient = objBuilder.build();
		}
	}

	// ***********************************************************************

	public static String POST(String sUrl, ContentValues cvData)
	{
		if (objClient == null)
		{
			OkHttpClient.Builder objBuilder = new OkHttpClient.Builder();

			// Connecting gives up after 10 s, sending after 60 s, and waiting for the reply after
			// 300 s.
			objBuilder.connectTimeout(10, TimeUnit.SECONDS);
			objBuilder.writeTimeout(60, TimeUnit.SECONDS);
			objBuilder.readTimeout(300, TimeUnit.SECONDS);

			objClient = objBuilder.build();
		}

		try
		{
			if (cvData == null)
				cvData = new ContentValues();

			FormBody.Builder objFormData = new FormBody.Builder();

			// Each value is sent as its toString text; a null value throws here and ends in the
			// catch.
			for (Map.Entry<String, Object> oEntry : cvData.valueSet())
				objFormData.add(oEntry.getKey(), oEntry.getValue().toString());

			Request objRequest = new Request.Builder().url(sUrl).post(objFormData.build()).build();
			Response objResponse = objClient.newCall(objRequest).execute();

			return objResponse.body().string();
		}
		catch (Exception e) { return "{'Status':'ERROR','Message':'Request failed due to time-out. please try again'}"; }
	}

	// ***********************************************************************
}
