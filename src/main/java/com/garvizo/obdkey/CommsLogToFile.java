/*
 * Writes fixed markers to files under the app's data directory: one method appends to a text log,
 * the other creates a subdirectory and rewrites a file there.
 */
package com.garvizo.obdkey;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class CommsLogToFile {
	
	

	public void OutToFileText() {
		try {
			File root = new File("/data/data/com.garvizo.obdkey");
			String strLogFileName = "OBDKeyMobileLog" + ".txt";
			File logFile = new File(root, strLogFileName);
			// The true flag appends, so each call adds to the log instead of replacing it.
			FileWriter logFileWriter = new FileWriter(logFile, true);
			BufferedWriter out = new BufferedWriter(logFileWriter);
			String strMarker = ">>>" + "Test 1234";
			out.write("\r\n\r\n");
			out.write(strMarker);
			out.close();
			logFileWriter.close();

		} catch (IOException e) {
		}
		
	}
	
	protected void saveFileText() {
		try {
			new File("/data/data/com.garvizo.obdkey/files/subdir").mkdirs();

			File f=new File("/data/data/com.garvizo.obdkey/files/subdir/MyFile.txt");
			f.createNewFile();
			if (!f.exists())  f.createNewFile(); //if file does not exists, try to create it

			FileOutputStream out = new FileOutputStream(f);
			DataOutputStream dos=new DataOutputStream(out);

			// writeChars emits each char as two bytes, high byte first, so the file is not
			// single-byte text.
			dos.writeChars("helloworld...");
			dos.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
