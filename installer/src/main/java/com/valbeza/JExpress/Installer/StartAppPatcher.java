package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;

import java.io.RandomAccessFile;

/** Puts the name of a menu item's properties file into its copy of the Windows launcher.
*	The launcher reserves a field for it: FieldMarker followed by NUL padding. The name is
*	written over the field, NUL-terminated; a launcher without the field, or a name too long
*	for it, is reported to the error log and left as it is.
*/
public class StartAppPatcher
{
	public static final String FieldMarker = "[$StartAppProperties]";

	public StartAppPatcher(Log errorLog, String launcherPath, String propertiesFilename)
	{
		try {
			RandomAccessFile launcher = new RandomAccessFile(launcherPath, "rw");
			// The whole launcher is read into memory, so its length must fit in an int.
			byte[] contents = new byte[(int) launcher.length()];
			launcher.readFully(contents);
			// ISO8859_1 gives one byte per character, so the lengths below are character counts.
			byte[] marker = FieldMarker.getBytes("ISO8859_1");
			byte[] name = propertiesFilename.getBytes("ISO8859_1");
			int start = indexOf(contents, marker);
			if (start < 0)
			{
				errorLog.write(launcherPath + " has no field for the properties file name");
			}
			else
			{
				// the field runs to the end of the NUL padding
				int end = start + marker.length;
				while (end < contents.length && contents[end] == 0)
				{
					end++;
				}
				// The field is the marker plus its padding, and the name with its NUL must fit:
				// the 21-byte marker and 10 NULs hold a name of up to 30 bytes.
				if (name.length + 1 > end - start)
				{
					errorLog.write(propertiesFilename + " is too long for the field of " + launcherPath);
				}
				else
				{
					// Only the first occurrence is written over; field bytes after the NUL keep
					// their value.
					launcher.seek(start);
					launcher.write(name);
					launcher.write(0);
				}
			}
			launcher.close();
		} catch (Exception e) {
			errorLog.write("Unable to patch " + launcherPath);
			errorLog.write(e);
		}
	}

	static int indexOf(byte[] contents, byte[] marker)
	{
		// Returns -1 when the marker is longer than the contents.
		for (int i = 0; i + marker.length <= contents.length; i++)
		{
			int j = 0;
			while (j < marker.length && contents[i + j] == marker[j])
			{
				j++;
			}
			if (j == marker.length)
			{
				return i;
			}
		}
		return -1;
	}
}
