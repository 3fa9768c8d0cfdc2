// Stand-in for the broker's Java plug-in API, which is the host program and is not rebuilt here.
package com.ibm.broker.plugin;

public class MbException extends Exception {
	public MbException(String message) {
		super(message);
	}
}
