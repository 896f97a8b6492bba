package be.belvino.qcm.constraint;

import be.belvino.qcm.conclusion.AnswerList;
import be.belvino.qcm.question.CorrectAnswers;
import be.belvino.qcm.question.Question;
import be.belvino.qcm.question.ScoredQuestion;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.qcm.sequence.SequenceNode;

import org.jdom.Element;

/**
 * A constraint based on the number of questions that were answered correctly.
 *
 */
public class ConstraintCorrectAnswerCount extends Constraint {

    /**
     * number of correctly answered questions
     */
    static public final int ANSWERS = 1;

    /**
     * score of questions
     */
    static public final int SCORE = 2;

    /**
     * values for index of countSubseq
     */
    private enum CountType {
        /**
         * These lowercase names are used directly as switch labels in countSubSeq.
         */
        value, min, max
    }

    // variables

    /**
     * minimum required score
     */
    private Integer mincorrect;

    /**
     * maximum required score
     */
    private Integer maxcorrect;

    /**
     * whether correct answers or score must be checked
     */
    private int checktype;

    /**
     * percentage instead of actual score
     */
    private boolean pourcent;

    /**
     * whether parent sequence must be used (otherwise the whole tree is verified)
     */
    private boolean parentsequence;


    public ConstraintCorrectAnswerCount(Sequence parent) {
        super(parent);
        // pourcent and parentsequence stay false here. With both bounds null, checkConstraint
        // always passes.
        mincorrect = null;
        maxcorrect = null;
        checktype = ANSWERS;
    }

    /**
     * Only the exact string "true" turns on pourcent or parentsequence. Anything else, including a
     * missing attribute, leaves them false.
     */
    public ConstraintCorrectAnswerCount(final Element xml, final Sequence parent) throws Exception {
        super(xml, parent);

        // readin minimal score
        String min = xml.getAttributeValue("mincorrect");
        // A missing or unparseable bound becomes null, which leaves that side of the range open.
        if (min == null) {
            mincorrect = null;
        } else {
            try {
                mincorrect = Integer.valueOf(min);
            } catch (Exception e) {
                e.printStackTrace();
                mincorrect = null;
            }
        }

        // readin maximal score
        String max = xml.getAttributeValue("maxcorrect");
        if (max == null) {
            maxcorrect = null;
        } else {
            try {
                maxcorrect = Integer.valueOf(max);
            } catch (Exception e) {
                e.printStackTrace();
                maxcorrect = null;
            }
        }

        // check type
        if ("answers".equals(xml.getAttributeValue("checktype"))) {
            checktype = ANSWERS;
        } else if ("score".equals(xml.getAttributeValue("checktype"))) {
            checktype = SCORE;
        } else {
            checktype = ANSWERS;
        }

        // check whether numbers are percentages
        pourcent = "true".equals(xml.getAttributeValue("pourcent"));

        // check whether only parent sequence must be checked
        parentsequence = "true".equals(xml.getAttributeValue("parentsequence"));
    }

    /**
     * check minimum correct value
     */
    public boolean checkConstraint(final AnswerList answers) {
        // Both bounds are inclusive, and a null bound leaves that side open. For example,
        // mincorrect 3 with maxcorrect null passes for a value of 3 or more.
        Sequence subseq;

        // get sequence to check
        if (parentsequence) {
            // This checks the parent of the owning sequence, not the owning sequence itself.
            subseq = getSequence().getParent();
            if (subseq == null) {
                throw new NullPointerException("Current sequence does not have a parent");
            }
        } else {
            // Otherwise the whole tree is checked, starting from the document root.
            subseq = getSequence().getSequenceDocument();
            if (subseq == null) {
                throw new NullPointerException("Missing SequenceDocument as root of sequence tree.");
            }
        }

        // count actual score
        int levelValue = countSubSeq(subseq, answers, CountType.value);

        // if we compute percentage, scale the value
        if (pourcent) {
            // count the minimum and maximum score
            int min = countSubSeq(subseq, answers, CountType.min);
            // Maps the value onto 0-100 between the lowest and highest possible totals, using
            // integer division. In ANSWERS mode min is 0 and max is the number of CorrectAnswers
            // questions: 3 correct out of 4 gives 75. In SCORE mode a value of 5 with min -2 and
            // max 8 gives 7*100/10 = 70.
            int max = countSubSeq(subseq, answers, CountType.max);

            // scale the count in the correct interval; when the lowest and highest totals are
            // equal, as with no correctable question, the value is at the highest and gives 100
            levelValue = max == min ? 100 : ((levelValue - min) * 100) / (max - min);
        }

        // if any of the values is null or "on correct interval", then constraint is ok
        return (mincorrect == null || levelValue >= mincorrect.intValue())
               && (maxcorrect == null || levelValue <= maxcorrect.intValue());
    }

