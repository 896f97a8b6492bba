/*
 * A scored question that can judge an answer or its codes correct.
 */
package be.belvino.qcm.question;

public interface CorrectAnswers extends ScoredQuestion {

    boolean isAnswerCorrect(Answer answer);

    boolean isCorrect(String value);

    boolean isCorrect(String[] values);

}
