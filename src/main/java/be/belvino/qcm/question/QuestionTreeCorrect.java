package be.belvino.qcm.question;

import be.belvino.qcm.constraint.ConstraintValuesScore;
import be.belvino.qcm.sequence.Sequence;

import java.net.URL;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Tree questions with a constraint defining the correct answers and their score.
 * 
 */
public class QuestionTreeCorrect extends QuestionTree implements  CorrectAnswers, PostDisplay, QuestionValuesWithConstraint {

    /**
     * The type of this question for its declaration in the document and xsd.
     */
    public static final String TYPE = "treecorrect";

    /**
     * The contraint dealing with this specific question.
     */
    private ConstraintValuesScore constraint;

    /**
     * This method initialize the data of this multiple correct question according to the
     * XML document which lead to its creation.. The {code Element} containing
     * the answer must have the following content:
     * 
     * <pre>
     * &lt;treecorrect&gt;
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
     *   &lt;constraint&gt;
     *     &lt;values&gt;1-5
     *   &lt;/constraint&gt;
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
    public QuestionTreeCorrect(int id, Document doc, String name, URL host) {
        super(id, doc, name, host);
        // Tree answers, including any fetched through loadfrom, and the sublabels are read by
        // QuestionTree before the constraint.
        initialize(doc);
    }

    /**
     * This method initialize the data of this multiple correct question according to the
     * XML document which lead to its creation.
     * 
     * @param elt     an element of a sequence which describes a question to put
     *                in the sequence.
     * @param seq     used to load parameters required for this question from the
     *                sequence but not available in a question file, for example
     *                the language to display the question.
     * @param doc     QuestionTreeCorrect
     *                file from which this question will be initialized.
     * @param name    the name of this question.
     * @see QuestionTree
     */
    public QuestionTreeCorrect(Element elt, Sequence seq, Document doc, String name, URL host) {
        super(elt, seq, doc, name, host);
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
        // continues.
        Element cst = doc.getRootElement().getChild("constraint");
        if (cst == null) {
            constraint = new ConstraintValuesScore(this);
        } else {
            try {
                constraint = new ConstraintValuesScore(cst, this);
            } catch (Exception e) {
                e.printStackTrace();
                constraint = new ConstraintValuesScore(this);
            }
        }
    }
    
