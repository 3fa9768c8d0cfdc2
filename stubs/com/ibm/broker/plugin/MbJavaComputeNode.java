// Stand-in for the broker's Java plug-in API, which is the host program and is not rebuilt here.
package com.ibm.broker.plugin;

import java.util.HashMap;
import java.util.Map;

public abstract class MbJavaComputeNode {
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Map<String, MbOutputTerminal> terminals = new HashMap<String, MbOutputTerminal>();

	public MbJavaComputeNode() {
		terminals.put("out", new MbOutputTerminal());
		terminals.put("alternate", new MbOutputTerminal());
		terminals.put("failure", new MbOutputTerminal());
	}

	public abstract void evaluate(MbMessageAssembly assembly) throws MbException;

	/** How the host sets a user-defined property of the node. */
	public void setUserDefinedAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getUserDefinedAttribute(String name) {
		return attributes.get(name);
	}

	public MbOutputTerminal getOutputTerminal(String name) {
		return terminals.get(name);
	}
}
