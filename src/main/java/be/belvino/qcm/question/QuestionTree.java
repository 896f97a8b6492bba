package be.belvino.qcm.question;

import be.belvino.qcm.QCMHelper;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Questions with nested labels with some possible answers.
 * @todo report the multilingual system from a message to question and answers itself
 * 
 */
public class QuestionTree extends QuestionValues {

    /**
     * The type of this question for its declaration in the document and xsd.
     */
    public static final String TYPE = "tree";

    
    /** The host to use to load the file, for example {@code http://qcm.example} **/
    private URL host;
    
    /** The URL the answer list has been loaded from. **/
    private String loadfrom;
    
    /**
     * This message is display once a multiple answer has been provided besides
     * the message set to the level.
     */
    private LocaleMap<Element> sublabels;
    
    /**
     * The languages of the sublabels which have not yet been translated and
     * allow a tree element to set its language when a question is added if
     * text not translated is allowed.
     */
    private Set<Locale> noTranslateSubLabels;
    
    /**
     * If {@code true} the tree displayed must be rendered enough to show the subsequent
     * items.
     */
    private boolean showtree;

    /**
     * This method initialize the data of the question with the nested labels
     * according to the XML document which lead to its creation.
     * 
     * @param id      assigned to this question.
     * @param doc     questionTree
     *                file from which this question will be initialized.
     * @param name    the name of this question.
     * @param host - The host to use to load the file, for example {@code http://qcm.example}
     * @see QuestionTree
     */
    public QuestionTree(int id, Document doc, String name, URL host) {
        super(id, doc, name);
        this.host = host;
        initialize(doc);
    }

    /**
     * This method initialize the data of the question with the nested labels
     * according to the XML document which lead to its creation.
     * 
     * @param elt     an element of a sequence which describes a question to put
     *                in the sequence.
     * @param seq     used to load parameters required for this question from the
     *                sequence but not available in a question file, for example
     *                the language to display the question.
     * @param doc     questionTree file
     *                from which this question will be initialized.
     * @param name    the name of this question.
     * @param host - The host to use to load the file, for example {@code http://qcm.example}
     * @see QuestionTree
     */
    public QuestionTree(Element elt, Sequence seq, Document doc, String name, URL host) {
        super(elt, seq, doc, name);
        this.host = host;
        initialize(doc);
    }

    /**
     * This method initializes the data of this tree question according to the
     * XML document which lead to its creation.. The {code Element} containing
     * the answer must have the following content:
     * 
     * <pre>
     * &lt;tree&gt;
     *   &lt;results loadfrom="" showtree=""&gt;
     *     &lt;item&gt;
     *       &lt;value&gt;EXAMPLE&lt;/value&gt;
     *       &lt;label&gt;
     *         &lt;p&gt;example&lt;/p&gt;
     *       &lt;/label&gt;
     *     &lt;/item&gt;
     *   &lt;/results&gt;
     *   &lt;render/&gt;
     *   &lt;sublabel&gt;
     *     &lt;p&gt;Please select the options suiting you:&lt;/p&gt;
     *   &lt;/sublabel&gt;
     *   &lt;feedback/&gt;
     * &lt;/tree&gt;
     * </pre>
     * 
     * With one basic elements:
     * <ul>
     * <li>
     * 
     * <pre>
     * &lt;item/&gt;
     * </pre>
     * 
     * which represents an answer with the following content:
     * 
     * <pre>
     * &lt;item&gt;
     *   &lt;value&gt;F&lt;/value&gt;
     *   &lt;label&gt;Français&lt;/label&gt;
     *   &lt;headlabel/&gt;
     *   &lt;endlabel/&gt;
     *   &lt;feedback/&gt;
     *   &lt;value&gt;fls&lt;/value&gt;
     *   &lt;value&gt;french&lt;/value&gt;
     *   &lt;item&gt;...&lt;/item&gt;
     * &lt;/item&gt;
     * </pre>
     * 
     * </li>
     * </ul>
     * 
     * @param doc the document containing all the data.
     */
    private void initialize(Document doc) {
        sublabels = new LocaleMap<Element>();
        // Reset before reading, so a document without results or without showtree leaves the tree
        // hidden. Only the exact text "true" sets it.
        showtree = false;
        Element root = doc.getRootElement();
        
        Element elt = root.getChild("results");
        if(elt != null) {
            this.loadfrom = elt.getAttributeValue("loadfrom");
            if(loadfrom != null) {
                // Any failure while loading is swallowed so the question is still built, keeping
                // the answers read from the document.
                try {
                    loadAnswers();
                }
                catch(Exception e) {
                    // TODO log what was wrong here
                }
            }
            
            this.showtree = "true".equals(elt.getAttributeValue("showtree"));
        }
        
        elt = root.getChild("sublabel");
        // When the first sublabel carries translate="true" in ATomsNamespaceHelper.NAMESPACE,
        // loading goes through QCMHelper and records languages still lacking a text. Otherwise
        // every sublabel element is read one by one.
        if (elt != null && "true".equals(elt.getAttributeValue("translate",ATomsNamespaceHelper.NAMESPACE))) {
            noTranslateSubLabels = QCMHelper.loadContent(sublabels, elt);
            if (noTranslateSubLabels != null) {
                noTranslateSubLabels.removeAll(sublabels.getLocales());
            }
        } else {
            Iterator<?> it = (root.getChildren("sublabel")).iterator();
            while (it.hasNext()) {
                elt = (Element) it.next();
                String lang = StringHelper.getStringOrNull(elt.getAttributeValue("lang"));
                // The copy is stored and stripped of lang, while the element in the document keeps
                // its parent and attributes.
                elt = (Element) elt.clone();
                if (lang != null) {
                    elt.removeAttribute("lang");
                    // Underscores become hyphens before parsing, so "fr_BE" is read as "fr-BE". A
                    // sublabel without lang is stored under a null locale.
                    lang = lang.replaceAll("_", "-");
                }
                sublabels.put((lang == null) ? null : StringHelper.parseLocale(lang), elt);
            }
        }
    }
    
