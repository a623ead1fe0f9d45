/*
 * Static file-system helpers: an existence check, a whole-file read and a recursive delete.
 */
package com.ellelor.communication.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	/** The whole file; an unreadable file gives no bytes. */
	public static byte[] getByteArrayFromFile(File file) {
		// The buffer is sized from the file length before the file is opened.
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// If the file holds fewer bytes than the buffer, readFully throws an IOException, and
			// the caller gets the empty array.
			in.readFully(data);
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
		return data;
	}

	/** Deletes the directory with everything in it; true when it is gone. */
	public static boolean deleteDirWihtFile(File dir) {
		// listFiles gives null for a plain file, which ends the recursion.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteDirWihtFile(f);
			}
		}
		// Also true when the path did not exist to begin with.
		return dir.delete() || !dir.exists();
	}
}
