package be.belvino.qcm.constraint;

import be.belvino.qcm.question.Question;
import be.belvino.util.data.MapObjectInt;

import java.util.List;

import org.jdom.Element;

/**
 * ConstraintValues with Scores
 *
 */
public class ConstraintValuesScore extends ConstraintValues {


    // variables

    /**
     * score for each value
     */
    private MapObjectInt<String> scores = new MapObjectInt<String>();

    /**
     * Create a ConstraintValue for question
     *
     * @param q Question
     */
    public ConstraintValuesScore(Question q) {
        super(q);
    }

    /**
     * Create a ConstraintValueScore from xml
     *
     * @param xml xml-element
     * @param q   question
     * @throws Exception
     */
    public ConstraintValuesScore(Element xml, Question q) throws Exception {
        super(xml, q);

        // read the score of each value kept by super, defaulting to 1
        List<Element> elems = xml.getChildren("value");
        for (final Element elem : elems) {
            String v = elem.getText();
            if (!containsValue(v)) {
                continue;
            }
            String scoreString = elem.getAttributeValue("score");
            try {
                // A missing or non-numeric score attribute gives the value a score of 1.
                int score = Integer.parseInt(scoreString);
                scores.put(v, score);
            } catch (Exception e) {
                scores.put(v, 1);
            }
        }

    }


    /**
     * get a copy of this Constraint
     *
     */
    public ConstraintValuesScore clone() {
        ConstraintValuesScore other = (ConstraintValuesScore) super.clone();
        // A fresh map keeps the clone's scores independent of this object.
        other.scores = new MapObjectInt<String>();
        String[] s = scores.keys(new String[scores.size()]);
        for (int i = 0; i < s.length; ++i) {
            other.scores.put(s[i], scores.get(s[i], 0));
        }

        return other;
    }

    /**
     * Clean values => remove all that are not in question
     *
     * @return true if values were changed
     */
    public boolean cleanValues() {
        // invoke super
        boolean changed = super.cleanValues();

        // if changed => clean our values
        if (changed) {
            // Scores are only pruned when the superclass removed values. Iterating a snapshot of
            // the keys allows removal inside the loop.
            String[] v = scores.keys(new String[scores.size()]);
            for (int i = v.length - 1; i >= 0; --i) {
                if (!containsValue(v[i])) {
                    scores.remove(v[i]);
                }
            }
        }

        return changed;
    }

    public void addValue(String value) {
        super.addValue(value);
        // Adding a value sets its score to 1, even if that value already had another score.
        scores.put(value, 1);
    }

    public void clear() {
        super.clear();
        scores.clear();
    }

    public void removeValue(String value) {
        super.removeValue(value);
        scores.remove(value);
    }

    public int getScore(String answer) {
        // An answer with no score, or not among the values, counts 0.
        return scores.get(answer, 0);
    }

    /**
     * Returns the highest score among the answers. With scores {a:2, b:5}, the answers [a, b, c]
     * give 5. No answer gives 0.
     */
    public int getScore(String[] answer) {
        int i = answer.length == 0 ? 0 : scores.get(answer[0], 0);
        for (int j = 1; j < answer.length; ++j) {
            i = Math.max(i, scores.get(answer[j], 0));
        }
        return i;
    }

    /**
     * Returns 0 when there are no scores. Otherwise it starts from a real score, so an
     * all-negative map returns its highest negative.
     */
    public int getScoreMax() {
        int max = 0;
        String[] vals = scores.keys(new String[scores.size()]);
        if (vals.length > 0) {
            max = scores.get(vals[0], 0);
            for (int i = 1; i < vals.length; ++i) {
                max = Math.max(max, scores.get(vals[i], 0));
            }
        }
        return max;
    }

    /**
     * Returns 0 when there are no scores. For example, {a:2, b:-1} gives -1.
     */
    public int getScoreMin() {
        int min = 0;
        String[] vals = scores.keys(new String[scores.size()]);
        if (vals.length > 0) {
            min = scores.get(vals[0], 0);
            for (int i = 1; i < vals.length; ++i) {
                min = Math.min(min, scores.get(vals[i], 0));
            }
        }
        return min;
    }

    public void setScore(String value, int score) {
        // do nothing if value is not associated with constraint
        if (!containsValue(value)) {
            return;
        }

        // add value to map with given score
        scores.put(value, score);
    }

    /**
     * get element to store in xml
     */
    public Element saveXML() {
        Element element = super.saveXML();
        // The value children come from the superclass. Each one gets its stored score, or 1 if
        // none is stored.
        final List<Element> values = element.getChildren("value");
        for (final Element val_element : values) {
            val_element.setAttribute("score", String.valueOf(scores.get(val_element.getText(), 1)));
        }
        return element;
    }


}
