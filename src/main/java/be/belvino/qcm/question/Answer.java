/*
 * An answer option that adds a sorted set of string codes and an ordered list of nested child
 * answers to the per-locale labels of LabelAnswer, read from and written back to a JDOM "item"
 * element. The constructor takes the codes from the "code" attribute or derives one from the label
 * text, then parses each child "item" recursively. addValue, setValues, addAnswer and removeAnswer
 * notify the registered listeners, while clearValues and replaceValues do not. Locale changes pass
 * down the whole child tree, and clone deep-copies codes and children but starts with no
 * listeners.
 */
package be.belvino.qcm.question;

import be.belvino.util.JDomHelper;
import be.belvino.util.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

public class Answer extends LabelAnswer implements AnswerContainer {

    /**
     * Label length, in characters, beyond which toString cuts the text and adds "...".
     */
    public int maxsize = 50;

    /**
     * A TreeSet keeps codes unique and sorted, so duplicates in the "code" attribute collapse and
     * getValues joins them in natural order.
     */
    private Set<String> values = new TreeSet<String>();

    /**
     * Listeners told about code and child changes; being a HashSet, one listener added twice is
     * notified once.
     */
    private Set<AnswerModificationListener> listeners;

    /**
     * Sub-answers in document order; getAnswer and removeAnswer(int) index into this list.
     */
    private List<Answer> childs = new ArrayList<Answer>();

    public Answer() {
        super();
        listeners = new HashSet<AnswerModificationListener>();
    }

    @SuppressWarnings("unchecked")
    public Answer(Element element) {
        super(element);
        // Must run before setValues below, which iterates the listeners and would throw on a null
        // set.
        listeners = new HashSet<AnswerModificationListener>();
        String code = element.getAttributeValue("code");
        // A non-blank attribute is trimmed and then split, e.g. code=" a  b " becomes "a b" and
        // then {a, b}.
        if (code != null && code.trim().length() > 0) {
            setValues(code.trim());
        } else {
            // Without a code, the label text with its spaces removed becomes the only code: a
            // label "Red wine" gives "Redwine". No locale has been set yet, so the label is looked
            // up under the null locale.
            String newcode = JDomHelper.getAllTexts(getLabel()).replaceAll(" +", "");
            values.add(newcode);
        }
        // Each nested "item" becomes a child Answer built by this same constructor, so trees of
        // any depth are read.
        for (Element itemElement : (List<Element>) element.getChildren("item")) {
            Answer item = new Answer(itemElement);
            childs.add(item);
        }
    }

    @Override
    protected Answer clone() {
        Answer clone = (Answer) super.clone();
        // Codes and children are copied so edits on the clone leave the original untouched, and
        // the listener set is new so the clone's changes notify nobody.
        clone.values = new TreeSet<String>(values);
        clone.childs = new ArrayList<Answer>();
        for (Answer ans : childs) {
            clone.childs.add(ans.clone());
        }
        clone.listeners = new HashSet<AnswerModificationListener>();
        return clone;
    }

    void addAnswerListener(AnswerModificationListener listener) {
        listeners.add(listener);
    }

    void removeAnswerListener(AnswerModificationListener listener) {
        listeners.remove(listener);
    }

    private void fireValuesModificationEvent(String[] oldValue, String[] newValue) {
        for (AnswerModificationListener listener : listeners) {
            listener.valuesModified(oldValue, newValue);
        }
    }

    private void fireAddedModificationEvent(Answer child) {
        for (AnswerModificationListener listener : listeners) {
            listener.childAdded(child);
        }
    }

    private void fireRemovedModificationEvent(Answer removed) {
        for (AnswerModificationListener listener : listeners) {
            listener.childRemoved(removed);
        }
    }

    void addValue(String value) {
        // Snapshots before and after the change so listeners get both arrays; adding a code
        // already present still fires, with equal arrays.
        String[] oldValue = this.values.toArray(new String[this.values.size()]);
        this.values.add(value);
        this.fireValuesModificationEvent(oldValue, this.values.toArray(new String[this.values.size()]));
    }

    public boolean containsValue(String value) {
        return values.contains(value);
    }

    /**
     * True when every code of this answer is in col, so an answer with no codes always passes.
     */
    public boolean containsOnly(Collection<String> col) {
        return col.containsAll(values);
    }

    public int getValueCount() {
        return values.size();
    }

    /**
     * Returns the live set; changes made through it fire no event.
     */
    public Set<String> getValuesSet() {
        return values;
    }

    /**
     * Joins the codes with single spaces in sorted order, e.g. {b, a} gives "a b" and an empty set
     * gives "". saveXML writes this string and setValues parses it back.
     */
    public String getValues() {
        StringBuffer buf = new StringBuffer(values.size() * 3);
        Iterator<String> i = values.iterator();
        while (i.hasNext()) {
            String v = i.next();
            buf.append(v);
            if (i.hasNext()) {
                buf.append(' ');
            }
        }
        return buf.toString();
    }

