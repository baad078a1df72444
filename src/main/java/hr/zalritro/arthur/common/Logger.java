/*
 * Thin wrappers over android.util.Log that write every entry under the tag "navapp" and drop null
 * messages without logging. Overloads that take a source prefix the message with the source's
 * simple class name, formatted with Locale.US, so source must not be null. The three-argument
 * logError also passes the throwable, so its stack trace is logged.
 */
package hr.zalritro.arthur.common;

import android.util.Log;

import java.util.Locale;

public final class Logger {

	public static void logDebug(Object source,String message) {
		if (message != null)
			Log.d("navapp", String.format(Locale.US,"%s: %s", source.getClass().getSimpleName(), message ));  
	}
	
	public static void logDebug(String message) {
		if (message != null)
			Log.d("navapp", message);  
	}

	public static void logWarn(String message) {
		if (message != null)
			Log.w("navapp", message);  
	}

	public static void logWarn(Object source, String message) {
		if (message != null)
			Log.w("navapp",String.format(Locale.US,"%s: %s", source.getClass().getSimpleName(), message ));  
	}

	public static void logError(String message) {
		if (message != null)
			Log.e("navapp", message);  
	}

	public static void logError(Object source, String message) {
		if (message != null)
			Log.e("navapp",String.format(Locale.US,"%s: %s", source.getClass().getSimpleName(), message ));  
	}

	public static void logError(Object source, String message, Throwable throwable) {
		if (message != null)
			Log.e("navapp", String.format(Locale.US,"%s: %s", source.getClass().getSimpleName(), message ), throwable);  
	}

}
