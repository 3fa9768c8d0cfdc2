/*
 * Gives the mail nodes one way to report an error through the broker's MbService, and a second way
 * that also throws the error as an MbUserException so the flow stops. A helper turns any
 * Throwable's full stack trace into a String.
 */
package com.ibm.cn.wchao;

import com.ibm.broker.plugin.MbJavaComputeNode;
import com.ibm.broker.plugin.MbService;
import com.ibm.broker.plugin.MbUserException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of the mail nodes: logs errors through the broker's MbService.
 */
public abstract class EmailNode extends MbJavaComputeNode {

	protected void logError(Object source, String methodName, String messageSource,
			String key, String traceText, Object[] inserts) {
		MbService.logError(source, methodName, messageSource, key, traceText, inserts);
	}

	/**
	 * Logs as logError does, then throws an MbUserException made of the same arguments.
	 */
	protected void logErrorGenerateException(Object source, String methodName, String messageSource,
			String key, String traceText, Object[] inserts) throws MbUserException {
		// The entry is logged before the throw, so it is recorded even when a caller catches the
		// exception.
		logError(source, methodName, messageSource, key, traceText, inserts);
		throw new MbUserException(source, methodName, messageSource, key, traceText, inserts);
	}

	protected static String stackTraceToString(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
