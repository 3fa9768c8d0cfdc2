/*
 * Runs the retrieve node against an in-process GreenMail POP3 server that holds two delivered text
 * mails. A node on out records the raw text of each mail from its BLOB element, and a node on
 * alternate records assemblies. The tests check that every mail is sent and then deleted, that an
 * empty folder sends the input on alternate, and that errors in a downstream node or in reading a
 * mail end the call before the next mail is sent.
 */
package com.ibm.cn.wchao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.FolderException;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbJavaComputeNode;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbUserException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class EmailPOP3_JavaRetrieveTest {

	/**
	 * The rule starts a fresh server for each test on a free port, so each test begins with only
	 * the two mails from setUp.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.POP3.dynamicPort());

	private final EmailPOP3_JavaRetrieve retrieve = new EmailPOP3_JavaRetrieve();
	private final List<String> out = new ArrayList<String>();
	private final List<MbMessageAssembly> alternate = new ArrayList<MbMessageAssembly>();
	/**
	 * One input is shared across calls, so assertSame can show that the very same assembly reaches
	 * alternate.
	 */
	private final MbMessageAssembly input = new MbMessageAssembly(null, new MbMessage(), new MbMessage(), new MbMessage());

	@Before
	public void setUp() {
		// The node's properties carry only host, user, password and folder, so the server's
		// dynamic port is passed through the JavaMail POP3 port system property.
		System.setProperty("mail.pop3.port", String.valueOf(greenMail.getPop3().getPort()));
		GreenMailUser user = greenMail.setUser("user@localhost", "user", "secret");
		retrieve.setUserDefinedAttribute("POP3Host", "localhost");
		retrieve.setUserDefinedAttribute("POP3User", "user");
		retrieve.setUserDefinedAttribute("POP3Password", "secret");
		retrieve.setUserDefinedAttribute("POP3Folder", "INBOX");
		retrieve.getOutputTerminal("out").connect(new MbJavaComputeNode() {
			public void evaluate(MbMessageAssembly assembly) throws MbException {
				byte[] raw = assembly.getMessage().getRootElement().getFirstElementByPath("BLOB").toBitstream(null, null, null, 0, 0, 0);
				out.add(new String(raw));
			}
		});
		retrieve.getOutputTerminal("alternate").connect(new MbJavaComputeNode() {
			public void evaluate(MbMessageAssembly assembly) {
				alternate.add(assembly);
			}
		});
		user.deliver(GreenMailUtil.createTextEmail("user@localhost", "a@localhost", "first", "one", ServerSetupTest.POP3));
		user.deliver(GreenMailUtil.createTextEmail("user@localhost", "b@localhost", "second", "two", ServerSetupTest.POP3));
	}

	@Test
	public void sendsEveryMailRawAndDeletesIt() throws MbException {
		retrieve.evaluate(input);
		// Both mails arrive in delivery order, and with mail present nothing goes to alternate.
		assertEquals(2, out.size());
		assertTrue(out.get(0).contains("Subject: first") && out.get(0).contains("one"));
		assertTrue(out.get(1).contains("Subject: second") && out.get(1).contains("two"));
		assertEquals(0, alternate.size());

		// The first run deleted both mails, so this run finds an empty folder: out stays at two
		// and the unchanged input goes to alternate.
		retrieve.evaluate(input);
		assertEquals(2, out.size());
		assertSame(input, alternate.get(0));
	}

	@Test
	public void downstreamFailureIsRethrownBeforeTheNextMail() {
		// The same instance is checked after the throw, which shows the node rethrows the
		// downstream exception as it is, not wrapped.
		MbException failure = new MbUserException(this, "evaluate", null, null, "downstream", null);
		retrieve.getOutputTerminal("out").connect(new MbJavaComputeNode() {
			public void evaluate(MbMessageAssembly assembly) throws MbException {
				out.add("sent");
				throw failure;
			}
		});
		assertSame(failure, assertThrows(MbException.class, () -> retrieve.evaluate(input)));
		// One entry means the second mail was never sent once the first send failed.
		assertEquals(1, out.size());
	}

	@Test
	public void mailThatCannotBeReadFailsTheCallAndIsNotSent() {
		retrieve.getOutputTerminal("out").connect(new MbJavaComputeNode() {
			public void evaluate(MbMessageAssembly assembly) throws MbException {
				out.add("sent");
				// Another client takes the second mail away before it is read.
				try {
					greenMail.purgeEmailFromAllMailboxes();
				} catch (FolderException e) {
					throw new AssertionError(e);
				}
			}
		});
		// The first mail was read before the purge and is sent; the second can no longer be read,
		// so the call throws MbUserException without sending it.
		assertThrows(MbUserException.class, () -> retrieve.evaluate(input));
		assertEquals(1, out.size());
	}
}