    /**
     * Joins at most the first "limit" codes, then appends "..." if more remain. With limit 10: 10
     * codes print in full, 11 or 12 print the first 10 followed by " ...".
     */
    private String getValues(int limit) {
        StringBuffer buf = new StringBuffer(values.size() * 3);
        Iterator<String> i = values.iterator();
        int c = 0;
        while (i.hasNext()) {
            String v = i.next();
            buf.append(v);
            if (i.hasNext()) {
                buf.append(' ');
                c++;
                if (c >= limit) {
                    buf.append("...");
                    break;
                }
            }
        }
        return buf.toString();
    }

    /**
     * Unlike setValues, fires no event.
     */
    public void clearValues() {
        values.clear();
    }

    public void setValues(String value) {
        if (value == null) {
            throw new NullPointerException("value ne peut pas être null");
        }
        String[] oldValue = this.values.toArray(new String[this.values.size()]);
        values.clear();
        // Splits on runs of spaces without trimming: " a b" gives ["", "a", "b"], so the empty
        // code enters the set, and "" gives [""].
        String[] code = value.split(" +", 0);
        for (int i = 0; i < code.length; i++) {
            values.add(code[i]);
        }
        // Listeners receive the raw split array, not the set: "b a b" sends [b, a, b] while the
        // set holds {a, b}.
        this.fireValuesModificationEvent(oldValue, code);
    }

    public Iterator<String> valuesIterator() {
        return values.iterator();
    }

    /**
     * 
     * @param answer
     *            Answer à ajouter comme sous-réponse
     */
    void addAnswer(Answer answer) {
        // Appends at the end, then notifies listeners with the new child.
        childs.add(answer);
        fireAddedModificationEvent(answer);
    }

    void addAnswer(int index, Answer answer) {
        // An index outside 0..size makes ArrayList throw before any event fires.
        childs.add(index, answer);
        fireAddedModificationEvent(answer);
    }

    public int getAnswerCount() {
        return childs.size();
    }

    public boolean isAnswersEmpty() {
        return childs.isEmpty();
    }

    public Answer getAnswer(int index) {
        return childs.get(index);
    }

    public int indexOfAnswer(Answer answer) {
        return childs.indexOf(answer);
    }

    public Answer removeAnswer(int index) {
        Answer answer = childs.remove(index);
        this.fireRemovedModificationEvent(answer);
        return answer;
    }

    public void removeAnswer(Answer answer) {
        // The removal event fires whether or not the answer was in the list.
        childs.remove(answer);
        this.fireRemovedModificationEvent(answer);
    }

    @Deprecated
    public String getDefaultLang() {
        return StringHelper.localeToString(getCurrentLocale());
    }

    @Deprecated
    public void setDefaultLang(String lang) {
        // A null or empty lang clears the locale to null.
        setCurrentLocale(((lang != null && lang.length() != 0) ? StringHelper.parseLocale(lang) : null));
    }

    @Override
    public void setCurrentLocale(Locale currentLocale) {
        // Pushes the locale down recursively, so every descendant shows its label in the same
        // language.
        super.setCurrentLocale(currentLocale);
        for (Answer answer : childs) {
            answer.setCurrentLocale(currentLocale);
        }
    }

    @Deprecated
    public Element getLabel(String lang) {
        return getLabel(((lang != null && lang.length() != 0) ? StringHelper.parseLocale(lang) : null));
    }

    @Deprecated
    public void setLabel(String lang, Element label) {
        setLabel(((lang != null && lang.length() != 0) ? StringHelper.parseLocale(lang) : null), label);
    }

    /**
     * True when this answer has more than one code; with recursive set, also when any descendant
     * has, searching depth-first and stopping at the first hit.
     */
    public boolean hasMultipleValues(boolean recursive) {
        if (values.size() > 1) {
            return true;
        } else if (recursive) {
            for (Answer answer : childs) {
                if (answer.hasMultipleValues(true)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        JDomHelper.getAllTexts(buf, getLabel());
        // A 60-character label keeps its first 50 characters followed by "...".
        if (buf.length() > maxsize) {
            buf.replace(maxsize, buf.length(), "...");
        }
        // With several codes, up to ten are shown in brackets, e.g. "Label (a b)". A single code
        // is shown only when the label text is empty, as "(x)", and an answer with neither gives
        // "()".
        if (values.size() > 1) {
            buf.append(" (");
            buf.append(getValues(10));
            buf.append(')');
        } else if (buf.length() == 0) {
            buf.append('(');
            if (!values.isEmpty()) {
                buf.append(values.iterator().next());
            }
            buf.append(')');
        }
        return buf.toString();
    }

    @Override
    public Element saveXML() {
        Element item = super.saveXML();
        // The "code" attribute and nested items mirror what the Element constructor reads, so a
        // saved answer reloads with the same codes and children.
        item.setAttribute("code", getValues());
        for (Answer child : childs) {
            item.addContent(child.saveXML());
        }
        return item;
    }

    public void replaceValues(Answer answer) {
        // Copies codes and labels from answer; children and listeners stay as they are and no
        // event fires.
        values.clear();
        values.addAll(answer.values);
        super.replaceValues(answer);
    }

}
