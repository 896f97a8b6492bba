package be.belvino.qcm.constraint;

import be.belvino.qcm.conclusion.AnswerList;
import be.belvino.qcm.question.Question;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.qcm.sequence.SequenceNode;

import org.jdom.Element;

/**
 * A constraint that limits the number of questions asked upon
 *
 */
public class ConstraintAnswerCount extends Constraint {

    /**
     * maximum number of questions that can be answered
     */
    private int maxanswers;

    /**
     * must subsequences be included in the count
     */
    private boolean includesubseq;


    /**
     * Create a ConstraintAnswerCount with a maximum of one
     */
    public ConstraintAnswerCount(Sequence parent) {
        super(parent);
        // With maxanswers 1, checkConstraint only passes while no question is answered.
        maxanswers = 1;
        includesubseq = true;
    }

    public ConstraintAnswerCount(Element xml, Sequence parent) throws Exception {
        // Missing attributes do not give the same values as the other constructor. A missing
        // maxanswers falls back to 1, but a missing includesubseq reads as false.
        super(xml, parent);
        // set number of allowed answers
        try {
            // A missing or non-numeric attribute makes parseInt throw. The catch then falls back
            // to 1.
            maxanswers = Integer.parseInt(xml.getAttributeValue("maxanswers"));
        } catch (Exception e) {
            e.printStackTrace();
            maxanswers = 1;
        }
        // set whether subsequences must be counted
        includesubseq = Boolean.valueOf(xml.getAttributeValue("includesubseq")).booleanValue();
    }

    /**
     * do AnswerList have a limited number of Answered questions
     */
    public boolean checkConstraint(AnswerList list) {
        // count answered questions
        int count = 0;
        // The comparison is strict: it passes only while fewer than maxanswers questions are
        // answered. For example, maxanswers 3 passes with 2 answered and fails with 3.
        Sequence parent = getSequence();
        for (int i = parent.getNodeCount() - 1; i >= 0; --i) {
            SequenceNode node = parent.getNode(i);
            if (node instanceof Question && list.hasAnswerFor(((Question) node).getId())) {
                ++count;
            } else if (includesubseq && node instanceof Sequence) {
                // includesubseq is only checked at this level. Once counting enters a subsequence,
                // countSubSeq walks every nested level.
                count += countSubSeq((Sequence) node, list);
            }
        }

        // count all and return if ok
        return count < maxanswers;
    }

    /**
     * count the number of answered questions in subsequence
     *
     * @param subseq subsequence
     * @param list   answers
     * @return number of values
     */
    private int countSubSeq(Sequence subseq, AnswerList list) {
        int count = 0;
        for (int i = subseq.getNodeCount() - 1; i >= 0; --i) {
            SequenceNode node = subseq.getNode(i);
            // count answered questions in current sequence
            if (node instanceof Question && list.hasAnswerFor(((Question) node).getId())) {
                ++count;
            }
            // recurse for subsequences
            else if (node instanceof Sequence) {
                count += countSubSeq((Sequence) node, list);
            }
        }
        return count;
    }


    /**
     * Return string representation
     */
    public String toString() {
        return "maximum " + maxanswers + " questions";
    }

    // GETTERS & SETTERS

    /**
     * get the maximum number of allowed answered questions
     */
    public int getMaxAnswers() {
        return maxanswers;
    }

    /**
     * set the maximum number of allowed answered questions
     */
    public void setMaxAnswers(int maxanswers) {
        this.maxanswers = maxanswers;
    }

    /**
     * get whether subsequences must be counted too
     */
    public boolean getIncludeSubSequences() {
        return includesubseq;
    }

    /**
     * set whether subsequences must be counted too
     */
    public void setIncludesubSequences(boolean b) {
        includesubseq = b;
    }


    /**
     * get element to store in xml
     */
    public Element saveXML() {
        Element element = super.saveXML();
        // These attribute names are the ones the XML constructor reads back.
        element.setAttribute("maxanswers", String.valueOf(maxanswers));
        element.setAttribute("includesubseq", String.valueOf(includesubseq));
        return element;
    }

}
