/*
 * Turns a raw mail held in the incoming message body into broker messages. It first reads the
 * configured parser settings, then parses the mail bytes with POP3MailHelper. The To, Cc, Bcc and
 * sender addresses and the subject are written under an Email folder in a copied local
 * environment. One output message is then propagated for the body text and one for each
 * attachment, each re-parsed with the chosen domain. A single output assembly is built once and
 * reused for every propagation, so its body and Filename element are overwritten part by part.
 */
package com.ibm.cn.wchao;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbOutputTerminal;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.mail.Message;

public class EmailPOP3_JavaPopulate extends EmailNode {

	/**
	 * These are overwritten from the node's user-defined attributes at the start of every
	 * evaluate, so settings from an earlier message never carry over.
	 */
	private String parserDomain = null;
	private String messageSet = null;
	private String messageFormat = null;
	private String messageType = null;
	private boolean processAttachments = false;
	private boolean processBody = true;

	/**
	 * The named element is created even when addresses is null, so a mail without Cc still yields
	 * an empty Cc element. Two To addresses give a To element with two InternetAddress children.
	 */
	private void populateAddressTree(MbElement root, String elementName, String[] addresses) throws MbException {
		MbElement element = root.createElementAsLastChild(MbElement.TYPE_NAME, elementName, null);
		if (addresses != null) {
			for (int j = 0; j < addresses.length; j++) {
				element.createElementAsLastChild(MbElement.TYPE_NAME, "InternetAddress", addresses[j]);
			}
		}
	}

	public void evaluate(MbMessageAssembly inAssembly) throws MbException {
		parserDomain = (String) getUserDefinedAttribute("ParserDomain");
		messageSet = (String) getUserDefinedAttribute("MessageSet");
		messageType = (String) getUserDefinedAttribute("MessageType");
		messageFormat = (String) getUserDefinedAttribute("MessageFormat");
		// ProcessAttachments and ProcessBody must be set, because the Boolean attribute is unboxed
		// into a boolean field and a null value cannot be.
		processAttachments = (Boolean) getUserDefinedAttribute("ProcessAttachments");
		processBody = (Boolean) getUserDefinedAttribute("ProcessBody");
		// The five recognised names map onto broker domains, for example BLOB becomes NONE and
		// RFH2 becomes MQHRF2C, and they drop set, type and format. Any other value passes through
		// unchanged with its configured set, type and format.
		if ("BLOB".equals(parserDomain)) {
			parserDomain = "NONE";
			messageSet = null;
			messageType = null;
			messageFormat = null;
		} else if ("XML".equals(parserDomain)) {
			parserDomain = "XML";
			messageSet = null;
			messageType = null;
			messageFormat = null;
		} else if ("XMLNS".equals(parserDomain)) {
			parserDomain = "XMLNS";
			messageSet = null;
			messageType = null;
			messageFormat = null;
		} else if ("XMLNSC".equals(parserDomain)) {
			parserDomain = "XMLNSC";
			messageSet = null;
			messageType = null;
			messageFormat = null;
		} else if ("RFH2".equals(parserDomain)) {
			parserDomain = "MQHRF2C";
			messageSet = null;
			messageType = null;
			messageFormat = null;
		}

		MbMessage inMessage = inAssembly.getMessage();
		// The last child of the root is the body. Its whole bitstream is taken as the raw MIME
		// bytes of the mail, which the retrieve node stores there under the NONE domain.
		byte[] inBlob = inMessage.getRootElement().getLastChild().toBitstream(null, null, null, 0, 0, 0);
		InputStream bis = new BufferedInputStream(new ByteArrayInputStream(inBlob));

		Message message = POP3MailHelper.stream2Part(bis);

		// The local environment is copied into a new MbMessage, so the Email folder added below
		// does not alter the input assembly's tree.
		MbMessageAssembly outAssembly = new MbMessageAssembly(
				inAssembly, new MbMessage(inAssembly.getLocalEnvironment()),
				inAssembly.getExceptionList(),
				new MbMessage(inAssembly.getMessage()));
		MbElement emailElement = outAssembly.getLocalEnvironment()
				.getRootElement().createElementAsFirstChild(
						MbElement.TYPE_NAME, "Email", null);
		MbElement recipients = emailElement.createElementAsLastChild(
				MbElement.TYPE_NAME, "Recipients", null);
		populateAddressTree(recipients, "To", POP3MailHelper
				.getToRecipientsInternetAddress(message));
		populateAddressTree(recipients, "Cc", POP3MailHelper
				.getCCRecipientsInternetAddress(message));
		populateAddressTree(recipients, "Bcc", POP3MailHelper
				.getBCCRecipientsInternetAddress(message));
		populateAddressTree(emailElement, "Senders", POP3MailHelper
				.getSenderInternetAddress(message));
		emailElement.createElementAsLastChild(MbElement.TYPE_NAME, "Subject",
				POP3MailHelper.getSubject(message));

		MbOutputTerminal out = getOutputTerminal("out");

		// The body is queued before any attachment, so it is always propagated first and carries
		// no Filename element.
		ArrayList msgList = new ArrayList();
		if (processBody) {
			String body = POP3MailHelper.getBody(message);
			// getBody gives null when the mail has no text body; then only attachments are sent.
			if (body != null)
				msgList.add(body);
		}
		// getAttachments gives null for a mail that is not multipart, and then only the body, if
		// any, is sent.
		if (processAttachments) {
			POP3MailHelper.AttachmentInfo[] attachments = POP3MailHelper
					.getAttachments(message);
			if (attachments != null) {
				for (int i = 0; i < attachments.length; i++) {
					msgList.add(attachments[i]);
				}
			}
		}

		for (Iterator iter = msgList.iterator(); iter.hasNext();) {
			MbMessage outMessage = outAssembly.getMessage();
			String text = null;
			Object msg = iter.next();
			if (msg instanceof String) {
				text = (String) msg;
			} else if (msg instanceof POP3MailHelper.AttachmentInfo) {
				text = ((POP3MailHelper.AttachmentInfo) msg).attachment;
				// Filename is created for the first attachment and overwritten for each later one,
				// so each propagation shows the name of the part it carries.
				MbElement fnElem = emailElement
						.getFirstElementByPath("Filename");
				if (fnElem == null) {
					emailElement.createElementAsLastChild(
							MbElement.TYPE_NAME, "Filename",
							((POP3MailHelper.AttachmentInfo) msg).fileName);
				} else {
					fnElem.setValue(((POP3MailHelper.AttachmentInfo) msg).fileName);
				}
			}

			// Replace the message body with the parsed text of this part
			outMessage.getRootElement().getLastChild().detach();
			// getBytes encodes with the JVM default charset. The new body is parsed with the
			// domain, type, set and format worked out at the top of evaluate.
			outMessage.getRootElement()
					.createElementAsLastChildFromBitstream(text.getBytes(),
							parserDomain, messageType, messageSet,
							messageFormat, 0, 0, 0);
			
			out.propagate(outAssembly);
		}
	}
}
