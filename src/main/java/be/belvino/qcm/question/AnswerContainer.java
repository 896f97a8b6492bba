/*
 * Read access by index and count to an ordered list of child answers.
 */
package be.belvino.qcm.question;

public interface AnswerContainer {

    int getAnswerCount();

    boolean isAnswersEmpty();

    Answer getAnswer(int i);

}
