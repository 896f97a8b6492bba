/*
 * Holds an info question's optional media reference, an integer id and a name, read from the media
 * child of the question document's root and written back there on save. Both constructors run the
 * parent constructor first and then read the media fields from the same document.
 */
package be.belvino.qcm.question;

import be.belvino.qcm.sequence.Sequence;

import org.jdom.Document;
import org.jdom.Element;

/**
 * InfoMedia questions contain media.
 * 
 */
public class QuestionInfoMedia extends QuestionInfo {

  /**
   * Type name for this question.
   */
  public final static String TYPE = "infomedia";

  private Integer idm;
  private String medianame;

  public QuestionInfoMedia(int id, Document doc, String name) {
    super(id, doc, name);
    initialize(doc);
  }

  public QuestionInfoMedia(Element e, Sequence seq, Document xmldoc, String name) {
    super(e, seq, xmldoc, name);
    initialize(xmldoc);
  }

  private void initialize(Document doc) {
    Element root = doc.getRootElement();
    Element m = root.getChild("media");
    // Both fields are reset first, so a missing media element or one without an id leaves them
    // null; a non-numeric id makes Integer.valueOf throw out of the constructor.
    idm = null;
    medianame = null;
    if (m != null) {
      String id=m.getAttributeValue("id");
      if(id!=null) {
       idm = Integer.valueOf(id);       
       medianame = m.getAttributeValue("name");
      }
    }
  }

  @Override
  public String getType() {
    return TYPE;
  }

  public Integer getMediaID() {
    return idm;
  }

  public void setMediaID(Integer id) {
    idm = id;
  }

  public String getMediaName() {
    return medianame;
  }

  public void setMediaName(String mediaName) {
    medianame = mediaName;
  }

  @Override
  public Element saveQuestionXML() {
    Element root = super.saveQuestionXML();
    if (idm != null) {
      // A media without a name is written without the attribute, and reloads with a null name.
      Element media = new Element("media").setAttribute("id", idm.toString());
      if (medianame != null) {
        media.setAttribute("name", medianame);
      }
      root.addContent(media);
    } else {
      // An empty media element is still written; on reload it has no id attribute, so both fields
      // come back null.
      root.addContent(new Element("media"));
    }
    return root;
  }
}
