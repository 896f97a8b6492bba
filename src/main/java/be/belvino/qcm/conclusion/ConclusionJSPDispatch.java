/*
 * Hands the answers and this conclusion to the executor's dispatch under the stored URL and reads
 * the returned text as XML. Each named "data" child under "datas" is copied into the answer list's
 * additional data, and the root's "message" child becomes the Result. The URL round-trips through
 * the "url" attribute of the XML form.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.sequence.Sequence;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ConclusionJSPDispatch extends Conclusion {
	
	private String jspurlstr;

	public ConclusionJSPDispatch(Sequence seq) {
		this(seq, "");
	}

	public ConclusionJSPDispatch(Sequence seq, String jspurl) {
		super(seq);
		this.jspurlstr = jspurl;
	}

	public ConclusionJSPDispatch(Element xml, Sequence seq) {
		super(xml, seq);
		// The attribute is optional, so a conclusion loaded without "url" holds null here.
		jspurlstr = xml.getAttributeValue("url");
	}
	
	public String getJSPURL() {
		return jspurlstr;
	}
	
	public void setJSPURL(String url) {
		jspurlstr = url;
	}

	public Element saveXML() {
		Element xml = super.saveXML();
		xml.setAttribute("url", jspurlstr);
		return xml;
	}

	public Result execute(final AnswerList answers, final ConclusionExecutor executor) {

		// These two keys are how the dispatched page reaches the answers and this conclusion.
		HashMap params = new HashMap();
		params.put("ANSWERS", answers);
		params.put("CONCLUSION", this);

		String message = executor.dispatch(jspurlstr, params);

		try {
			Element root;
			try {
				// Unparsable or null text is caught just below and replaced by an empty "result"
				// root. getChild("message") then yields null, and the Result is built with no
				// message element.
				root = new SAXBuilder().build(new StringReader(message)).getRootElement();
				Element datas = root.getChild("datas");
				if (datas != null) {
					for (Iterator it = datas.getChildren("data").iterator(); it.hasNext();) {
						Element elm = (Element) it.next();
						// Data elements without a name attribute are skipped rather than stored
						// under null.
						if (elm.getAttributeValue("name") != null)
							answers.putAdditionnalData(elm.getAttributeValue("name"), elm.getText());
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				root = new Element("result");
			}

			return new Result(root.getChild("message"));
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return new Result("Error: " + ex.getMessage());
		}
	}

}
