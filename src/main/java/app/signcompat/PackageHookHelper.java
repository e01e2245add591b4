/*
 * Logs a throwable at error level under the tag sf with its stack trace, and reads a file's
 * length.
 */
package app.signcompat;

import android.util.Log;

import java.io.File;

public class PackageHookHelper
{
	public static void recordThrowable(Throwable throwable)
	{
		Log.e("sf", "recorded before it is thrown", throwable);
	}

	public static void reportException(Exception exception)
	{
		recordThrowable(exception);
	}

	public static long getFileLength(File file)
	{
		return file.length();
	}
}
