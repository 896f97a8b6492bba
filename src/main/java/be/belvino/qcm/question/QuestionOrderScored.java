package be.belvino.qcm.question;

import be.belvino.qcm.constraint.ConstraintValuesScore;
import be.belvino.qcm.sequence.Sequence;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Questions with sortable answers using drag (and drop) which have a score.
 * 
 */
public class QuestionOrderScored extends QuestionOrder implements ScoredQuestion {

    /**
     * The type of this question for its declaration in the document and xsd.
     */
    public static final String TYPE = "orderscored";

    /**
     * The constraint to validate
     */
    private ConstraintValuesScore constraint;

    /**
     * This method initialize the data of the 'QuestionOrder'question according to the
     * XML document which lead to its creation..
     * 
     * @param id      assigned to this question.
     * @param doc     questionOrderScored
     *                file from which this question will be initialized.
     * @param name    the name of this question.
     * @see QuestionOrderScored
     */
    public QuestionOrderScored(int id, Document doc, String name) {
        super(id, doc, name);
        // QuestionOrder's own private initialize has already run in the super constructor, so
        // answers and messages are loaded before the constraint is read.
        initialize(doc);
    }

    /**
     * This method initialize the data of the 'QuestionOrder'question according to the
     * XML document which lead to its creation..
     * 
     * @param elt     an element of a sequence which describes a question to put
     *                in the sequence.
     * @param seq     used to load parameters required for this question from the
     *                sequence but not available in a question file, for example
     *                the language to display the question.
     * @param doc     QuestionOrder file from
     *                which this question will be initialized.
     * @param name    the name of this question.
     * @see QuestionOrder
     */
    public QuestionOrderScored(Element elt, Sequence seq, Document doc, String name) {
        super(elt, seq, doc, name);
        initialize(doc);
    }

    /**
     * Initialize the constraint validated by this question and its score.
     * 
     * @param doc the document containing the constraint.
     */
    private void initialize(Document doc) {
        // Without a constraint element, a default constraint bound to this question is used. A
        // constraint that fails to parse is printed and replaced by that default, so construction
        // never fails because of it.
        Element cst = doc.getRootElement().getChild("constraint");
        if (cst == null) {
            constraint = new ConstraintValuesScore(this);
        } else {
            try {
                this.constraint = new ConstraintValuesScore(cst, this);
            } catch (Exception e) {
                e.printStackTrace();
                constraint = new ConstraintValuesScore(this);
            }
        }
    }

    @Override
    public QuestionOrderScored clone() {
        QuestionOrderScored newQuestion = (QuestionOrderScored) super.clone();
        
        // The cloned constraint still refers to the original question until it is rebound to the
        // copy here.
        newQuestion.constraint = constraint.clone();
        newQuestion.constraint.setQuestion(newQuestion);
        
        return newQuestion;
    }

    /*
     * (non-Javadoc)
     *
     * @see be.belvino.qcm.question.QuestionOrder#getType()
     */
    public String getType() {
        return TYPE;
    }

    /**
     * Return the current constraint
     * 
     * @return The current constraint.
     */
    public ConstraintValuesScore getConstraint() {
        return constraint;
    }

    /**
     * Compute the score of the value specified in parameter.
     * @param val - The value used to compute the score.
     * @return the corresponding score.
     */
    public int getScore(String val) {
        return constraint.getScore(val);
    }

    /**
     * Compute the score for a set of answers.
     * @param vals - The different values used
     * @return   the corresponding score.
     */
    public int getScore(String[] vals) {
        return constraint.getScore(vals);
    }

    /**
     * @return the maximal score of this question.
     */
    public int getScoreMax() {
        return constraint.getScoreMax();
    }
    
    /**
     * @return the minimal score of this question.
     */
    public int getScoreMin() {
        return constraint.getScoreMin();
    }

    /*
     * (non-Javadoc)
     *
     * @see be.belvino.qcm.question.QuestionOrder#saveQuestionXML()
     */
    public Element saveQuestionXML() {
        // The constraint element is appended after the results and messagesduplicated elements
        // written by QuestionOrder.
        Element node = super.saveQuestionXML();

        // Save the constraint.
        node.addContent(constraint.saveXML());
        return node;
    }
}