    @Override
    public QuestionTree clone() {
        QuestionTree newQuestion = (QuestionTree) super.clone();
        
        // The copy gets its own label map and untranslated set, so editing one question's
        // sublabels does not change the other's.
        newQuestion.sublabels = new LocaleMap<Element>(sublabels);
        if (newQuestion.noTranslateSubLabels != null) {
            newQuestion.noTranslateSubLabels = new HashSet<Locale>(newQuestion.noTranslateSubLabels);
        }
        if(loadfrom != null) {
            try {
                newQuestion.loadAnswers();
            }
            catch(Exception e) {
                // TODO log what was wrong here
            }
        }
        
        return newQuestion;
    }

    /*
     * (non-Javadoc)
     *
     * @see be.belvino.qcm.question.Question#getType()
     */
    public String getType() {
        return TYPE;
    }

    /**
     * Load the answer list using the {@code loadfrom} URL definition(implying the {@code host} must be
     * set if defining a relative URL).
     * @throws MalformedURLException 
     * @throws IOException 
     * @throws JDOMException 
     */
    private void loadAnswers() throws MalformedURLException, IOException, JDOMException {
        if(loadfrom != null) {
            URL url;
            // Only http and https addresses are used as given. Anything else, including a bare
            // path, is resolved against host, which must then be set.
            if(loadfrom.startsWith("http://") || loadfrom.startsWith("https://")){
                url = new URL(loadfrom);
            }
            else {
                url = new URL(host, loadfrom);
            }
            // Do not resolve external entities nor external DTDs of the loaded list
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element answersElement = builder.build(url).getRootElement();
            // Clearing happens only after the list has been fetched and parsed, so a failed
            // download leaves the current answers untouched. On success the loaded items replace
            // those read from the document. An exception while adding keeps the items added so
            // far.
            this.clearAnswers();
            Iterator<?> it = answersElement.getChildren("item").iterator();
            while(it.hasNext()){
                this.addAnswer(new Answer((Element)it.next()));
            }
        }
    }

    /**
     * Provide a instruction to help those who want to select the subsequent items of 
     * answers.
     * 
     * @return a {@code &lt;sublabel&gt;} XML element describing the way the sub item
     *  can be filled. If no description is defined, the returned element has no children.
     */
    public Element getSubLabel() {
        // With no sublabel for the current language, an empty "sublabel" element is returned.
        // Otherwise a clone is returned so the stored element keeps its parent.
        Element elt = sublabels.get(getCurrentLocale());
        if (elt == null) {
            return new Element("sublabel");
        } else {
            return (Element) elt.clone();
        }
    }

    /**
     * @param lang - The language in which the messages are contained.
     * @return a copy of the labels in the specific language.
     * @deprecated Use the locale based version.
     */
    @Deprecated
    public Element getSubLabel(String lang) {
        // A null or empty string maps to the null locale.
        return getSubLabel(lang == null || lang.length() == 0 ? null : StringHelper.parseLocale(lang));
    }

    /**
     * Get a label associated to the given language.
     * @param lang - The language in which the messages are contained.
     * @return a copy of the labels in the specific language.
     */
    public Element getSubLabel(Locale lang) {
        if (sublabels.containsLocale(lang)) {
            return (Element) sublabels.get(lang).clone();
        } else {
            return new Element("sublabel");
        }
    }
    
