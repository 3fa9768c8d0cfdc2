// Stand-in for the broker's Java plug-in API, which is the host program and is not rebuilt here.
// A plain tree; the broker's parsers are not rebuilt, so a bitstream element only keeps its bytes.
package com.ibm.broker.plugin;

import java.util.ArrayList;
import java.util.List;

public class MbElement {
	public static final int TYPE_NAME = 0x01000000;

	final List<MbElement> children = new ArrayList<MbElement>();
	private MbElement parent;
	private final String name;
	private Object value;

	MbElement(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	MbElement copy() {
		MbElement copy = new MbElement(name, value);
		for (MbElement child : children) {
			MbElement childCopy = child.copy();
			childCopy.parent = copy;
			copy.children.add(childCopy);
		}
		return copy;
	}

	private MbElement add(int index, String name, Object value) {
		MbElement child = new MbElement(name, value);
		child.parent = this;
		children.add(index, child);
		return child;
	}

	/**
	 * The type argument is ignored here; the broker uses it to create a name, value or name-value
	 * element.
	 */
	public MbElement createElementAsFirstChild(int type, String name, Object value) throws MbException {
		return add(0, name, value);
	}

	public MbElement createElementAsLastChild(int type, String name, Object value) throws MbException {
		return add(children.size(), name, value);
	}

	/** A last child named after the domain (NONE gives BLOB) that keeps the bytes. */
	public MbElement createElementAsLastChildFromBitstream(byte[] bitstream, String domain, String type,
			String set, String format, int encoding, int ccsid, int options) throws MbException {
		return add(children.size(), "NONE".equals(domain) ? "BLOB" : domain, bitstream);
	}

	/**
	 * Casts the stored value to byte[] and ignores every argument, whereas the broker serialises
	 * the subtree with the element's parser.
	 */
	public byte[] toBitstream(String type, String set, String format, int encoding, int ccsid,
			int options) throws MbException {
		return (byte[]) value;
	}

	public MbElement getFirstChild() throws MbException {
		return children.isEmpty() ? null : children.get(0);
	}

	public MbElement getLastChild() throws MbException {
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	public MbElement getNextSibling() throws MbException {
		if (parent == null) {
			return null;
		}
		int next = parent.children.indexOf(this) + 1;
		return next < parent.children.size() ? parent.children.get(next) : null;
	}

	/** Follows child names, e.g. "A/B"; null when one is missing. */
	public MbElement getFirstElementByPath(String path) throws MbException {
		MbElement element = this;
		for (String step : path.split("/")) {
			MbElement found = null;
			for (MbElement child : element.children) {
				if (child.name.equals(step)) {
					found = child;
					break;
				}
			}
			if (found == null) {
				return null;
			}
			element = found;
		}
		return element;
	}

	public String getName() throws MbException {
		return name;
	}

	public Object getValue() throws MbException {
		return value;
	}

	public void setValue(Object value) throws MbException {
		this.value = value;
	}

	public void detach() throws MbException {
		if (parent != null) {
			parent.children.remove(this);
			parent = null;
		}
	}
}
