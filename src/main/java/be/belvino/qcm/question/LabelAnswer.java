/*
 * Base for answers that hold one label element per locale plus a set of locales marked as not to
 * be translated. Labels are read in one of two shapes: a single label flagged with the namespaced
 * translate attribute, which QCMHelper.loadContent expands, or several label elements each with an
 * optional lang. With neither, a label is built from the element's own text. The current locale
 * picks which label getLabel and setLabel(Element) use, and saveXML writes the labels back through
 * QCMHelper.saveContent after pruning the no-translate set.
 */
package be.belvino.qcm.question;

import be.belvino.qcm.QCMHelper;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public abstract class LabelAnswer implements Cloneable {

    /**
     * The null key holds a label that has no language.
     */
    private LocaleMap<Element> labels = new LocaleMap<Element>();

    /**
     * Locales flagged as not to be translated; the code removes those that have a label of their
     * own, and null stands for none.
     */
    private Set<Locale> noTranslateLabels;

    private Locale currentLocale;

    public LabelAnswer() {
        super();
    }

    @SuppressWarnings("unchecked")
    public LabelAnswer(Element element) {
        this();
        Element label = element.getChild("label");
        // In the translate="true" form, loadContent fills the label map and returns the flagged
        // locales; any that received a label are dropped from the set.
        if (label != null && "true".equals(label.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
            noTranslateLabels = QCMHelper.loadContent(labels, label);
            if (noTranslateLabels != null) {
                noTranslateLabels.removeAll(labels.getLocales());
            }
        } else {
            // This local list shadows the field, so the field is reached through this.labels
            // below.
            List<Element> labels = element.getChildren("label");
            for (Element lab : labels) {
                // A lang such as "fr_BE" becomes "fr-BE" before parsing, and the stored copy loses
                // its lang attribute; a label without lang goes under the null key.
                String str = StringHelper.getStringOrNull(lab.getAttributeValue("lang"));
                Element l = (Element) lab.clone();
                if (str != null) {
                    l.removeAttribute("lang");
                    str = str.replaceAll("_", "-");
                }
                this.labels.put((str == null ? null : StringHelper.parseLocale(str)), l);
            }
        }
        // Here labels is the field again. With no label at all, the element text is wrapped, e.g.
        // <item>Yes</item> gives <label><p>Yes</p></label>, stored under the null locale that
        // getLabel uses when no locale is set.
        if (labels.isEmpty()) {
            this.currentLocale = null;
            Element lab = new Element("label");
            Element p = new Element("p");
            p.setText(element.getText());
            lab.addContent(p);
            this.labels.put(currentLocale, lab);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected LabelAnswer clone() {
        LabelAnswer res;
        try {
            res = (LabelAnswer) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        // The label map and the no-translate set are copied so the clone's edits to either do not
        // reach the original.
        res.labels = new LocaleMap<Element>(labels);
        if (res.noTranslateLabels != null) {
            res.noTranslateLabels = new HashSet<Locale>(res.noTranslateLabels);
        }
        return res;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    public void setCurrentLocale(Locale currentLocale) {
        this.currentLocale = currentLocale;
    }

    public Element getLabel() {
        // Returns a copy so callers can edit it without touching the stored label, and an empty
        // label element rather than null when none exists for the current locale.
        Element label = labels.get(getCurrentLocale());
        if (label == null) {
            return new Element("label");
        }
        return (Element) label.clone();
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
        // The element is stored as given, without cloning.
        labels.put(getCurrentLocale(), label);
    }

    public void setLabel(Locale lang, Element label) {
        labels.put(lang, label);
    }

    public void setLabels(Map<Locale, Element> labels) {
        this.labels.clear();
        this.labels.putAll(labels);
    }

    public Set<Locale> getLabelsNoTranslate() {
        // Trims first so the result leaves out locales that have since gained a label; it returns
        // the live set, or an immutable empty set when there is none.
        trimNoTranslateLabels();
        if (noTranslateLabels == null) {
            return Collections.emptySet();
        }
        return noTranslateLabels;
    }

    private void trimNoTranslateLabels() {
        if (noTranslateLabels != null) {
            noTranslateLabels.removeAll(labels.getLocales());
            // An empty set becomes null so saveXML passes null rather than an empty set.
            if (noTranslateLabels.isEmpty()) {
                noTranslateLabels = null;
            }
        }
    }

    public void setLabelsNoTranslate(Set<Locale> values) {
        if (values == null || values.isEmpty()) {
            noTranslateLabels = null;
        } else {
            // When values is the very set held here, such as the one getLabelsNoTranslate
            // returned, a new set is made first because clearing it would also empty values before
            // addAll.
            if (noTranslateLabels == null || noTranslateLabels == values) {
                noTranslateLabels = new HashSet<Locale>();
            } else {
                noTranslateLabels.clear();
            }
            noTranslateLabels.addAll(values);
        }
    }

    public Element saveXML() {
        Element item = new Element("item");
        trimNoTranslateLabels();
        item.addContent(QCMHelper.saveContent(labels, "label", noTranslateLabels));
        return item;
    }

    public void replaceValues(LabelAnswer answer) {
        labels.clear();
        // Clones each label and skips null entries; the current locale is left unchanged.
        for (Map.Entry<Locale, Element> entry : answer.labels) {
            if (entry.getValue() == null)
                continue;
            labels.put(entry.getKey(), (Element) entry.getValue().clone());
        }
        // The no-translate set becomes a copy of answer's, or null when answer has none.
        if (noTranslateLabels == null) {
            if (answer.noTranslateLabels != null) {
                noTranslateLabels = new HashSet<Locale>();
                noTranslateLabels.addAll(answer.noTranslateLabels);
            }
        } else {
            if (answer.noTranslateLabels == null) {
                noTranslateLabels = null;
            } else {
                noTranslateLabels.clear();
                noTranslateLabels.addAll(answer.noTranslateLabels);
            }
        }
    }

}
