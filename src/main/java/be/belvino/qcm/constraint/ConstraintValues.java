package be.belvino.qcm.constraint;

import be.belvino.qcm.question.Question;
import be.belvino.qcm.question.QuestionValues;
import be.belvino.qcm.sequence.Sequence;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

/**
 * Constraint that checks if values are allowed
 *
 */
public class ConstraintValues extends ConstraintQuestion {

    // variables

    /**
     * values we check for
     */
    private Set<String> vals;

    /**
     * Create a ConstraintValue for question
     *
     * @param q Question
     */
    public ConstraintValues(Question q) {
        super(q);
        // A TreeSet keeps the values sorted, so toString and saveXML list them in order.
        vals = new TreeSet<>();
    }

    /**
     * Create a ConstraintValue from xml
     *
     * @param xml xml-element
     * @param q   question
     * @throws Exception
     */
    ConstraintValues(Element xml, Question q) throws Exception {
        super(xml, q);
        // The order matters here. super sets the question first, then init filters values against
        // it.
        init(xml);
    }

    /**
     * Create a ConstraintValue
     *
     * @param parent
     * @throws Exception
     */
    ConstraintValues(Sequence parent) throws Exception {
        super(parent);
        vals = new TreeSet<>();
    }

    /**
     * Create a ConstraintValue from xml
     *
     * @param xml
     * @param parent
     * @throws Exception
     */
    ConstraintValues(Element xml, Sequence parent) throws Exception {
        super(xml, parent);
        // super resolves the question from the "idd" attribute, and only then does init filter the
        // values against that question.
        init(xml);
    }

    /**
     * read the values from xml, keeping only those known to the question
     */
    private void init(Element xml) {
        // get question values
        Set<String> questionValues = null;
        // Only QuestionValues questions filter the values. For any other question, every value
        // child is kept.
        if (getQuestion() instanceof QuestionValues) {
            questionValues = ((QuestionValues) getQuestion()).getValuesSet();
        }

        // get own values
        final List<Element> elems = xml.getChildren("value");
        vals = new TreeSet<>();
        for (final Element elem : elems) {
            String v = elem.getText();
            // Values the question does not offer are dropped silently, so a later saveXML does not
            // write them back.
            if (questionValues != null && !questionValues.contains(v)) {
                continue;
            }
            vals.add(v);
        }
    }


    /**
     * Add a value to the constraint
     *
     * @param value
     */
    public void addValue(String value) {
        vals.add(value);
    }

    /**
     * clear all the values in this constraint
     */
    public void clear() {
        vals.clear();
    }

    /**
     * check if constraint contains a value
     *
     * @return true if value is contained in this constraint
     */
    public boolean containsValue(String value) {
        return vals.contains(value);
    }

    /**
     * get number of possible values in this constraint
     *
     * @return the number of possible values
     */
    public int getValueCount() {
        return vals.size();
    }

    /**
     * remove a value from this constraint
     */
    public void removeValue(String value) {
        vals.remove(value);
    }

    public Collection<String> getValues() {
        // Returns the live set, so changes made through it change this constraint.
        return vals;
    }

    /**
     * check one answer for constraint
     * <p>
     * A check is true if the answer is contained in the values
     *
     * @param answer
     * @return true if a correct value was found
     */
    public boolean checkConstraint(String answer) {
        // check values
        return vals.contains(answer);
    }

    /**
     * check AnswerList for contraint
     * <p>
     * A check is true if all answers in answers is contained in the values
     * and all values are checked
     *
     * @param answer
     * @return true when all values are exactly as specified in answer
     */
    public boolean checkStrictConstraint(String[] answer) {
        // Works on a copy so vals is left unchanged. With vals {a,b}: [a,b] passes; [a] fails
        // because b remains; [a,c] fails; [a,a] fails because the second removal finds nothing.
        Set<String> vals2 = new HashSet<>(vals);

        // remove all answered values
        for (int i = 0; i < answer.length; ++i) {
            if (!vals2.remove(answer[i])) {
                return false;
            }
        }

        return vals2.isEmpty();
    }

    /**
     * check AnswerList for constraint
     * <p>
     * A check is true if all answers in answers is contained in the values
     * and all values are checked
     *
     * @param answer
     * @return true when all values are exactly as specified in answer
     */
    public boolean checkStrictConstraint(Collection<String> answer) {
        Set<String> vals2 = new HashSet<>(vals);

        // remove all answered values
        for (final Object aVal : answer) {
            // Uses the same rule as the array version: every answer must remove a value, and no
            // value may remain.
            if (!vals2.remove(aVal)) {
                return false;
            }
        }

        // return empty
        return vals2.isEmpty();
    }


    /**
     * get a copy of this Constraint
     *
     */
    public Object clone() {
        ConstraintValues other = (ConstraintValues) super.clone();
        // copy values
        other.vals = new TreeSet<>(vals);
        return other;
    }

    /**
     * Clean values => remove all that are not in question
     *
     * @return true if values were changed
     */
    public boolean cleanValues() {
        boolean changed = false;
        // remove all values that are not in question
        final Question q = getQuestion();
        if (q instanceof QuestionValues) {
            final Set<String> v = ((QuestionValues) q).getValuesSet();
            // Removing through the iterator avoids ConcurrentModificationException while walking
            // the set.
            for (final Iterator<String> it = vals.iterator(); it.hasNext(); ) {
                if (!v.contains(it.next())) {
                    it.remove();
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Give detailed description of constraint
     *
     * @return Description of Constraint for sequence/question.
     */
    public String toString() {
        // For example, a question q with values a and b gives "valeurs{q}: a,b".
        StringBuffer str = new StringBuffer("valeurs{" + getQuestion() + "}: ");

        for (final Iterator<String> it = vals.iterator(); it.hasNext(); ) {
            str.append(it.next());
            if (it.hasNext()) {
                str.append(',');
            }
        }

        return str.toString();
    }

    /**
     * get element to store in xml
     */
    public Element saveXML() {
        Element element = super.saveXML();
        for (final String val : vals) {
            final Element val_element = new Element("value");
            val_element.setText(val);
            element.addContent(val_element);
        }
        return element;
    }

}