    /**
     * Register the sub label for the current language.
     * @param message  - The message.
     */
    public void setSubLabel(Element message) {
        sublabels.put(getCurrentLocale(), message);
    }

    
    /**
     * Get the labels used to describe this question. Changing a language associated to
     * a label does not by itself add it to the handled languages. You need to record it through
     * {@link #setSubLabel(Element)}.
     * @return all the labels associated to this question. Some can sometime require a translation.
     */
    public Map<Locale, Element> getSubLabels() {
        return sublabels.asMap();
    }

    /**
     * Delete all the labels of the question.
     */
    public void clearSubLabels() {
        sublabels.clear();
    }

    /**
     * @param lang    - The language in which the message is written.
     * @param message - The labels.
     * @deprecated Use the locale based version.
     */
    @Deprecated
    public void setSubLabel(String lang, Element message) {
        setSubLabel(lang == null || lang.length() == 0 ? null : StringHelper.parseLocale(lang), message);
    }

    /**
     * Register a label to a specific language to help the player understand the nested items.
     * @param lang    - The language in which the message is written.
     * @param message - The labels.
     */
    public void setSubLabel(Locale lang, Element message) {
        // The caller's element is renamed in place so it is always saved as sublabel. The
        // current-locale setter stores its element without renaming.
        message.setName("sublabel");
        sublabels.put(lang, message);
    }

    /**
     * Register, for several languages at the same time, the help text for nested items.
     * @param messages - The messages.
     * @see #setSubLabel(Locale, Element)
     */
    public void setSubLabels(Map<Locale, Element> messages) {
        sublabels.clear();
        sublabels.putAll(messages);
    }

    /**
     * Get the languages in which the labels have not yet been translated but recognised
     * as so.
     * @return the languages without translation.
     */
    public Set<Locale> getSubLabelsNoTranslate() {
        trimNoTranslateSubLabels();
        if (noTranslateSubLabels == null) {
            return Collections.emptySet();
        } else {
            return noTranslateSubLabels;
        }
    }

    /**
     * Remove any language with an no translation available if it has a translation.
     */
    private void trimNoTranslateSubLabels() {
        if (noTranslateSubLabels != null) {
            noTranslateSubLabels.removeAll(sublabels.getLocales());
            if (noTranslateSubLabels.isEmpty()) {
                noTranslateSubLabels = null;
            }
        }
    }
    
    /**
     * Set the languages where the sub labels have no translation.
     * @param langs - the languages without translation.
     */
    public void setSubLabelsNoTranslate(Set<Locale> langs) {
        if (langs == null || langs.isEmpty()) {
            noTranslateSubLabels = null;
        } else {
            if (noTranslateSubLabels == null || noTranslateSubLabels == langs) {
                noTranslateSubLabels = new HashSet<Locale>();
            } else {
                noTranslateSubLabels.clear();
            }
            noTranslateSubLabels.addAll(langs);
        }
    }
    
    /**
     * Return the URL the answer list has been loaded from.
     * @return the URL the answer list has been loaded from, or {@code null}.
     */
    public String getLoadFrom() {
        return loadfrom;
    }

    /**
     * @param loadfrom
     * @throws IOException 
     * @throws JDOMException 
     * @throws MalformedURLException 
     */
    public void setLoadFrom(String loadfrom) throws MalformedURLException, IOException, JDOMException {
        // Answers are reloaded only when the address changes to a non-null value. The field is
        // assigned before loading because loadAnswers reads it, so it keeps the new value even if
        // loading throws. Passing null clears the address but keeps the current answers.
        if(loadfrom != null && !loadfrom.equals(this.loadfrom)){
            this.loadfrom = loadfrom;
            loadAnswers();
        }
        this.loadfrom = loadfrom;
    }

    /**
     * @return If {@code true} the tree displayed must be rendered enough to show the subsequent items.
     */
    public boolean isShowTree() {
        return showtree;
    }

    /**
     * Indicate to the player the depth of the selection he is allowed to make.
     * @param showtree - {@code false} if the tree is allowed to exceed the initial selected level.
     */
    public void setShowTree(boolean showtree) {
        this.showtree = showtree;
    }

    @Override
    public Element saveQuestionXML() {
        Element node = super.saveQuestionXML();
        
        // Add along with the sub labels
        Element results = node.getChild("results"); // They have been added by the QuestionValues
        // loadfrom is written only when set. showtree is always written, as "true" or "false".
        if (loadfrom != null) {
            results.setAttribute("loadfrom", loadfrom);
        }
        results.setAttribute("showtree", showtree ? "true" : "false");
        trimNoTranslateSubLabels(); // Remove lang which have labels
        node.addContent(QCMHelper.saveContent(sublabels, "sublabel", noTranslateSubLabels));

        return node;
    }

}