    @Override
    public QuestionTreeCorrect clone() {
        QuestionTreeCorrect newQuestion = (QuestionTreeCorrect) super.clone();
        
        // The cloned constraint still refers to the original question until it is rebound to the
        // copy here.
        newQuestion.constraint = constraint.clone();
        newQuestion.constraint.setQuestion(newQuestion);
        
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
     * Return the current constraint.
     * 
     * @return The current constraint.
     */
    public ConstraintValuesScore getConstraint() {
        return constraint;
    }

    /* (non-Javadoc)
     * @see be.belvino.qcm.question.ScoredQuestion#getScore(java.lang.String)
     */
    public int getScore(String val) {
        return constraint.getScore(val);
    }

    /* (non-Javadoc)
     * @see be.belvino.qcm.question.ScoredQuestion#getScore(java.lang.String[])
     */
    public int getScore(String[] vals) {
        return constraint.getScore(vals);
    }

    /* (non-Javadoc)
     * @see be.belvino.qcm.question.ScoredQuestion#getScoreMax()
     */
    public int getScoreMax() {
        return constraint.getScoreMax();
    }
    
    /* (non-Javadoc)
     * @see be.belvino.qcm.question.ScoredQuestion#getScoreMin()
     */
    public int getScoreMin() {
        return constraint.getScoreMin();
    }

    /* (non-Javadoc)
     * @see be.belvino.qcm.question.CorrectAnswers#isAnswerCorrect(be.belvino.qcm.question.Answer)
     */
    public boolean isAnswerCorrect(Answer answers) {
        // All values of the answer are passed together as one array, so the constraint judges the
        // selection as a whole.
        Set<String> vals = answers.getValuesSet();
        return constraint.checkConstraint(vals.toArray(new String[vals.size()]));
    }
    
    /* (non-Javadoc)
     * @see be.belvino.qcm.question.CorrectAnswers#isCorrect(java.lang.String)
     */
    public boolean isCorrect(String val) {
        return constraint.checkConstraint(val);
    }

    /**
     * Check if this question has been correcly answered with the values
     * provided.
     * @see ConstraintValuesScore#checkConstraint(String[])
     * 
     * @param vals The different values provided
     * @return {@code true} if the value satisfies the constraint ;
     *         {@code false} otherwise.
     */
    public boolean isCorrect(String[] vals) {
        return constraint.checkConstraint(vals);
    }

    /*
     * (non-Javadoc)
     *
     * @see be.belvino.qcm.question.QuestionTree#saveQuestionXML()
     */
    public Element saveQuestionXML() {
        Element node = super.saveQuestionXML();

        // Save the constraint.
        node.addContent(constraint.saveXML());
        return node;
    }
    
    /**
     * Return the message to display after a question was validated.
     * <p>
     * The returned element should respect the following specification.
     * </p>
     * 
     * <pre>
     * &lt;postmessage score="" correct="true|false"&gt;
     *   &lt;answer correct="true"&gt;
     *     &lt;p&gt;Lorem ipopium&lt;/p&gt;
     *   &lt;/answer&gt;
     *   &lt;correction&gt;
     *     &lt;p&gt;Lorem ipopium&lt;/p&gt;
     *   &lt;/correction&gt;
     * &lt;/postmessage&gt;
     * </pre>
     * 
     * Only the attributes {@code score} and {@code correct} HAVE to be filled.
     * If no XHTML content is desired, the simplest element which should be
     * returned looks like:
     * 
     * <pre>
     * &lt;postmessage score="0" correct="false"> &lt;/postmessage>
     * </pre>
     * 
     * The meaning of the fields is as follows:
     * <ul>
     * <li>{@code score} indicates the score to provide to the user</li>
     * <li>{@code correct} flag to indicate to the user if the answer was correct</li>
     * <li>{@code answer} presents to the user the selected answers.
     * {@code correct} means the sub element describes a correct answer while
     * {@code correction} flags the sub element as describing a provided answer which
     * was not correct.</li>
     * <li>{@code correction} shows to the user what was wrong and where mistakes lie.</li>
     * </ul>
     * 
     * @param values The different values provided to this question
     * @return the element to include in the document
     */
    public Element getPostMessage(String[] values) {
        Element post = new Element("postmessage");
        // The score is computed for every submission, whether or not it is correct.
        post.setAttribute("score", String.valueOf(getScore(values)));
        if (isCorrect(values)) {
            post.setAttribute("correct", "true");
        } else {
            post.setAttribute("correct", "false");
            // For a wrong submission, every top-level answer is walked and each answer whose
            // values satisfy the constraint is listed with its label. A correct submission gets no
            // answer elements.
            for(int idx = 0 ; idx < getAnswerCount() ; ++idx) {
                findCorrectAnswers(post, getAnswer(idx)); // Examine the whole answers for correct answers
            }
            
        }
        return post;
    }
    
    /**
     * Find the correct answers among the given answers of the tree item.
     * @param post - The element to which answer must be added.
     * @param answer - The answers from which correct ones are selected.
     */
    private void findCorrectAnswers(Element post, Answer answer) {
        // The walk is depth first. A parent is examined before its nested answers, so its entry
        // comes before theirs in the post message.
        if(constraint.checkConstraint(answer.getValuesSet())) {
            Element ans = new Element("answer");
            ans.setAttribute("correct", "true");
            // The label is cloned because a JDOM element can belong to only one parent, and the
            // original stays with the answer.
            ans.addContent((Element)answer.getLabel().clone());
            post.addContent(ans);
        }
        
        for(int idx = 0 ; idx < answer.getAnswerCount() ; ++idx) {
            findCorrectAnswers(post, answer.getAnswer(idx));
        }
    }

}
