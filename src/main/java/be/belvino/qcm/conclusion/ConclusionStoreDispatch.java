/*
 * Stores the answers once per run after an optional page dispatch. It climbs the sequence parents
 * to the enclosing SequenceDocument and dispatches to the URL, if one is set, with the answers and
 * this conclusion. It then parses the reply, and unless its "store" child reads "false", merges
 * the named "datas" entries into the answers. The answers are saved through the executor's QCM
 * under the document id, and the id can be recorded under storeidname. The result carries the
 * reply's "message" child marked with stored and storeId attributes.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.sequence.Sequence;
import be.belvino.qcm.sequence.SequenceDocument;
import be.belvino.util.StringHelper;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ConclusionStoreDispatch extends ConclusionJSPDispatch {

	private String storeidname;

	public ConclusionStoreDispatch(Sequence seq) {
		super(seq);
	}

	public ConclusionStoreDispatch(Sequence seq, String url) {
		super(seq, url);
	}

	public ConclusionStoreDispatch(Element xml, Sequence seq) {
		super(xml, seq);
		storeidname = xml.getAttributeValue("storeidname");
	}

	public String getStoreIdName() {
		return storeidname;
	}

	public void setStoreIdName(String storeidname) {
		this.storeidname = storeidname;
	}

	public Element saveXML() {
		Element e = super.saveXML();
		if (storeidname != null) {
			e.setAttribute("storeidname", storeidname);
		}
		return e;
	}

	public boolean allowMultipleExecute() {
		return false;
	}

	public Result execute(final AnswerList answers, final ConclusionExecutor executor) {

		HashMap params;

		Sequence seq = getSequence();

		// The SequenceDocument's id is the storage key; reaching a null parent ends with an error
		// Result instead.
		while (!(seq instanceof SequenceDocument)) {
			seq = seq.getParent();
			if (seq == null) {
				return new Result("Error: Missing SequenceDocument, cannot get document id.");
			}
		}

		String message;
		// When getStringOrNull reduces the URL to null, no dispatch happens, and the answers are
		// stored with an empty result and no message.
		String url = StringHelper.getStringOrNull(getJSPURL());
		if (url == null) {
			message = null;
		}
		else {
			params = new HashMap();
			params.put("ANSWERS", answers);
			params.put("CONCLUSION", this);

			message = executor.dispatch(url, params);
		}

		try {
			Element root;
			if (message == null) {
				root = new Element("result");
			}
			else {
				try {
					// An unparsable reply falls back to an empty root, which has no "store" child,
					// so storing still proceeds.
					root = new SAXBuilder().build(new StringReader(message)).getRootElement();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					root = new Element("result");
				}
			}

			if ((root.getChild("store") != null) && ("false".equals(root.getChild("store").getText()))) {
				// Storing is skipped only when the text is exactly "false". The message may be
				// null if the reply has none.
				return new StoreResult(root.getChild("message"), -1);
			}

			Element datas = root.getChild("datas");
			if (datas != null) {
				for (Iterator it = datas.getChildren("data").iterator(); it.hasNext();) {
					Element elm = (Element) it.next();
					if (elm.getAttributeValue("name") != null)
						answers.putAdditionnalData(elm.getAttributeValue("name"), elm.getText());
				}
			}
			// Runs after the data merge, so entries returned by the page are part of what is
			// stored.
			int aid = executor.getQCM().putAnswers(((SequenceDocument) seq).getId(), answers);

			if (storeidname != null) {
				answers.putAdditionnalData(storeidname, String.valueOf(aid));
			}

			return new StoreResult(root.getChild("message"), aid);

		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including the store call, becomes an error message with storeid -1.
			return new StoreResult("Error: " + ex, -1);
		}
	}

	private static class StoreResult extends Result {

		private final int storeid;

		StoreResult(Element message, int storeid) {
			super(message);
			this.storeid = storeid;
		}

		StoreResult(String message, int storeid) {
			// The text is wrapped as message/p so it has the same shape as a page's message child.
			this(new Element("message").addContent(new Element("p").setText(message)), storeid);
		}

		public Element getMessage() {
			Element e = super.getMessage();
			// A non-negative id marks the message stored="true" with its storeId, while -1 sets
			// stored="false" and strips any storeId the page supplied.
			if (storeid >= 0) {
				e.setAttribute("stored", "true");
				e.setAttribute("storeId", String.valueOf(storeid));
			}
			else {
				e.setAttribute("stored", "false");
				e.removeAttribute("storeId");
			}
			return e;
		}
	}
}
