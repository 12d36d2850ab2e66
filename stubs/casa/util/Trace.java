// Stand-in for CASA's casa.util.Trace: logs to standard error and never throws.
package casa.util;

public class Trace {

	public static void log(String tag, String msg) {
		log(tag, msg, null);
	}

	public static void log(String tag, String msg, Throwable t) {
		System.err.println("[" + tag + "] " + msg + (t == null ? "" : ": " + t));
	}
}
