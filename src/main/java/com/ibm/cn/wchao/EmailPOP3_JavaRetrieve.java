/*
 * Pulls every mail from a POP3 folder on each invocation and emits each one as a raw byte message.
 * The helper connection belongs to the node instance and is guarded by a lock, so connect,
 * receive, propagate and disconnect run as one unit per call. Each mail is serialised, placed
 * under the NONE domain in a copy of the input message and flagged DELETED before it goes to the
 * out terminal. When the folder yields no mails, the unchanged input goes to the alternate
 * terminal. The final disconnect closes the folder with expunge, which removes the flagged mails
 * from the server.
 */
package com.ibm.cn.wchao;

import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbOutputTerminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ListResourceBundle;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

public class EmailPOP3_JavaRetrieve extends EmailNode {

    /**
     * Error texts are looked up by key from this bundle, whose class name serves as the message
     * source. The %1 and %2 inserts are filled from the String array passed to the logging calls:
     * the exception message and its stack trace.
     */
    static public class POP3RetrieveNodeMessages extends ListResourceBundle {
    	public static final String MESSAGE_SOURCE = POP3RetrieveNodeMessages.class.getName();
    	public static final String MSGEX = "MSGEX";
    	public static final String EX = "EX";

    	private Object[][] messages = {
                { EX, "Exception occured. message: %1, stackTrace: %2" },
                { MSGEX, "MessagingException occured. message: %1, stackTrace: %2" }
        };

        @Override
        public Object[][] getContents() {
            return messages;
        }
    }

    private POP3MailHelper helper = new POP3MailHelper();
    private String pop3Host = null;
    private String pop3User = null;
    private String pop3Password = null;
    private String pop3Folder = null;

    public void evaluate(MbMessageAssembly inAssembly) throws MbException {
    	String methodName = "evaluate";

    	MbOutputTerminal out = getOutputTerminal("out");
    	MbOutputTerminal alt = getOutputTerminal("alternate");

    	MbMessage inMessage = inAssembly.getMessage();
    	pop3Host = (String) getUserDefinedAttribute("POP3Host");
    	pop3User = (String) getUserDefinedAttribute("POP3User");
    	pop3Password = (String) getUserDefinedAttribute("POP3Password");
    	pop3Folder = (String) getUserDefinedAttribute("POP3Folder");

    	// Holding the lock prevents one invocation's disconnect from closing the folder while
    	// another invocation is still reading from it.
    	synchronized (helper) {
    		// A normal call ends with a disconnect, so usually a fresh connection is made here.
    		// connect does not throw on failure, and receive then yields null, which sends the
    		// input to alternate.
    		if (!helper.isConnected() || !helper.isOpen()) {
    			helper.connect(pop3Host, pop3User, pop3Password, pop3Folder, false);
    		}

            Message[] incomingEmails = helper.receive();
            // A null result (no usable folder) and an empty folder are treated alike.
            if (incomingEmails != null && incomingEmails.length != 0) {
            	for (int i = 0; i < incomingEmails.length; i++) {
            		try {
            			ByteArrayOutputStream bos = new ByteArrayOutputStream();
            			try {
            				POP3MailHelper.msg2Stream(incomingEmails[i], bos);
            			} catch (IOException | MessagingException e) {
            				// The mail is neither sent nor flagged, so it stays in the folder.
            				logErrorGenerateException(this, methodName,
            						POP3RetrieveNodeMessages.MESSAGE_SOURCE,
            						POP3RetrieveNodeMessages.EX, "Exception",
            						new String[] { e.getMessage(),
            								stackTraceToString(e) });
            			}
            			// The raw mail bytes are appended as the new last child of a copy of the
            			// input. The populate node reads that last child back.
            			MbMessage outMessage = new MbMessage(inMessage);
            			MbMessageAssembly outAssembly = new MbMessageAssembly(
            					inAssembly, new MbMessage(inAssembly
            							.getLocalEnvironment()), inAssembly
            							.getExceptionList(), outMessage);
            			try {
            				outMessage.getRootElement()
            						.createElementAsLastChildFromBitstream(
            								bos.toByteArray(),
            								"NONE", null, null,
            								null, 0, 0, 0);
            				// The flag only marks the mail. Deletion happens when disconnect
            				// closes the folder with expunge.
            				try {
                    			incomingEmails[i].setFlag(Flags.Flag.DELETED,
                    					true);
                    		} catch (MessagingException e) {
        						logErrorGenerateException(this, methodName,
        								POP3RetrieveNodeMessages.MESSAGE_SOURCE,
        								POP3RetrieveNodeMessages.MSGEX,
        								"MessagingException",
        								new String[] { e.getMessage(),
        										stackTraceToString(e) });
                    		}

                    		out.propagate(outAssembly);
            			} finally {
            				// Runs whether propagation succeeds or throws, releasing the tree of
            				// this mail's output message before the next mail.
            				outMessage.clearMessage();
            			}
            		} catch (MbException e) {
    					logError(this, methodName,
    							POP3RetrieveNodeMessages.MESSAGE_SOURCE,
    							POP3RetrieveNodeMessages.EX, "Exception",
    							new String[] { e.getMessage(),
    									stackTraceToString(e) });
    					// Rethrowing leaves the loop and skips the disconnect below. Later mails
    					// in this batch are not sent, and the next call finds the connection still
    					// open and reuses it.
    					throw e;
    				} 
            	}
            } else {
            	alt.propagate(inAssembly);
            }

            helper.disconnect();
    	}
    }

}
