/*
 * Turns an incoming text from sender 668 into the same JSON form the server returns. It sums two
 * numbers per network from the text and takes the CNIC number from a cache file named after the
 * sender. It then writes the result as that CNIC's cache file and opens SimsDetail with the
 * values. Texts from other senders are left untouched.
 */
package com.zalmelix.sims_checker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SmsReceiver extends BroadcastReceiver
{
	@Override
    public void onReceive(Context context, Intent intent)
    {
    	Bundle objBundle = intent.getExtras();
    	if (objBundle != null)
    	{
    		// Each element is the raw PDU of one message part; on M and later, the format extra
    		// tells createFromPdu how to decode it.
    		Object[] objMessages = (Object[])objBundle.get("pdus");
  
    		for (int i = 0 ; i < objMessages.length ; i++)
    		{
   				SmsMessage oInMessage;
   				
   				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
   					oInMessage = SmsMessage.createFromPdu((byte[])objMessages[i], objBundle.getString("format"));
   				else
   					oInMessage = SmsMessage.createFromPdu((byte[])objMessages[i]);

   				String sInSender = oInMessage.getOriginatingAddress();
    			String sInMessage = oInMessage.getMessageBody();
    			
    			// The sender must equal 668, ignoring case, and the body must be present; any
    			// other message is skipped.
    			if ("668".equalsIgnoreCase(sInSender) && sInMessage != null)
    			{
    				String[] sMessages = sInMessage.split("; ");
    				
    				String sCnicNo = "";
    				String sMobilink = "";
    				String sTelenor = "";
    				String sUfone = "";
    				String sWarid = "";
    				String sZong = "";
    				
    				// Segments map by position to the five network values in the order they are
    				// assigned below, and the label before each colon is ignored. For 'A:2,1;
    				// B:0,3' the first value is 3, the second is 3, and the other three are 0.
    				for (int j = 0; j < 5; j++)
					{
						int iTotal = 0;

						if (j < sMessages.length)
						{
							String[] sNumbers = sMessages[j].split(":");

							if (sNumbers.length > 1)
							{
								String[] sStatus = sNumbers[1].split(",");

								// A number that is missing or is not an integer adds nothing, so
								// 'A:4' gives 4 and 'A:x,2' gives 2.
								try { iTotal += Integer.valueOf(sStatus[0]); }
								catch (Exception e) {}
								try { iTotal += Integer.valueOf(sStatus[1]); }
								catch (Exception e) {}
							}
						}
						
						if (j == 0) sMobilink = String.valueOf(iTotal);
						if (j == 1) sTelenor = String.valueOf(iTotal);
						if (j == 2) sUfone = String.valueOf(iTotal);
						if (j == 3) sWarid = String.valueOf(iTotal);
						if (j == 4) sZong = String.valueOf(iTotal);
					}
    				
    				// Generate JSON Response
    				String sJson = "{" +
    						"'Status':'OK'," +
    						"'Message':''," +
    						"'Mobilink':'" + sMobilink + "'," +
    						"'Telenor':'" + sTelenor + "'," +
    						"'Ufone':'" + sUfone + "'," +
    						"'Warid':'" + sWarid + "'," +
    						"'Zong':'" + sZong + "'" +
    					"}";
    				
    				// Read CNIC Info from Cache
    				String sFile = CheckSims.sAppDir + File.separator + sInSender + ".json";

    				File objFile = new File(sFile);
    				if (objFile.exists())
    				{
    					// The file's whole contents become the CNIC. Without the file, the CNIC
    					// stays empty, the output is written to .json, and SimsDetail hides the
    					// CNIC row.
    					String sContents = Common.getFileContents(sFile);
    					if (sContents != null)
    						sCnicNo = sContents;
    				}

    				// Deleted after reading, so a later reply does not pick up this CNIC again.
    				objFile.delete();

    				// Write Result to Cache
					try
					{
						File objDir = new File(CheckSims.sAppDir);
						objDir.mkdirs();

						File objOutFile = new File(objDir, sCnicNo + ".json");

						BufferedWriter objWriter = new BufferedWriter(new FileWriter(objOutFile));
						try
						{
							objWriter.append(sJson);
							objWriter.newLine();
						}
						finally { objWriter.close(); }
					}
					catch (IOException e) { e.printStackTrace(); new File(CheckSims.sAppDir, sCnicNo + ".json").delete(); }

					Intent oOutIntent = new Intent();
			    	oOutIntent.setClassName(context.getPackageName(), "com.zalmelix.sims_checker.SimsDetail");
			    	oOutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	oOutIntent.putExtra("CnicNo", sCnicNo);
			    	oOutIntent.putExtra("Mobilink", sMobilink);
			    	oOutIntent.putExtra("Telenor", sTelenor);
			    	oOutIntent.putExtra("Ufone", sUfone);
			    	oOutIntent.putExtra("Warid", sWarid);
			    	oOutIntent.putExtra("Zong", sZong);			    	
			    	context.getApplicationContext().startActivity(oOutIntent);  

			    	// Only a reply from 668 stops the ordered broadcast; other texts go on to other apps.
			    	this.abortBroadcast();
    			}
    		}
    	}
    }
}
