// Stand-in for the broker's Java plug-in API, which is the host program and is not rebuilt here.
package com.ibm.broker.plugin;

public class MbUserException extends MbException {
	public MbUserException(Object source, String methodName, String messageSource,
			String messageKey, String traceText, Object[] inserts) {
		// Only traceText is kept in this stub; the broker's exception also keeps the message
		// source, key and inserts.
		super(traceText);
	}
}
