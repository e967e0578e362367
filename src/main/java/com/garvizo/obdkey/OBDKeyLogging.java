/*
 * Writes a diagnostics log in the app's data directory, opened on the first Log or LogBytes call.
 * Opening truncates the file and writes a dated banner and build line; every entry starts with a
 * minutes:seconds stamp. m_bLogOpened gates opening and closing, so after CloseLog the next write
 * reopens and empties the file.
 */
package com.garvizo.obdkey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class OBDKeyLogging {

	// object to write the logfile
	OutputStream m_logWriter=null;
	
	private boolean m_bLogOpened = false;

	/**
	 * Zero-pads one-digit values for the stamps: 7 gives "07", 12 stays "12".
	 */
	private static String pad(int c) {
	  if (c >= 10) return String.valueOf(c);
	  else return "0" + String.valueOf(c);
	}
	
	
	private String GetDateTimeFmt()
	{
        // Get time, construct timestamp string
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1; month and day are left unpadded.
        return "" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.YEAR) + " " +
        	pad(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + pad(calendar.get(Calendar.MINUTE));
	}
	
	private String GetTimeFmt()
	{
        // Get time, construct timestamp string
        Calendar calendar = Calendar.getInstance();
        // Minute and second only: minute 3, second 9 gives "03:09".
        return ""  + pad(calendar.get(Calendar.MINUTE)) + ":" + pad(calendar.get(Calendar.SECOND));
	}
	
	private void OpenLog()
	{
  		// In the app's data directory, where CommsLogToFile writes too.
  		File logFile = new File("/data/data/com.garvizo.obdkey", "OBDKeyDiagnostics.Log");
		m_logWriter = null;
  		try 
  		{
  			m_logWriter = new FileOutputStream(logFile);
  			
  			m_logWriter.write("----------------------------\n\r".getBytes());
  			m_logWriter.write(GetDateTimeFmt().getBytes());
  			m_logWriter.write("\n\r----------------------------\n\r".getBytes());

  			m_logWriter.write("-----Build 30092010 002-----\n\r".getBytes());

  			m_logWriter.flush();
  			
   		} 
  		catch (Exception e)
  		{
  			e.printStackTrace(System.err);
  		}
	}
	
	private void Log(String log_entry)
	{
		// if not yet opened, open it
		if (m_bLogOpened == false)
		{
			OpenLog();
			// The flag is set even when opening failed; m_logWriter is then null, and later writes
			// throw inside their try blocks and are dropped.
			m_bLogOpened = true;
		}
		
  		try 
  		{
 			m_logWriter.write(GetTimeFmt().getBytes());
 			m_logWriter.write(log_entry.getBytes());
 			m_logWriter.write("\n\r".getBytes());
  			m_logWriter.flush();
        } 
        catch(Exception ex) 
        {
        }
	}	

	private void LogBytes(byte[] seq, int start, int end)
	{
		// if not yet opened, open it
		if (m_bLogOpened == false)
		{
			OpenLog();
			m_bLogOpened = true;
		}
  		
  		try 
  		{
 			m_logWriter.write(GetTimeFmt().getBytes());
 			// Writes end minus start bytes from index start, so end is exclusive; unlike Log, no
 			// line break or flush follows.
 			m_logWriter.write(seq, start, (end-start));
        } 
        catch(Exception ex) 
        {
        }
	}
	
	private void LogBytes(byte[] seq, int end)
	{
		LogBytes(seq, 0, end);
	}
	
	private void CloseLog()
	{
		if (m_bLogOpened == true)
		{
	  		try {
				m_logWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_bLogOpened = false;
		}
	}
}
