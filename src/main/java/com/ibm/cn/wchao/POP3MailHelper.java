/*
 * Wraps JavaMail for POP3 access and MIME parsing. An instance holds one store and folder: connect
 * opens them, receive lists the messages and disconnect closes them with expunge. Static helpers
 * pull addresses, subject, body text and text-decoded attachments from a Message, and convert
 * between a Message and a byte stream. Nearly every method catches checked exceptions, prints them
 * and returns null, so callers test results for null. msg2Stream rethrows instead. The static
 * block registers content handlers once, when the class loads.
 */
package com.ibm.cn.wchao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class POP3MailHelper {
	/**
	 * Holds the part's file name and its content read as text.
	 */
	public static class AttachmentInfo {
		public String fileName = null;
		public String attachment = null;
	}

	private Store store = null;
	private Folder folder = null;

	static {
		// Create and add the new handlers to the map
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
		// Maps these MIME types to handler classes so getContent can return text and Multipart
		// objects. getBody and getAttachments inspect those objects.
		mc
				.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc
				.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc
				.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		CommandMap.setDefaultCommandMap(mc);
	}

	public POP3MailHelper() {
	}

	/**
	 * Failures are not thrown. The trace is printed and the store closed, so callers learn of them
	 * only through isConnected or isOpen returning false.
	 */
	public void connect(String popServer, String popUser, String popPassword,
			String folderName, boolean readOnly) {
		try {
			Properties props = System.getProperties();
			// The default session is created once from the system properties and shared with
			// getSession; later calls return the same session.
			Session session = Session.getDefaultInstance(props, null);

			store = session.getStore("pop3");
			store.connect(popServer, popUser, popPassword);
			folder = store.getDefaultFolder();
			if (folder == null) {
				throw new Exception("No default folder");
			}
			// A POP3 store exposes a single folder, INBOX, so folderName must name it.
			folder = folder.getFolder(folderName);
			if (folder == null) {
				throw new Exception("No POP3 INBOX");
			}
			// The retrieve node passes false here. READ_WRITE is required for DELETED flags to be
			// expunged when disconnect closes the folder.
			folder.open(readOnly ? Folder.READ_ONLY : Folder.READ_WRITE);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if (store != null)
					store.close();
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

	/**
	 * close(true) expunges flagged messages. If it throws, the store close is skipped and the
	 * error only printed. The fields are kept, and isConnected and isOpen report their live state
	 * afterwards.
	 */
	public void disconnect() {
		try {
			if (folder != null) {
				folder.close(true);
			}
			if (store != null) {
				store.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isConnected() {
		if (store != null && store.isConnected()) {
			return true;
		}

		return false;
	}

	public boolean isOpen() {
		if (folder != null && folder.isOpen()) {
			return true;
		}

		return false;
	}

	public static Session getSession() {
		return Session.getDefaultInstance(System.getProperties());
	}

	/**
	 * Returns null when connect never set a folder or listing fails. Otherwise it returns an
	 * array, which may be empty.
	 */
	public Message[] receive() {
		Message[] messages = null;
		try {
			if (folder != null) {
				messages = folder.getMessages();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return messages;
	}

	/**
	 * Returns only the bare address of each sender, without display names. It gives null when
	 * there is no From header or reading fails, and every entry must be an InternetAddress.
	 */
	public static String[] getSenderInternetAddress(Message message) {
		String[] fromsRet = null;
		Address[] froms;
		try {
			froms = message.getFrom();
			if (froms != null) {
				fromsRet = new String[froms.length];
				for (int i = 0; i < froms.length; i++) {
					fromsRet[i] = ((InternetAddress) froms[i]).getAddress();
				}
				return fromsRet;
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return fromsRet;
	}

	public static String[] getToRecipientsInternetAddress(Message message) {
		String[] tosRet = null;
		Address[] tos;
		try {
			tos = message.getRecipients(Message.RecipientType.TO);
			if (tos != null) {
				tosRet = new String[tos.length];
				for (int i = 0; i < tos.length; i++) {
					tosRet[i] = ((InternetAddress) tos[i]).getAddress();
				}
				return tosRet;
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return tosRet;
	}

	public static String[] getCCRecipientsInternetAddress(Message message) {
		String[] ccsRet = null;
		Address[] ccs;
		try {
			ccs = message.getRecipients(Message.RecipientType.CC);
			if (ccs != null) {
				ccsRet = new String[ccs.length];
				for (int i = 0; i < ccs.length; i++) {
					ccsRet[i] = ((InternetAddress) ccs[i]).getAddress();
				}
				return ccsRet;
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return ccsRet;
	}

	/**
	 * A received mail often lacks a Bcc header. getRecipients then gives null, and so does this
	 * method, leaving an empty Bcc element in the populate node's tree.
	 */
	public static String[] getBCCRecipientsInternetAddress(Message message) {
		String[] bccsRet = null;
		Address[] bccs;
		try {
			bccs = message.getRecipients(Message.RecipientType.BCC);
			if (bccs != null) {
				bccsRet = new String[bccs.length];
				for (int i = 0; i < bccs.length; i++) {
					bccsRet[i] = ((InternetAddress) bccs[i]).getAddress();
				}
				return bccsRet;
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return bccsRet;
	}

	/**
	 * A three-part multipart gives its three body parts, with ret[0] overwritten by the loop
	 * starting at 0. A single part gives count 1 and a loop starting at 1, so the result is just
	 * the part itself.
	 */
	public static Part[] getChildParts(Part part) {
		try {
			int count = 1;
			Object content = part.getContent();
			if (part.isMimeType("multipart/*")) {
				count = ((Multipart) content).getCount();
			}
			Part[] ret = new Part[count];
			ret[0] = part;
			for (int i = part.isMimeType("multipart/*") ? 0 : 1; i < count; i++)
				ret[i] = ((Multipart) content).getBodyPart(i);
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Prints and rethrows a failure, so that no partial mail is taken for a whole one.
	 */
	public static void msg2Stream(Part part, OutputStream stream) throws IOException, MessagingException {
		try {
			// writeTo emits headers and content in RFC 822 form, which stream2Part can parse back
			// into a whole message.
			part.writeTo(stream);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (MessagingException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Only the first part of a multipart mail is considered. It is returned if it is text/plain or
	 * text/html, so a nested multipart or other type yields null. The decoded stream is read with
	 * the platform default charset.
	 */
	public static String getBody(Message message) {
		String body = null;
		Part part = message;
		try {
			Object content = part.getContent();
			if (part.isMimeType("multipart/*")) {
				part = ((Multipart) content).getBodyPart(0);
			}
			if (part.isMimeType("text/plain") || part.isMimeType("text/html")) {
				InputStream is = part.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is));
				int c;
				StringBuffer msg = new StringBuffer();
				while ((c = reader.read()) != -1)
					msg.append((char) c);
				body = msg.toString();
				reader.close();
				return body;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return body;
	}

	public static String getSubject(Message message) {
		try {
			return message.getSubject();
		} catch (MessagingException e) {
			return null;
		}
	}

	public static String getIntendedRecipient(Message message) {
		try {
			String[] headers = message.getHeader("Delivered-To");
			if (headers == null || headers.length <= 0)
				return null;
			return headers[0];
		} catch (MessagingException e) {
			return null;
		}
	}

	/**
	 * Part 0 is skipped because getBody treats it as the body. The disposition test checks that
	 * the value is a tail of the literal, which the exact lower-case values pass and differently
	 * cased ones fail.
	 */
	public static AttachmentInfo[] getAttachments(Message message) {
		List ret = new ArrayList();
		try {
			Object content = message.getContent();
			if (content instanceof Multipart) {
				for (int i = 1; i < ((Multipart) content).getCount(); i++) {
					Part part = ((Multipart) content).getBodyPart(i);
					String disposition = part.getDisposition();
					if (disposition != null && ("attachment".endsWith(disposition) || "inline".endsWith(disposition))) {
						AttachmentInfo ainfo = new AttachmentInfo();
						ainfo.fileName = part.getFileName();

						// Each attachment is decoded into chars with the platform default charset,
						// whatever its type.
						InputStream is = part.getInputStream();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(is));
						int c;
						StringBuffer msg = new StringBuffer();
						while ((c = reader.read()) != -1)
							msg.append((char) c);
						ainfo.attachment = msg.toString();
						reader.close();

						ret.add(ainfo);
					}
				}
			} else {
				// A non-multipart mail gives null. A read error midway returns the attachments
				// collected up to that point.
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		AttachmentInfo[] retS = new AttachmentInfo[ret.size()];
		ret.toArray(retS);
		return retS;
	}

	/**
	 * Parses the whole stream as one MIME message using the shared default session, and returns
	 * null if parsing fails.
	 */
	public static MimeMessage stream2Part(InputStream stream) {
		try {
			return new MimeMessage(getSession(), stream);
		} catch (MessagingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
