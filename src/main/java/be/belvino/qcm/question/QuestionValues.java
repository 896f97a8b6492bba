package be.belvino.qcm.question;

import be.belvino.qcm.conclusion.AnswerList;
import be.belvino.qcm.sequence.Sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A question which has possible result values.
 */

public abstract class QuestionValues extends Question implements AnswerContainer, AnswerModificationListener {

    private boolean multiple;
    private boolean displaylist;
    private List<Answer> answerslist;
    private String valuestreeurl;

    // cached objects
    private List<String> valueslist;

    public QuestionValues(int id, Document doc, String name) {
        super(id, doc, name);
        initialize(doc);
    }

    public QuestionValues(Element elt, Sequence seq, Document doc, String name) {
        super(elt, seq, doc, name);
        initialize(doc);
    }

    /**
     * Answers are read from the "results" child of the document root, not from the question
     * element. Without that child the list stays empty and the flags stay false. Absent flags read
     * as false and an absent valuestree as null.
     */
    private void initialize(Document doc) {
        Iterator itChildren;
        Answer a;
        Element eResults;

        answerslist = new ArrayList<Answer>();
        eResults = doc.getRootElement().getChild("results");
        if (eResults != null) {
            multiple = "true".equals(eResults.getAttributeValue("multiple"));
            displaylist = "true".equals(eResults.getAttributeValue("displaylist"));
            valuestreeurl = eResults.getAttributeValue("valuestree");
            for (itChildren = eResults.getChildren("item").iterator(); itChildren.hasNext();) {
                // Each parsed answer reports value changes back here so the cached value list can
                // be dropped.
                answerslist.add(a = new Answer((Element) itChildren.next()));
                a.addAnswerListener(this);
            }
        }
    }

    public QuestionValues clone() {
        QuestionValues q;
        Iterator itChildren;

        // The clone gets its own answer list and no cached values. Copies are added through
        // addAnswer so they notify the clone, not the original.
        q = (QuestionValues) super.clone();
        q.valueslist = null;
        q.answerslist = new ArrayList<Answer>();
        for (itChildren = answerslist.iterator(); itChildren.hasNext();)
            q.addAnswer(((Answer) itChildren.next()).clone());
        return q;
    }

    /**
     * Any change to an answer's values makes the cached sorted list stale.
     */
    public void valuesModified(String[] oldValues, String[] newValues) {
        valueslist = null;
    }

    /**
     * Added sub-answers are listened to as well, so their values also reach the cache rules.
     */
    public void childAdded(Answer child) {
        valueslist = null;
        child.addAnswerListener(this);
    }

    public void childRemoved(Answer child) {
        valueslist = null;
        child.removeAnswerListener(this);
    }

    public void setCurrentLocale(Locale loc) {
        super.setCurrentLocale(loc);
        for (int i = 0; i < getAnswerCount(); i++)
            getAnswer(i).setCurrentLocale(loc);
    }

    /**
     * Get the question multiple choices flag.
     * @return true if the question allows multiple choices else false
     */
    public boolean isMultiple() {
        return multiple;
    }

    /**
     * Set the question multiple choices flag.
     * @param l the flag
     */
    public void setMultiple(boolean l) {
        multiple = l;
    }

    /**
     * Get the display as list flag.
     * @return true if the question must display as list else false
     */
    public boolean isDisplayAsList() {
        return displaylist;
    }

    /**
     * Set the display as list flag.
     * @param l the flag
     */
    public void setDisplayAsList(boolean l) {
        displaylist = l;
    }

    /**
     * Get the values tree url.
     * @return the tree url
     */
    public String getValuesTree() {
        return valuestreeurl;
    }

    /**
     * Set the values tree url.
     * @param url the tree url
     */
    public void setValuesTree(String url) {
        valuestreeurl = url;
    }

    /**
     * Add an answer to the question.
     * @param a the answer to add
     */
    public void addAnswer(Answer a) {
        if (a == null)
            throw new NullPointerException("answer cannot be null");
        // The cache is dropped on every change to the list, so getValues never returns values from
        // before the change.
        valueslist = null;
        answerslist.add(a);
        a.addAnswerListener(this);
    }

