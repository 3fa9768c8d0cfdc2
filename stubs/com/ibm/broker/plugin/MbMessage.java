// Stand-in for the broker's Java plug-in API, which is the host program and is not rebuilt here.
package com.ibm.broker.plugin;

public class MbMessage {
	private final MbElement root;

	public MbMessage() {
		root = new MbElement("Root", null);
	}

	/** A deep copy of the other message's tree. */
	public MbMessage(MbMessage other) {
		root = other.root.copy();
	}

	public MbElement getRootElement() {
		return root;
	}

	public void clearMessage() {
		root.children.clear();
	}
}
