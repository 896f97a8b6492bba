/*
 * A conclusion whose result is an XML message chosen by the current locale, optionally tagged with
 * a message type. Messages live in a LocaleMap, with a null key for messages that had no lang.
 * getMessage, setMessage and execute all resolve through getCurrentLocale. A set of locales marked
 * untranslated is kept only for locales lacking a message, and it is trimmed before it is read or
 * saved.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.QCMHelper;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ConclusionMessage extends Conclusion {

	private LocaleMap<Element> messages = new LocaleMap<Element>();
	private Set<Locale> noTranslateMessages;
	private String type;

	public ConclusionMessage(Sequence seq) {
		super(seq);
	}

	public ConclusionMessage(Element xml, Sequence seq) {
		super(xml, seq);

		Element msg = xml.getChild("message");

		// getChild picks the first "message" child. If it carries translate="true" in the ATOMS
		// namespace, QCMHelper.loadContent fills the map and returns the locales to mark
		// untranslated.
		if (msg != null && "true".equals(msg.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
			this.noTranslateMessages = QCMHelper.loadContent(messages, msg);
			if (noTranslateMessages != null) {
				// Locales that actually received a message are dropped from the untranslated set.
				noTranslateMessages.removeAll(messages.getLocales());
			}
		}
		else {
			Element e;
			for (Iterator it = xml.getChildren("message").iterator(); it.hasNext();) {
				e = (Element) it.next();
				String lang = StringHelper.getStringOrNull(e.getAttributeValue("lang"));
				// Working on a clone leaves the source document unchanged when the lang attribute
				// is removed.
				e = (Element) e.clone();
				if (lang != null) {
					e.removeAttribute("lang");
					// Underscores become hyphens before parsing, so "fr_BE" is handed to
					// parseLocale as "fr-BE".
					lang = lang.replaceAll("_", "-");
				}
				messages.put(lang == null ? null : StringHelper.parseLocale(lang), e);
			}
		}
		type = xml.getAttributeValue("messageType");
	}

	public ConclusionMessage clone() {
		ConclusionMessage m = (ConclusionMessage) super.clone();
		m.messages = new LocaleMap(messages);
		// After super.clone both objects point to the same set, so the clone gets its own copy.
		if (m.noTranslateMessages != null)
			m.noTranslateMessages = new HashSet(this.noTranslateMessages);
		return m;
	}

	public void replaceMessages(ConclusionMessage m) {
		this.messages.clear();
		this.messages.putAll(m.messages);
	}

	public String getMessageType() {
		return type;
	}

	public void setMessageType(String t) {
		type = t;
	}

	public Element getMessage() {
		// With no entry for the current locale, a fresh empty "message" element is returned
		// instead of null.
		if (messages.containsLocale(getCurrentLocale()))
			return (Element) messages.get(getCurrentLocale()).clone();
		else
			return new Element("message");
	}

	public Map<Locale, Element> getMessages() {
		return messages.asMap();
	}

	public void clearMessages() {
		messages.clear();
	}

	public void setMessage(Element message) {
		if (message == null) {
			messages.remove(getCurrentLocale());
		}
		else {
			// Renamed so that whatever element is passed is stored and saved under the name
			// "message".
			message.setName("message");
			messages.put(getCurrentLocale(), message);
		}
	}

	public void setMessage(Locale l, Element message) {
		messages.put(l, message);
	}

	public void setMessages(Map<Locale, Element> map) {
		messages.clear();
		messages.putAll(map);
	}

	public Set<Locale> getMessagesNoTranslate() {
		// Trimming first means callers see only locales still lacking a message. A non-null result
		// is the live set, not a copy.
		trimNoTranslateMessages();
		if (noTranslateMessages == null)
			return Collections.emptySet();
		else
			return noTranslateMessages;
	}

	private void trimNoTranslateMessages() {
		if (noTranslateMessages != null) {
			noTranslateMessages.removeAll(messages.getLocales());
			if (noTranslateMessages.isEmpty()) {
				noTranslateMessages = null;
			}
		}
	}

	public void setMessagesNoTranslate(Set<Locale> map) {
		if (map == null || map.isEmpty()) {
			this.noTranslateMessages = null;
			return;
		}
		// If the caller passes the very set already held, a fresh set is made, because clearing it
		// first would empty the source before the copy.
		if (noTranslateMessages == null || noTranslateMessages == map) {
			noTranslateMessages = new HashSet();
		}
		else {
			noTranslateMessages.clear();
		}
		noTranslateMessages.addAll(map);
	}

	public String toString() {
		if (type == null) {
			return super.toString();
		}
		else {
			return super.toString() + " (" + type + ")";
		}
	}

	public Result execute(final AnswerList answers, final ConclusionExecutor executor) {
		// The type attribute is set on a copy, so the stored message never gains it.
		Element e = (Element) getMessage().clone();
		if (type != null)
			e.setAttribute("type", type);
		return new Result(e);
	}

	public Element saveXML() {
		Element e = super.saveXML();
		if (type != null)
			e.setAttribute("messageType", type);
		// Trimmed so the saved untranslated locales exclude any that have gained a message since
		// loading.
		trimNoTranslateMessages();
		e.addContent(QCMHelper.saveContent(messages, "message", this.noTranslateMessages));
		return e;
	}
}
