/*
 * Marks a values question as the multiple type by returning its own type name; construction and
 * all other behaviour come from the parent class unchanged.
 */
package be.belvino.qcm.question;

import be.belvino.qcm.sequence.Sequence;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Class for 2-answer questions.
 * 
 */
public class QuestionMultiple extends QuestionValues {
  /**
   * Type constant for this class of questions.
   */
  public final static String TYPE = "multiple";

  public QuestionMultiple(int id, Document doc, String name) {
    super(id, doc, name);
  }

  public QuestionMultiple(Element e, Sequence seq, Document xmldoc, String name) {
    super(e, seq, xmldoc, name);
  }

  @Override
  public String getType() {
    return TYPE;
  }
}
