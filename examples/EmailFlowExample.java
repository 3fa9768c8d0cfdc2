/*
 * Wires a mail-retrieving node, a mail-splitting node and a printing node together in memory, sets
 * their properties, then starts the whole run with one evaluate call on the retrieve node. The
 * other nodes run inside that call, because a terminal's propagate calls the wired node's evaluate
 * directly. The printer reads the mail details from the Email element of the LocalEnvironment
 * tree, and the body or attachment from the last child of the message root. When the folder holds
 * no mail, the printer gets an assembly with no Email element and reports that instead.
 */
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbJavaComputeNode;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.cn.wchao.EmailPOP3_JavaPopulate;
import com.ibm.cn.wchao.EmailPOP3_JavaRetrieve;

/**
 * Does the broker's part for one run of the flow: Retrieve out -> Populate; Populate out and
 * Retrieve alternate -> a printer. The node properties come from the system properties of the
 * same names.
 */
public class EmailFlowExample {

	/**
	 * Prints one line per child of the element at path. A path that is missing, or an element with
	 * no children (such as "Recipients/Bcc" when the mail has no Bcc), prints nothing.
	 */
	static void print(MbElement email, String path) throws MbException {
		MbElement element = email.getFirstElementByPath(path);
		for (MbElement e = element == null ? null : element.getFirstChild(); e != null; e = e.getNextSibling()) {
			System.out.println(path + ": " + e.getValue());
		}
	}

	public static void main(String[] args) throws MbException {
		MbJavaComputeNode printer = new MbJavaComputeNode() {
			public void evaluate(MbMessageAssembly assembly) throws MbException {
				MbElement email = assembly.getLocalEnvironment().getRootElement().getFirstElementByPath("Email");
				if (email == null) {
					System.out.println("The POP3 folder had no mail.");
					return;
				}
				System.out.println("Subject: " + email.getFirstElementByPath("Subject").getValue());
				print(email, "Senders");
				print(email, "Recipients/To");
				print(email, "Recipients/Cc");
				print(email, "Recipients/Bcc");
				// Only attachment parts carry a Filename; the body part has none, so this line is
				// skipped for it.
				MbElement filename = email.getFirstElementByPath("Filename");
				if (filename != null) {
					System.out.println("Filename: " + filename.getValue());
				}
				// The part's content sits in the last child of the message root, named after the
				// parser domain, e.g. BLOB or MQHRF2C. The bytes are turned into text with the
				// platform default charset.
				MbElement body = assembly.getMessage().getRootElement().getLastChild();
				System.out.println(body.getName() + ": " + new String(body.toBitstream(null, null, null, 0, 0, 0)));
				System.out.println();
			}
		};
		EmailPOP3_JavaRetrieve retrieve = new EmailPOP3_JavaRetrieve();
		EmailPOP3_JavaPopulate populate = new EmailPOP3_JavaPopulate();
		// A missing property becomes an empty string, not null, so the node always finds a value;
		// only the folder has a real default, INBOX.
		for (String name : new String[] { "POP3Host", "POP3User", "POP3Password" }) {
			retrieve.setUserDefinedAttribute(name, System.getProperty(name, ""));
		}
		retrieve.setUserDefinedAttribute("POP3Folder", System.getProperty("POP3Folder", "INBOX"));
		for (String name : new String[] { "MessageSet", "MessageType", "MessageFormat" }) {
			populate.setUserDefinedAttribute(name, System.getProperty(name, ""));
		}
		populate.setUserDefinedAttribute("ParserDomain", System.getProperty("ParserDomain", "BLOB"));
		for (String name : new String[] { "ProcessBody", "ProcessAttachments" }) {
			// Boolean.valueOf is true only for "true" in any case, so -DProcessBody=yes turns body
			// processing off.
			populate.setUserDefinedAttribute(name, Boolean.valueOf(System.getProperty(name, "true")));
		}
		// All three connections must be made before evaluate, since propagate drops a message on
		// an unwired terminal.
		retrieve.getOutputTerminal("out").connect(populate);
		populate.getOutputTerminal("out").connect(printer);
		retrieve.getOutputTerminal("alternate").connect(printer);

		// Every part of the input assembly starts empty; this same assembly is what reaches the
		// printer on alternate when the folder has no mail.
		retrieve.evaluate(new MbMessageAssembly(null, new MbMessage(), new MbMessage(), new MbMessage()));
	}
}
