/*
 * Represents an open question with one flag, whether a long answer is expected, kept in the
 * longanswer attribute of an answer child, and counts as answered only when the first answer given
 * is not blank.
 */
package be.belvino.qcm.question;

import be.belvino.qcm.conclusion.AnswerList;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.JDomHelper;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Open question, student write the answer.
 * 
 */
public class QuestionLibre extends Question {

  /**
   * Type of this question.
   */
  public final static String TYPE = "libre";

  private boolean longanswer;

  public QuestionLibre(int id, Document doc, String name) {
    super(id, doc, name);
    initialize(doc);
  }

  public QuestionLibre(Element e, Sequence seq, Document xmldoc, String name) {
    super(e, seq, xmldoc, name);
    initialize(xmldoc);    
  }

  private void initialize(Document doc) {
    Element root = doc.getRootElement();
    // Boolean.valueOf gives false for a missing attribute or any text other than true, ignoring
    // case.
    longanswer = Boolean.valueOf(JDomHelper.getChildAttribute(root, "answer", "longanswer"));
  }

  @Override
  public String getType() {
    return TYPE;
  }

  public boolean isLongAnswer() {
    return longanswer;
  }

  public void setLongAnswer(boolean longanswer) {
    this.longanswer = longanswer;
  }

  @Override
  protected boolean isQuestionAnsweredBy(AnswerList answers) {
    if (answers.hasAnswerFor(this.getId())) {
      String[] rep = answers.getAnswers(this.getId());
      // Only the first answer counts; an answer of spaces alone, such as "  ", trims to length 0
      // and leaves the question unanswered.
      return (rep[0].trim().length() > 0);
    } else {
      return false;
    }
  }

  @Override
  public Element saveQuestionXML() {
    Element e = super.saveQuestionXML();
    Element a = new Element("answer");
    // The answer element is always written, since subclasses fetch it with getChild and add their
    // own attributes to it.
    a.setAttribute("longanswer", String.valueOf(longanswer));
    e.addContent(a);
    return e;
  }

}
