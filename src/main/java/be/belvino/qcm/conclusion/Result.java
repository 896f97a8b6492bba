package be.belvino.qcm.conclusion;

import java.util.Set;

import org.jdom.Element;

/**
 * Holds a "message" element; a null element is replaced by an empty one.
 */
public class Result {
	private Element message;

	public Result() {
		this.message = new Element("message");
	}

	public Result(Element message) {
		if (message == null) {
			this.message = new Element("message");
		} else {
			this.message = message;
		}
	}

	public Result(String message) {
		this();
		// The text becomes a single "p" element inside the message.
		Element p = new Element("p");
		this.message.addContent(p);
		p.setText(message);
	}

	/**
	 * @return a set of the references fulfilling the constraints.
	 * Null indicates that all references are returned.
	 */
	public Set<Integer> getReferences() {
		return null;
	}

	public Element getMessage() {
		return message;
	}
}
