// Stand-in for the broker's Java plug-in API, which is the host program and is not rebuilt here.
package com.ibm.broker.plugin;

public class MbMessageAssembly {
	private final MbMessage localEnvironment;
	private final MbMessage exceptionList;
	private final MbMessage message;

	/**
	 * The first argument is ignored here; the broker takes the global environment from that
	 * assembly.
	 */
	public MbMessageAssembly(MbMessageAssembly assembly, MbMessage localEnvironment,
			MbMessage exceptionList, MbMessage message) {
		this.localEnvironment = localEnvironment;
		this.exceptionList = exceptionList;
		this.message = message;
	}

	public MbMessage getMessage() {
		return message;
	}

	public MbMessage getLocalEnvironment() {
		return localEnvironment;
	}

	public MbMessage getExceptionList() {
		return exceptionList;
	}
}