    /**
     * Add an answer to the question at the given position.
     * @param index the index position
     * @param a the answer to add
     */
    public void addAnswer(int index, Answer a) {
        if (a == null)
            throw new NullPointerException("answer cannot be null");
        valueslist = null;
        answerslist.add(index, a);
        a.addAnswerListener(this);
    }

    /**
     * Remove all the answers of the question.
     */
    public void clearAnswers() {
        Iterator it;

        // Listeners are detached before the answers are dropped, so removed answers no longer
        // clear this question's cache.
        valueslist = null;
        for (it = answerslist.iterator(); it.hasNext();) {
            ((Answer) it.next()).removeAnswerListener(this);
            it.remove();
        }
        answerslist.clear();
    }

    /**
     * Get an answer of the question.
     * @param i the position of the answer
     * @return the answer at index i
     */
    public Answer getAnswer(int i) {
        return answerslist.get(i);
    }

    /**
     * Get the number of answers in the question.
     * @return the total number of answers
     */
    public int getAnswerCount() {
        return answerslist.size();
    }

    /**
     * Get the index of an answer.
     * @param a the answer to search
     * @return the index of the answer
     */
    public int indexOfAnswer(Answer a) {
        return answerslist.indexOf(a);
    }

    /**
     * Tests if the question has no answer.
     * @return true if the question has no answer
     */
    public boolean isAnswersEmpty() {
        return answerslist.isEmpty();
    }

    /**
     * Remove an answer of the question at the given position.
     * @param i the position of the answer
     * @return the removed answer
     */
    public Answer removeAnswer(int i) {
        Answer a;

        valueslist = null;
        // An index out of range throws before any listener is touched.
        a = answerslist.remove(i);
        a.removeAnswerListener(this);
        return a;
    }

    /**
     * Remove the given answer of the question.
     * @param a the answer to remove
     */
    public void removeAnswer(Answer a) {
        valueslist = null;
        // The listener is detached even when the answer was not in the list.
        answerslist.remove(a);
        a.removeAnswerListener(this);
    }

    /**
     * True as soon as any answer reports multiple values when called with true.
     */
    public boolean hasMultipleValues() {
        Iterator it;

        for (it = answerslist.iterator(); it.hasNext();) {
            if (((Answer) it.next()).hasMultipleValues(true))
                return true;
        }
        return false;
    }

    protected boolean isQuestionAnsweredBy(AnswerList answers) {
        // The question counts as answered when the list holds an entry under this question's id.
        return answers.hasAnswerFor(this.getId());
    }

    /**
     * Save the question into an XML element.
     * @return XML element representing the question
     */
    public Element saveQuestionXML() {
        Element element;
        Element eResults;
        int i;

        element = super.saveQuestionXML();
        element.addContent(eResults = new Element("results"));
        // Flags are always written, as "true" or "false". Valuestree is written only when set,
        // which matches how initialize reads them back.
        eResults.setAttribute("multiple", (multiple) ? "true" : "false");
        eResults.setAttribute("displaylist", (displaylist) ? "true" : "false");
        if (valuestreeurl != null)
            eResults.setAttribute("valuestree", valuestreeurl);
        for (i = 0; i < getAnswerCount(); i++)
            eResults.addContent(getAnswer(i).saveXML());
        return element;
    }

    /**
     * Sorted, duplicate-free and unmodifiable. It is rebuilt only after a change has cleared the
     * cache.
     */
    public List<String> getValues() {
        if (valueslist == null)
            valueslist = Collections.unmodifiableList(new ArrayList<String>(getValuesSet()));
        return valueslist;
    }

    /**
     * TreeSet sorts and removes duplicates, so values "b", "a", "b" give [a, b]. Each call builds
     * a new set and also refreshes the cached list.
     */
    public Set<String> getValuesSet() {
        Set<String> values;
        int i;

        values = new TreeSet<String>();
        for (i = 0; i < getAnswerCount(); i++)
            findValues(getAnswer(i), values);
        valueslist = Collections.unmodifiableList(new ArrayList<String>(values));
        return values;
    }

    /**
     * Walks nested sub-answers depth first, so values at every level are collected.
     */
    private void findValues(Answer answer, Set<String> values) {
        Iterator it;
        int i;

        for (it = answer.valuesIterator(); it.hasNext();)
            values.add((String) it.next());
        for (i = 0; i < answer.getAnswerCount(); i++)
            findValues(answer.getAnswer(i), values);
    }
}
