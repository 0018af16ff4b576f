package gov.pelraro.utilities;

import android.os.Looper;

public class AndroidAssert {
	// Whether assertions are enabled.
	public static final boolean EA = true;
	
	/**
	 * Assert that we are on the main UI thread, otherwise throw an exception.
	 */
	public static void assertOnMainThread() {
		Thread current = Thread.currentThread();
		Thread actual = Looper.getMainLooper().getThread();
		// Only the main looper's thread passes, so background threads, including other looper
		// threads, fail.
		if (!actual.equals(current)) {
			throw new AssertionError("Expected to be on main thread, but was: "+current);
		}
	}
}
