package be.belvino.qcm.question;

import be.belvino.qcm.constraint.ConstraintValuesScore;

/**
 * A values question with a scored constraint.
 */

public interface QuestionValuesWithConstraint extends AnswerContainer {

    /**
     * Returns the scored constraint attached to this values question.
     */
    public ConstraintValuesScore getConstraint();
}
