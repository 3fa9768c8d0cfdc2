// Stand-in for the broker's Java plug-in API, which is the host program and is not rebuilt here.
package com.ibm.broker.plugin;

public class MbOutputTerminal {
	private MbJavaComputeNode target;

	/** Wires this terminal to the node that the host runs next. */
	public void connect(MbJavaComputeNode node) {
		target = node;
	}

	/** Hands the assembly to the wired node; with nothing wired it is dropped. */
	public void propagate(MbMessageAssembly assembly) throws MbException {
		if (target != null) {
			target.evaluate(assembly);
		}
	}
}
