/*
 * Checks that constructing a StartAppPatcher writes a name, ended by a NUL, into the field that
 * starts at FieldMarker in a launcher file. The field spans the marker plus the 8 NULs after it. A
 * name that does not fit leaves the file unchanged.
 */
package com.valbeza.JExpress.Installer;

import static org.junit.Assert.assertEquals;

import com.valbeza.io.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartAppPatcherTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A launcher holding the field, FieldMarker and 8 NULs, between other bytes. */
	File launcher() throws Exception
	{
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		// The bytes before and after the field show that only the field itself is overwritten.
		out.write("MZ..".getBytes("ISO8859_1"));
		out.write(StartAppPatcher.FieldMarker.getBytes("ISO8859_1"));
		out.write(new byte[8]);
		out.write("end".getBytes("ISO8859_1"));
		out.close();
		return file;
	}

	static String contents(File file) throws Exception
	{
		RandomAccessFile in = new RandomAccessFile(file, "r");
		byte[] bytes = new byte[(int) in.length()];
		in.readFully(bytes);
		in.close();
		// ISO8859_1 maps each byte to exactly one character, so comparing strings compares the
		// bytes.
		return new String(bytes, "ISO8859_1");
	}

	@Test
	public void theNameIsWrittenNulTerminatedIntoTheFieldWhenItFits() throws Exception
	{
		File file = launcher();
		// the longest name that fits: the field's length less the NUL
		String name = "JExpress/MyApplication.props";
		// The name is 28 characters, so the field is 29 bytes and FieldMarker is 21 characters
		// long.
		assertEquals(StartAppPatcher.FieldMarker.length() + 8 - 1, name.length());
		new StartAppPatcher(new Log("test"), file.getPath(), name);
		assertEquals("MZ.." + name + "\0end", contents(file));

		File other = launcher();
		String before = contents(other);
		// One character too many leaves the file identical byte for byte.
		new StartAppPatcher(new Log("test"), other.getPath(), name + "x");
		assertEquals(before, contents(other));
	}
}
