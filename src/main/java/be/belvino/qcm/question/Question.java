/*
 * Abstract base for a question node of a sequence, identified by an integer idd on which equality
 * and hash rest alone. The constructor reads the question document's root: the timed flag and the
 * labels, in the same two shapes as LabelAnswer but with no fallback label. saveQuestionXML writes
 * the question definition, while saveSequenceXML writes only a link carrying the id. sendQuestion
 * and isAnsweredBy record start and end times in the AnswerList for timed questions, and
 * subclasses decide through isQuestionAnsweredBy what counts as answered.
 */
package be.belvino.qcm.question;

import be.belvino.qcm.QCMHelper;
import be.belvino.qcm.conclusion.AnswerList;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.qcm.sequence.SequenceNode;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

public abstract class Question extends SequenceNode {

    private String name;

    private int idd;

    private LocaleMap<Element> labels;

    // questions non traduisibles
    private Set<Locale> noTranslateLabels;

    private boolean timed;

    @SuppressWarnings("unchecked")
    private Question(int idd, Document doc, String name, Sequence parent) {
        super(parent);
        this.idd = idd;
        this.name = name;
        this.labels = new LocaleMap<Element>();
        Element root = doc.getRootElement();
        // Compared case-insensitively, so "TRUE" also turns timing on; a missing attribute leaves
        // it off.
        timed = "true".equalsIgnoreCase(root.getAttributeValue("timed"));
        Element label = root.getChild("label");
        if (label != null && "true".equals(label.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
            noTranslateLabels = QCMHelper.loadContent(labels, label);
            if (noTranslateLabels != null) {
                noTranslateLabels.removeAll(labels.getLocales());
            }
        } else {
            // Unlike answers, no label is made up when none exist, so getLabel then returns an
            // empty label element.
            List<Element> labels = root.getChildren("label");
            for (Element lab : labels) {
                String str = StringHelper.getStringOrNull(lab.getAttributeValue("lang"));
                Element l = (Element) lab.clone();
                if (str != null) {
                    l.removeAttribute("lang");
                    str = str.replaceAll("_", "-");
                }
                this.labels.put((str == null ? null : StringHelper.parseLocale(str)), l);
            }
        }
    }

    public Question(int idd, Document doc, String name) {
        this(idd, doc, name, null);
    }

    public Question(Element data, Sequence parent, Document doc, String name) {
        // The id comes from the link element's idd attribute, as written by saveSequenceXML; a
        // missing link throws NullPointerException and a non-numeric idd throws
        // NumberFormatException.
        this(Integer.parseInt(data.getChild("link").getAttributeValue("idd")), doc, name, parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Question clone() {
        Question clone = (Question) super.clone();
        // The label map and no-translate set are copied so the clone's label edits do not reach
        // the original.
        clone.labels = new LocaleMap<Element>(labels);
        if (clone.noTranslateLabels != null) {
            clone.noTranslateLabels = new HashSet<Locale>(clone.noTranslateLabels);
        }
        return clone;
    }

    @Override
    public boolean equals(Object obj) {
        // Two questions with the same id are equal even when their types or labels differ;
        // hashCode returns the id to match.
        if (obj instanceof Question) {
            return ((Question) obj).idd == this.idd;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return idd;
    }

    public abstract String getType();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return idd;
    }

    public Element getLabel() {
        // Looks the label up under the current locale and returns a copy, or an empty label
        // element when none exists.
        Element label = labels.get(getCurrentLocale());
        if (label == null) {
            return new Element("label");
        }
        return (Element) label.clone();
    }

    @Deprecated
    public Element getLabel(String lang) {
        return getLabel(((lang != null && lang.length() != 0) ? StringHelper.parseLocale(lang) : null));
    }

    public Element getLabel(Locale lang) {
        if (labels.containsLocale(lang)) {
            return (Element) labels.get(lang).clone();
        }
        return new Element("label");
    }

    public Map<Locale, Element> getLabels() {
        return labels.asMap();
    }

    public void clearLabels() {
        labels.clear();
    }

    public void setLabel(Element label) {
        labels.put(getCurrentLocale(), label);
    }

    @Deprecated
    public void setLabel(String lang, Element label) {
        setLabel(((lang != null && lang.length() != 0) ? StringHelper.parseLocale(lang) : null), label);
    }

    public void setLabel(Locale lang, Element label) {
        labels.put(lang, label);
    }

    public void setLabels(Map<Locale, Element> labels) {
        this.labels.clear();
        // Replaces every existing label; a null key in the map is the language-less label.
        this.labels.putAll(labels);
    }

    public Set<Locale> getLabelsNoTranslate() {
        // Trims first so locales that have since gained a label are left out; returns the live
        // set, or an immutable empty set.
        trimNoTranslateLabels();
        if (noTranslateLabels == null) {
            return Collections.emptySet();
        }
        return noTranslateLabels;
    }

    private void trimNoTranslateLabels() {
        if (noTranslateLabels != null) {
            noTranslateLabels.removeAll(labels.getLocales());
            if (noTranslateLabels.isEmpty()) {
                noTranslateLabels = null;
            }
        }
    }

    public void setLabelsNoTranslate(Set<Locale> values) {
        if (values == null || values.isEmpty()) {
            noTranslateLabels = null;
        } else {
            // When values is this same set, a new one is made first, since clearing it would also
            // empty values before the copy.
            if (noTranslateLabels == null || noTranslateLabels == values) {
                noTranslateLabels = new HashSet<Locale>();
            } else {
                noTranslateLabels.clear();
            }
            noTranslateLabels.addAll(values);
        }
    }

    public boolean isTimed() {
        return timed;
    }

    public void setTimed(boolean b) {
        timed = b;
    }

    @Override
    public String toString() {
        return name + " (" + getType() + ", " + idd + ")";
    }

    /**
     * Writes the type string, which is what the factory switches on, and always writes timed
     * explicitly, as "true" or "false".
     */
    public Element saveQuestionXML() {
        Element element = new Element("question");
        element.setAttribute("type", getType());
        element.setAttribute("timed", String.valueOf(timed));
        trimNoTranslateLabels();
        element.addContent(QCMHelper.saveContent(labels, "label", noTranslateLabels));
        return element;
    }

    @Override
    public final Element saveSequenceXML() {
        Element element = new Element("question");
        Element link = new Element("link");
        String idd = String.valueOf(this.idd);
        link.setAttribute("idd", idd);
        link.setAttribute("atoms_idd", idd);
        link.setAttribute("idd", idd, ATomsNamespaceHelper.NAMESPACE);
        element.addContent(link);
        return element;
    }

    public final void sendQuestion(AnswerList answers) {
        // Stores the start time in milliseconds only once, so sending again keeps the first time;
        // untimed questions record nothing.
        if (timed && answers.getValue(getId(), "start") == null) {
            answers.setValue(getId(), "start", String.valueOf(System.currentTimeMillis()));
        }
    }

    public final boolean isAnsweredBy(AnswerList answers) {
        boolean res = isQuestionAnsweredBy(answers);
        // The end time is stored only the first time the answer is accepted, so with sendQuestion
        // called first start never exceeds end.
        if (timed && res && answers.getValue(getId(), "end") == null) {
            answers.setValue(getId(), "end", String.valueOf(System.currentTimeMillis()));
        }
        return res;
    }

    protected abstract boolean isQuestionAnsweredBy(AnswerList answers);

}
