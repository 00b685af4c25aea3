/*
 * Loads a raw Android resource as text and returns it as one String, so shader source kept in text
 * files can be used.
 */
package com.norberen.surface3dlite;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 
 * Reads in a raw text file and returns a String so we can use shaders stored in
 * text files.
 * 
 */
public class RawResourceReader {
	public static String readTextFileFromRawResource(
			final Context context, final int resourceId) {
		final InputStream inputStream = context.getResources()
				.openRawResource(resourceId);
		final InputStreamReader inputStreamReader = new InputStreamReader(
				inputStream);
		final BufferedReader bufferedReader = new BufferedReader(
				inputStreamReader);

		String nextLine;
		final StringBuilder body = new StringBuilder();

		try {
			// readLine strips line terminators, so each line is re-ended with '\n'; an empty
			// resource yields an empty string.
			while ((nextLine = bufferedReader.readLine()) != null) {
				body.append(nextLine);
				body.append('\n');
			}
		} catch (IOException e) {
			// A read failure returns null, not partial text; the finally block still closes the
			// reader.
			return null;
		} finally {
			try {
				// Closing the BufferedReader also closes the wrapped reader and resource stream;
				// errors on close are ignored.
				bufferedReader.close();
			} catch (IOException e) {
			}
		}

		return body.toString();
	}
}
