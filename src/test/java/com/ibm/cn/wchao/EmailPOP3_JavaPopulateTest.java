/*
 * Tests the populate node by feeding it a raw mail as a BLOB message. A node wired to its out
 * terminal records each propagated part and keeps the last assembly, so the tests can check the
 * order of parts, the Filename of each, the parser-domain element name and the Email details in
 * the LocalEnvironment. The helper methods for the intended recipient and for splitting a mail
 * into child parts are tested on the same mail.
 */
package com.ibm.cn.wchao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbJavaComputeNode;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Part;

import org.junit.Before;
import org.junit.Test;

public class EmailPOP3_JavaPopulateTest {

	/**
	 * Has four parts, and the expected output leaves the last one out. The first text/plain part
	 * is sent as the body, the two parts with a filename are sent as attachments, and the trailing
	 * "hidden" text/plain part has no filename and is not the body. The two Delivered-To headers
	 * let the helper test show that the first one wins.
	 */
	static final String RAW = """
			Delivered-To: first@localhost
			Delivered-To: second@localhost
			From: alice@example.com
			To: bob@example.com
			Cc: carol@example.com
			Subject: Report
			MIME-Version: 1.0
			Content-Type: multipart/mixed; boundary="b"

			--b
			Content-Type: text/plain

			Hello
			--b
			Content-Type: text/plain
			Content-Disposition: attachment; filename="a.txt"

			attached
			--b
			Content-Type: text/plain
			Content-Disposition: inline; filename="i.txt"

			inlined
			--b
			Content-Type: text/plain

			hidden
			--b--
			""";

	private final EmailPOP3_JavaPopulate populate = new EmailPOP3_JavaPopulate();
	/**
	 * Each entry is "Filename domain content"; a part with no Filename gives "null" through string
	 * concatenation, e.g. "null BLOB Hello".
	 */
	private final List<String> out = new ArrayList<String>();
	/**
	 * Holds the latest assembly sent on out, so value() reads the LocalEnvironment of the final
	 * part.
	 */
	private MbMessageAssembly last;

	@Before
	public void setUp() {
		populate.setUserDefinedAttribute("ParserDomain", "BLOB");
		populate.setUserDefinedAttribute("ProcessBody", true);
		populate.setUserDefinedAttribute("ProcessAttachments", true);
		populate.getOutputTerminal("out").connect(new MbJavaComputeNode() {
			public void evaluate(MbMessageAssembly assembly) throws MbException {
				last = assembly;
				MbElement filename = assembly.getLocalEnvironment().getRootElement().getFirstElementByPath("Email/Filename");
				MbElement body = assembly.getMessage().getRootElement().getLastChild();
				out.add((filename == null ? null : filename.getValue()) + " " + body.getName() + " "
						+ new String(body.toBitstream(null, null, null, 0, 0, 0)));
			}
		});
	}

	private void populate(String raw) throws MbException {
		MbMessage message = new MbMessage();
		// The NONE domain gives a BLOB element in the stub, so the input looks like the raw mail
		// the retrieve node sends on out.
		message.getRootElement().createElementAsLastChildFromBitstream(raw.getBytes(), "NONE", null, null, null, 0, 0, 0);
		// A new LocalEnvironment on every call keeps the Email elements of earlier runs out of the
		// tree being checked.
		populate.evaluate(new MbMessageAssembly(null, new MbMessage(), new MbMessage(), message));
	}

	private Object value(String path) throws MbException {
		MbElement element = last.getLocalEnvironment().getRootElement().getFirstElementByPath(path);
		return element == null ? null : element.getValue();
	}

	@Test
	public void sendsBodyThenAttachmentsWithTheEmailDetails() throws MbException {
		populate(RAW);
		assertEquals(List.of("null BLOB Hello", "a.txt BLOB attached", "i.txt BLOB inlined"), out);
		assertEquals("bob@example.com", value("Email/Recipients/To/InternetAddress"));
		assertEquals("carol@example.com", value("Email/Recipients/Cc/InternetAddress"));
		// Checks that the Bcc element exists but has no child; value() would give null for a
		// missing element too, so it could not tell the two cases apart.
		assertNull(last.getLocalEnvironment().getRootElement().getFirstElementByPath("Email/Recipients/Bcc").getFirstChild());
		assertEquals("alice@example.com", value("Email/Senders/InternetAddress"));
		assertEquals("Report", value("Email/Subject"));
	}

	@Test
	public void mailWithoutTextBodySendsOnlyItsAttachments() throws MbException {
		// The text block has \n line endings, so this pattern matches. Only the first part's type
		// changes, and the "hidden" text/plain part is still not sent as the body.
		populate(RAW.replace("--b\nContent-Type: text/plain\n\nHello", "--b\nContent-Type: application/octet-stream\n\nHello"));
		assertEquals(List.of("a.txt BLOB attached", "i.txt BLOB inlined"), out);
	}

	@Test
	public void parserDomainIsMappedAndProcessFlagsSelectParts() throws MbException {
		// Turning attachments off leaves exactly one body entry per run, so each pass checks just
		// the domain mapping.
		populate.setUserDefinedAttribute("ProcessAttachments", false);
		// Each pair is the ParserDomain value and the expected element name; only RFH2 is renamed,
		// to MQHRF2C.
		for (String[] domain : new String[][] { { "BLOB", "BLOB" }, { "RFH2", "MQHRF2C" }, { "XMLNSC", "XMLNSC" }, { "MRM", "MRM" } }) {
			out.clear();
			populate.setUserDefinedAttribute("ParserDomain", domain[0]);
			populate(RAW);
			assertEquals(List.of("null " + domain[1] + " Hello"), out);
		}
		out.clear();
		// With both flags false, nothing is propagated at all.
		populate.setUserDefinedAttribute("ProcessBody", false);
		populate(RAW);
		assertEquals(List.of(), out);
	}

	@Test
	public void helperGivesIntendedRecipientAndChildParts() throws Exception {
		// With two Delivered-To headers the first is returned; a mail with none gives null.
		assertEquals("first@localhost", POP3MailHelper.getIntendedRecipient(POP3MailHelper.stream2Part(new ByteArrayInputStream(RAW.getBytes()))));
		assertNull(POP3MailHelper.getIntendedRecipient(POP3MailHelper.stream2Part(new ByteArrayInputStream("Subject: x\n\nbody".getBytes()))));

		// All four parts come back in mail order, whatever their disposition and whether or not
		// they have a filename.
		Part[] parts = POP3MailHelper.getChildParts(POP3MailHelper.stream2Part(new ByteArrayInputStream(RAW.getBytes())));
		assertEquals(4, parts.length);
		assertArrayEquals(new Object[] { "Hello", "attached", "inlined", "hidden" },
				new Object[] { parts[0].getContent(), parts[1].getContent(), parts[2].getContent(), parts[3].getContent() });
	}
}
