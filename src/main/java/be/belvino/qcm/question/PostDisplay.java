/*
 * Builds an element to display after the user's answers.
 */
package be.belvino.qcm.question;

import org.jdom.Element;

public interface PostDisplay {

    Element getPostMessage(String[] userAnswers);

}
