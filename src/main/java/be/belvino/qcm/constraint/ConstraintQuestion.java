package be.belvino.qcm.constraint;

import be.belvino.qcm.conclusion.AnswerList;
import be.belvino.qcm.question.Question;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.ATomsNamespaceHelper;

import java.util.Collection;

import org.jdom.Element;

/**
 * ConstraintQuestion, a constraint on a specific question-id
 * <p>
 * The answer has to meet some conditions so the constraint is met
 *
 */
public abstract class ConstraintQuestion extends Constraint {

    /**
     * question for this constraint
     */
    private Question question;


    /**
     * Create a ConstraintQuestion for question
     */
    public ConstraintQuestion(Question q) {
        // The constraint belongs to the question's parent sequence. q must not be null because it
        // is dereferenced here.
        super(q.getParent());
        question = q;
    }

    public ConstraintQuestion(Element xml, Question q) throws Exception {
        super(xml, q.getParent());
        question = q;
    }

    /**
     * The question stays null here. It has to be set through setQuestion before checkConstraint or
     * saveXML, which both dereference it.
     */
    public ConstraintQuestion(Sequence parent) throws Exception {
        super(parent);
    }

    public ConstraintQuestion(Element xml, Sequence parent) throws Exception {
        super(xml, parent);

        // get question
        String id = xml.getAttributeValue("idd");
        // "idd" takes precedence over "question". If both are missing, parseInt throws
        // NumberFormatException and construction fails.
        if (id == null) {
            id = xml.getAttributeValue("question");// fallback attribute
        }
        int i = Integer.parseInt(id);
        // Only questions returned by parent.getAllQuestions are searched, and the first one with a
        // matching id wins.
        for (Question q : parent.getAllQuestions()) {
            if (q.getId() == i) {
                question = q;
                break;
            }
        }
        if (question == null) {
            // Construction is aborted, so createConstraint returns null for this element.
            throw new Exception("Question " + i + " not found in or before sequence " + parent);
        }
    }

    /**
     * get question
     */
    public Question getQuestion() {
        return question;
    }

    /**
     * set to which question this constraint pertains
     */
    public void setQuestion(Question q) {
        question = q;
    }

    /**
     * check AnswerList for constraint
     */
    public boolean checkConstraint(AnswerList list) {
        // The constraint holds when at least one of the question's answers matches.
        return checkConstraint(list.getAnswers(question.getId()));
    }

    /**
     * check one-dimensional array of answers
     *
     * @param answers
     * @return true if at least one answer satisfies the constraint
     */
    public boolean checkConstraint(String[] answers) {
        // An empty array never satisfies the constraint.
        for (int i = 0; i < answers.length; ++i) {
            if (checkConstraint(answers[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * check a collection of answers
     *
     * @param answers
     * @return true if at least one answer satisfies the constraint
     */
    public boolean checkConstraint(Collection<String> answers) {
        for (String answer : answers) {
            if (checkConstraint(answer)) {
                return true;
            }
        }
        return false;
    }


    /**
     * check one answer
     */
    public abstract boolean checkConstraint(String answer);

    /**
     * get element to store in xml
     */
    public Element saveXML() {
        Element element = super.saveXML();
        String idd = String.valueOf(question.getId());
        // The id is written as "idd", "atoms_idd", namespaced "idd" and "question". The XML
        // constructor reads "idd" first and falls back to "question".
        element.setAttribute("idd", idd);
        element.setAttribute("atoms_idd", idd);
        element.setAttribute("idd", idd, ATomsNamespaceHelper.NAMESPACE);// also in the ATOMS namespace
        element.setAttribute("question", String.valueOf(question.getId()));// fallback attribute
        return element;
    }

}
