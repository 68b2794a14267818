/*
 * Static helpers used by CheckSims and SmsReceiver: a network check and a text-file reader for the
 * JSON cache files.
 */
package com.zalmelix.sims_checker;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public abstract class Common extends Activity
{
	public static boolean isOnline(Context objContext)
    {
        try
        {
            ConnectivityManager objConnectivityManager = (ConnectivityManager)objContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Counts as online only when a connectivity service exists and its active network is
            // both available and connected; any exception counts as offline.
            if (objConnectivityManager!=null && objConnectivityManager.getActiveNetworkInfo()!= null && objConnectivityManager.getActiveNetworkInfo().isAvailable() && objConnectivityManager.getActiveNetworkInfo().isConnected())
                return true;
        }
        catch (Exception e) {}

        return false;
    }
	
	// ***********************************************************************
	
	public static boolean isOffline(Context objContext)
    {
		return !isOnline(objContext);
    }
	
    // ***********************************************************************

    public static String getFileContents(String sFile)
    {
    	// Any read failure, including a missing file, returns an empty string rather than null.
    	try
    	{
    		BufferedReader objReader = new BufferedReader(new FileReader(sFile));
       
    		String sLine;
    		String sContent = "";
    	    	    
    		sLine = objReader.readLine();
    	    	    	
    		while (sLine != null)
    		{
    			// Lines are trimmed and joined with no separator, so the lines ' ab ' and 'cd'
    			// read back as 'abcd'.
    			sContent += sLine.trim();
    			sLine = objReader.readLine();
    		}
    	    	    
    		objReader.close();
    	    	    	
    		return sContent;
    	}
    	catch (IOException e) { return ""; }
    }
	
	// ***********************************************************************
}