    /**
     * count the score of the current subsequence (recursive for all subsequences)
     *
     * @param subseq subsequence to go through
     * @param list   question-answers list
     * @return the number of effective correct questions in the subsequence
     */
    private int countSubSeq(final Sequence subseq, final AnswerList list, final CountType type) {
        int count = 0;

        // skip calculation if we don't have to count the answer
        if (checktype == ANSWERS && type == CountType.min) {
            // In answer counting the lowest possible total is always 0, so the tree walk is
            // skipped.
            return 0;
        }

        // Recurses through every nesting level. The value type counts only answered questions,
        // while min and max count every question, answered or not.
        for (int i = subseq.getNodeCount() - 1; i >= 0; --i) {
            SequenceNode node = subseq.getNode(i);

            // if node is a question, and the user has answered this question, check the score
            if (node instanceof Question) {
                switch (type) {
                    case value:
                        if (list.hasAnswerFor(((Question) node).getId())) {
                            switch (checktype) {
                                case ANSWERS: {
                                    // In ANSWERS mode, questions that are not CorrectAnswers count
                                    // neither here nor in max. A percentage is therefore taken
                                    // over CorrectAnswers questions only.
                                    if (node instanceof CorrectAnswers) {
                                        CorrectAnswers correct = (CorrectAnswers) node;
                                        if (correct.isCorrect(list.getAnswers(((Question) node).getId()))) {
                                            ++count;
                                        }
                                    }
                                    break;
                                }
                                case SCORE: {
                                    if (node instanceof ScoredQuestion) {
                                        ScoredQuestion scored = (ScoredQuestion) node;
                                        // In SCORE mode, only ScoredQuestion nodes add to the
                                        // total.
                                        count += scored.getScore(list.getAnswers(((Question) node).getId()));
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    case min:
                        // all scored questions increase the minimum score in a score-based counting
                        // and count nothing on an answer-based count
                        if (checktype == SCORE && node instanceof ScoredQuestion) {
                            count += ((ScoredQuestion) node).getScoreMin();
                        }
                        break;
                    case max:
                        switch (checktype) {
                            case ANSWERS: {
                                // all questions with correct answers increase the maximum
                                if (node instanceof CorrectAnswers) {
                                    ++count;
                                }
                                break;
                            }
                            case SCORE: {
                                // all scored answers increase the maximum
                                if (node instanceof ScoredQuestion) {
                                    ScoredQuestion scored = (ScoredQuestion) node;
                                    count += scored.getScoreMax();
                                }
                                break;
                            }
                        }
                        break;
                }
            }
            // recurse for subsequences
            else if (node instanceof Sequence) {
                count += countSubSeq((Sequence) node, list, type);
            }
        }

        return count;
    }

    /**
     * Return description for constraint so user can understand why a parcour is available
     */
    public String toString() {
        // Example outputs: min 50 with pourcent gives "50% <= bonnes réponses"; min 2, max 5 in
        // score mode gives "2 <= score <= 5".
        StringBuffer buffer = new StringBuffer();
        if (mincorrect != null) {
            buffer.append(mincorrect);
            if (pourcent) {
                buffer.append('%');
            }
            buffer.append(" <= ");
        }
        switch (checktype) {
            case ANSWERS: {
                buffer.append("bonnes réponses");
                break;
            }
            case SCORE: {
                buffer.append("score");
                break;
            }
        }
        if (parentsequence) {
            buffer.append(" (p) ");
        }
        if (maxcorrect != null) {
            buffer.append(" <= ");
            buffer.append(maxcorrect);
            if (pourcent) {
                buffer.append('%');
            }
        }

        return buffer.toString();
    }


    // getters & setters

    /**
     * get minimal score
     *
     * @return minimal percentage score
     */
    public Integer getMinCorrect() {
        return mincorrect;
    }

    /**
     * set minimum score
     *
     * @param min minimum score
     */
    public void setMinCorrect(Integer min) {
        mincorrect = min;
    }

    /**
     * get maximum score
     *
     * @return pourcentage score that must be scored to reach this sequence
     */
    public Integer getMaxCorrect() {
        return maxcorrect;
    }

    /**
     * set maximum score
     *
     * @param max maximum score
     */
    public void setMaxCorrect(Integer max) {
        maxcorrect = max;
    }

    /**
     * get check type
     *
     * @return current check type
     */
    public int getCheckType() {
        return checktype;
    }

    /**
     * set check type
     *
     * @param type new check type
     */
    public void setCheckType(int type) {
        // Keeps checktype to the two values that countSubSeq, toString and saveXML handle.
        if (!(type == ANSWERS || type == SCORE)) {
            throw new IllegalArgumentException("unknown type");
        }
        checktype = type;
    }

    /**
     * return if constraint checks percentage
     *
     * @return current value of pourcent property
     */
    public boolean isPourcent() {
        return pourcent;
    }

    /**
     * set if constraint must check percentage
     *
     * @param check new value of pourcent property
     */
    public void setPourcent(boolean check) {
        pourcent = check;
    }

    /**
     * get whether parent sequence must be checked, or whole document
     */
    public boolean isParentSequence() {
        return parentsequence;
    }

    /**
     * set whether parent sequence must be checked, or whole document
     */
    public void setParentSequence(boolean b) {
        parentsequence = b;
    }

    /**
     * get element to store in xml
     */
    public Element saveXML() {
        Element element = super.saveXML();
        // A null bound writes no attribute, and reading back a missing attribute gives null again.
        if (mincorrect != null) {
            element.setAttribute("mincorrect", String.valueOf(mincorrect));
        }
        if (maxcorrect != null) {
            element.setAttribute("maxcorrect", String.valueOf(maxcorrect));
        }
        if (checktype == ANSWERS) {
            element.setAttribute("checktype", "answers");
        } else if (checktype == SCORE) {
            element.setAttribute("checktype", "score");
        }
        element.setAttribute("pourcent", pourcent ? "true" : "false");
        element.setAttribute("parentsequence", parentsequence ? "true" : "false");
        return element;
    }
}
