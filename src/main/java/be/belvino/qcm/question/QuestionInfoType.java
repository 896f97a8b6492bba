/*
 * Keeps the text of the type child of the question document's root as an info question's subtype,
 * separate from the fixed name getType returns, and writes it back on save.
 */
package be.belvino.qcm.question;

import be.belvino.qcm.sequence.Sequence;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Class for question of type infotype.
 * 
 */
public class QuestionInfoType extends QuestionInfo {
  /**
   * Type name of this question class.
   */
  public final static String TYPE = "infotype";

  private String type;

  public QuestionInfoType(int id, Document doc, String name) {
    super(id, doc, name);
    initialize(doc);
  }

  public QuestionInfoType(Element e, Sequence seq, Document xmldoc, String name) {
    super(e, seq, xmldoc, name);
    initialize(xmldoc);
  }

  private void initialize(Document doc) {
    Element root = doc.getRootElement();
    // getChildText gives null when there is no type child, and save then writes none, so an absent
    // type stays absent after reload.
    type = root.getChildText("type");
  }

  @Override
  public String getType() {
    return TYPE;
  }

  public String getInfoType() {
    return type;
  }

  public void setInfoType(String type) {
    this.type = type;
  }

  @Override
  public Element saveQuestionXML() {
    Element root = super.saveQuestionXML();
    if (type != null) {
      root.addContent(new Element("type").setText(type));
    }
    return root;
  }
}
