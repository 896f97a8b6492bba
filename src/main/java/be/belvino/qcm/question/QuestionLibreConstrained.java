package be.belvino.qcm.question;

import be.belvino.qcm.conclusion.AnswerList;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.JDomHelper;

import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Question with a constrained answer. Answer must match a regular expression.
 * 
 */
public class QuestionLibreConstrained extends QuestionLibre {

  /**
   * Type constant for this question.
   */
  public final static String TYPE = "libreconstrained";

  private String regex;

  public QuestionLibreConstrained(int id, Document doc, String name) {
    super(id, doc, name);
    initialize(doc);
  }

  public QuestionLibreConstrained(Element e, Sequence seq, Document xmldoc, String name) {
    super(e, seq, xmldoc, name);
    initialize(xmldoc);
  }

  private void initialize(Document doc) {
    Element root = doc.getRootElement();
    // The stored value is used as it is: no syntax check happens at load, unlike in
    // setRegularExpression.
    regex = JDomHelper.getChildAttribute(root, "answer", "regex");
  }

  @Override
  public String getType() {
    return TYPE;
  }

  public String getRegularExpression() {
    return regex;
  }

  public void setRegularExpression(String regex) {
    // Check regex syntax
    Pattern.compile(regex);
    // Pattern.compile throws before the field changes, so an invalid expression leaves the
    // previous one in place.
    this.regex = regex;
  }

  @Override
  protected boolean isQuestionAnsweredBy(AnswerList answers) {
    if (answers.hasAnswerFor(this.getId())) {
      String[] s = answers.getAnswers(this.getId());
      // Pattern.matches requires the whole first answer to match, not a part of it. For example,
      // "[0-9]+" rejects "12a". Without a regex, any answer passes.
      return (regex == null || Pattern.matches(regex, s[0]));
    } else {
      return false;
    }
  }

  @Override
  public Element saveQuestionXML() {
    Element e = super.saveQuestionXML();
    // Relies on the answer element that QuestionLibre.saveQuestionXML always adds.
    Element a = e.getChild("answer");
    if (regex != null) {
      a.setAttribute("regex", regex);
    }
    return e;
  }
}
