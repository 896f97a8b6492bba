/*
 * Callbacks for changes to an Answer's codes or its child answers.
 */
package be.belvino.qcm.question;

public interface AnswerModificationListener {

    void valuesModified(String[] oldValue, String[] newValue);

    void childAdded(Answer added);

    void childRemoved(Answer removed);

}
