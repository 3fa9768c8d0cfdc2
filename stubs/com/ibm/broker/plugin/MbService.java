// Stand-in for the broker's Java plug-in API, which is the host program and is not rebuilt here.
package com.ibm.broker.plugin;

import java.util.ResourceBundle;

public class MbService {
	/** Writes the text of messageKey in the bundle messageSource, inserts put in for %1, %2..., to stderr. */
	public static void logError(Object source, String methodName, String messageSource,
			String messageKey, String traceText, Object[] inserts) {
		String text = ResourceBundle.getBundle(messageSource).getString(messageKey);
		for (int i = inserts.length; i > 0; i--) {
			text = text.replace("%" + i, String.valueOf(inserts[i - 1]));
		}
		// The broker's logError writes to the system event log, not stderr.
		System.err.println(methodName + ": " + text);
	}
}
