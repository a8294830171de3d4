/*
 * Holds one bus message: its text, whether it was received, sent or an error, and whether a prompt
 * character ended it.
 */
package can;

import app.route.CrashHandler;

public class BusData {
	public String text       = null;
	public Type2 type        = Type2.ERROR;
	public boolean prompt    = false;

	public enum Type2 {
		ERROR,
		TX,
		RX,
		RX_MONITORED
	}

	public BusData(String text, Type2 type, boolean prompt) {
		CrashHandler.logDebug("BusData", "BusData()");
		this.text = text;
		this.type = type;
		this.prompt = prompt;
	}
}
