package be.belvino.qcm.question;

import be.belvino.qcm.QCMHelper;
import be.belvino.qcm.constraint.ConstraintValuesScore;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A question type which may have two of more answers with associated fixed points.
 * <p>
 * This question has a constraint which determines which answers are correct.
 * The constraint associates a Score with a number of points.
 * If the selected combination gives the wanted point, the question
 * is OK, else it is not.
 * </p>
 * 
 */
public class QuestionMultipleCorrect extends QuestionMultiple implements CorrectAnswers, PostDisplay,
    QuestionValuesWithConstraint {
  /**
   * Type constant for this type of questions.
   */
  public final static String TYPE = "multiplecorrect";

  /**
   * Older type constant for questions with also a time limit.
   */
  final static String TYPE_TIMED = "multiplecorrecttimed";

  /**
   * Never null after initialize. A missing or unreadable constraint element gives an empty
   * constraint.
   */
  private ConstraintValuesScore constraint;

  /**
   * Messages to display if the answers are correct.
   */
  private LocaleMap<Element> messagescorrect;
  /**
   * Messages to display if the answers are in error.
   */
  private LocaleMap<Element> messageserreur;
  /**
   * Locales flagged as untranslated, with null standing for none. Locales that have a message are
   * removed from these sets at load, on read and before save.
   */
  private Set<Locale> noTranslateMessagecorrect;
  private Set<Locale> noTranslateMessageerreur;
  /**
   * if true, checks that the correct answers are exactly the ones selected by the student
   */
  private boolean exactcorrectanswers;

  public QuestionMultipleCorrect(int id, Document doc, String name) {
    super(id, doc, name);
    initialize(doc);
  }

  public QuestionMultipleCorrect(Element e, Sequence seq, Document xmldoc, String name) {
    super(e, seq, xmldoc, name);
    initialize(xmldoc);
  }

  private void initialize(Document doc) {
    Element root = doc.getRootElement();
    String exactanswers = root.getAttributeValue("exactcorrectanswers");
    // Only "true", ignoring case, enables the strict check. An absent attribute gives false.
    exactcorrectanswers = "true".equalsIgnoreCase(exactanswers);

    Element c = root.getChild("constraint");
    if (c == null) {
      constraint = new ConstraintValuesScore(this);
    } else {
      try {
        // An unreadable constraint is printed and replaced by an empty one, so the question still
        // loads. The next save then writes the empty constraint instead of the stored one.
        constraint = new ConstraintValuesScore(c, this);
      } catch (Exception e) {
        e.printStackTrace();
        constraint = new ConstraintValuesScore(this);
      }
    }
    messagescorrect = new LocaleMap<Element>();
    messageserreur = new LocaleMap<Element>();
    // Format with separate correct and error messages
    Element correctpost = root.getChild("postmessagecorrect");
    Element erreurpost = root.getChild("postmessageerreur");
    if (correctpost != null) {
      // loadContent fills the map and returns the untranslated locales, possibly null. Locales
      // that received a message are dropped from that set.
      noTranslateMessagecorrect = QCMHelper.loadContent(messagescorrect, correctpost);
      if (noTranslateMessagecorrect != null) {
        noTranslateMessagecorrect.removeAll(messagescorrect.getLocales());
      }
    }
    if (erreurpost != null) {
      noTranslateMessageerreur = QCMHelper.loadContent(messageserreur, erreurpost);
      if (noTranslateMessageerreur != null) {
        noTranslateMessageerreur.removeAll(messageserreur.getLocales());
      }
    }
    // Older format with postmessage elements
    if (correctpost == null && erreurpost == null) {
      @SuppressWarnings("unchecked")
      List<Element> messages = root.getChildren("postmessage");
      // Each postmessage is cloned so the stored element is detached from the source document. Its
      // lang attribute is removed and underscores become hyphens before parsing, so "fr_BE"
      // becomes "fr-BE". A missing or blank lang keys the message under the null locale.
      for (Element em : messages) {
        String lang = StringHelper.getStringOrNull(em.getAttributeValue("lang"));
        em = (Element) (em.clone());
        if (lang != null) {
          em.removeAttribute("lang");
          lang = lang.replaceAll("_", "-");
        }
        // Only correct="false" marks an error message. Any other value, or no attribute, files it
        // as a correct message.
        if ("false".equalsIgnoreCase(em.getAttributeValue("correct"))) {
          messageserreur.put(lang == null ? null : StringHelper.parseLocale(lang), em);
        } else {
          messagescorrect.put(lang == null ? null : StringHelper.parseLocale(lang), em);
        }
      }
    }
  }

  @Override
  public QuestionMultipleCorrect clone() {
    // super.clone leaves the constraint and collections shared. The constraint is copied and
    // rebound to the copy so it scores against the copy's answers. The messages get new maps, and
    // the untranslated sets get new sets, so put, clear or trimming on one question does not reach
    // the other.
    QuestionMultipleCorrect qmc = (QuestionMultipleCorrect) super.clone();
    // Copy of the constraint and messages.
    qmc.constraint = constraint.clone();
    qmc.constraint.setQuestion(qmc);
    qmc.messagescorrect = new LocaleMap<Element>(this.messagescorrect);
    if (qmc.noTranslateMessagecorrect != null) {
      qmc.noTranslateMessagecorrect = new HashSet<Locale>(qmc.noTranslateMessagecorrect);
    }
    qmc.messageserreur = new LocaleMap<Element>(this.messageserreur);
    if (qmc.noTranslateMessageerreur != null) {
      qmc.noTranslateMessageerreur = new HashSet<Locale>(qmc.noTranslateMessageerreur);
    }
    return qmc;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public ConstraintValuesScore getConstraint() {
    return constraint;
  }

  @Override
  public int getScore(String guess) {
    return constraint.getScore(guess);
  }

  @Override
  public int getScore(String[] guess) {
    return constraint.getScore(guess);
  }

  @Override
  public int getScoreMax() {
    return constraint.getScoreMax();
  }

  @Override
  public int getScoreMin() {
    return constraint.getScoreMin();
  }

  @Override
  public boolean isAnswerCorrect(Answer a) {
    Set<String> values = a.getValuesSet();
    // Uses the non-strict check regardless of exactcorrectanswers.
    return constraint.checkConstraint(values.toArray(new String[values.size()]));
  }

  @Override
  public boolean isCorrect(String guess) {
    // A single guess always uses the non-strict check.
    return constraint.checkConstraint(guess);
  }

  @Override
  public boolean isCorrect(String[] guess) {
    // The strict check applies only when exactcorrectanswers is set.
    if (this.exactcorrectanswers) {
      return constraint.checkStrictConstraint(guess);
    } else {
      return constraint.checkConstraint(guess);
    }
  }

  public boolean isExactCorrectAnswers() {
    return exactcorrectanswers;
  }

  public void setExactCorrectAnswers(boolean exactcorrectanswers) {
    this.exactcorrectanswers = exactcorrectanswers;
  }

  /**
   * Returns the message a student gets if he is correct and it matches the current locale.
   * 
   * @return the Element for the post message or an empty one if no such message is found.
   */
  public Element getPostMessageCorrect() {
    // Returns a clone so callers can rename or edit it without changing the stored message. A
    // missing message gives an empty postmessage element.
    Element r = messagescorrect.get(getCurrentLocale());
    if (r == null) {
      r = new Element("postmessage");
    } else {
      r = (Element) r.clone();
    }
    return r;
  }

  /**
   * Returns the message a student gets if he is correct and it matches the language.
   * 
   * @param lang the language of the message.
   * @return the Element for the post message or an empty one if no such message is found.
   * @deprecated
   */
  @Deprecated
  public Element getPostMessageCorrect(String lang) {
    // A null or empty language maps to the null locale.
    return getPostMessageCorrect(lang == null || lang.length() == 0 ? null : StringHelper.parseLocale(lang));
  }

  /**
   * Returns the message a student gets if he is correct and it matches the locale.
   * 
   * @param locale the Locale of the message or null if no translation.
   * @return the Element for the post message or an empty one if no such message is found.
   */
  public Element getPostMessageCorrect(Locale locale) {
    Element r;
    // Checks containsLocale before get, so a locale without a message yields an empty postmessage
    // instead of a clone of null.
    if (messagescorrect.containsLocale(locale)) {
      r = (Element) messagescorrect.get(locale).clone();
    } else {
      r = new Element("postmessage");
    }
    return r;
  }

  /**
   * Returns all the messages for the correct answers.
   * 
   * @return the Map containing the messages.
   */
  public Map<Locale, Element> getPostMessagesCorrect() {
    return messagescorrect.asMap();
  }

  /**
   * Removes all post messages for correct answers.
   */
  public void clearPostMessagesCorrect() {
    messagescorrect.clear();
  }

  /**
   * Sets the message displayed when the answers are correct for the current locale.
   * <p>Note that the Element is not cloned before being used, so further modifications of
   * the element are shared with this QuestionMultipleCorrect.
   * </p>
   * 
   * @param postmessage the message to display.
   */
  public void setPostMessageCorrect(Element postmessage) {
    messagescorrect.put(getCurrentLocale(), postmessage);
  }

  /**
   * Sets the message displayed when the answers are correct for the given language.
   * <p>Note that the Element is not cloned before being used, so further modifications of
   * the element are shared with this QuestionMultipleCorrect.
   * </p>
   * 
   * @param lang the language of the message.
   * @param postmessage the message to display.
   * @deprecated
   */
  @Deprecated
  public void setPostMessageCorrect(String lang, Element postmessage) {
    setPostMessageCorrect(lang == null || lang.length() == 0 ? null : StringHelper.parseLocale(lang), postmessage);
  }

  /**
   * Sets the message displayed when the answers are correct for the given Locale.
   * <p>Note that the Element is not cloned before being used, so further modifications of
   * the element are shared with this QuestionMultipleCorrect.
   * </p>
   * 
   * @param locale the Locale of the message or null if no translation.
   * @param postmessage the message to display.
   */
  public void setPostMessageCorrect(Locale locale, Element postmessage) {
    messagescorrect.put(locale, postmessage);
  }

  /**
   * Sets all the correct post messages.
   * <p>Note that the Elements is not cloned before being used, so further modifications of
   * the elements are shared with this QuestionMultipleCorrect.
   * </p>
   * 
   * @param messages
   */
  public void setPostMessagesCorrect(Map<Locale, Element> messages) {
    // Replaces every message. The untranslated set is left as is and trimmed on the next read or
    // save.
    messagescorrect.clear();
    messagescorrect.putAll(messages);
  }

  /**
   * Returns the not translated states of the associated messages for the correct answers.
   * 
   * @return the set of not translated locales.
   */
  public Set<Locale> getPostMessagesCorrectNoTranslate() {
    // Trimming first keeps locales that now have a message out of the result. With no entries, an
    // immutable empty set is returned. Otherwise the field's own set is returned, so changes by
    // the caller affect this question.
    trimNoTranslatePostMessagesCorrect();
    if (noTranslateMessagecorrect == null) {
      return Collections.emptySet();
    }
    return noTranslateMessagecorrect;
  }

  private void trimNoTranslatePostMessagesCorrect() {
    if (noTranslateMessagecorrect != null) {
      noTranslateMessagecorrect.removeAll(messagescorrect.getLocales());
      if (noTranslateMessagecorrect.isEmpty()) {
        noTranslateMessagecorrect = null;
      }
    }
  }

  /**
   * Sets the not translated states of the post messages for the correct answers.
   * A copy of the given set is done.
   * 
   * @param state
   */
  public void setPostMessagesCorrectNoTranslate(Set<Locale> state) {
    // Null or empty clears the state, stored as null. Otherwise the entries are copied into a set
    // owned by this question.
    if (state == null || state.isEmpty()) {
      noTranslateMessagecorrect = null;
    } else {
      if (noTranslateMessagecorrect == null || noTranslateMessagecorrect == state) {
        noTranslateMessagecorrect = new HashSet<Locale>();
      } else {
        noTranslateMessagecorrect.clear();
      }
      noTranslateMessagecorrect.addAll(state);
    }
  }

  /**
   * Returns the message a student gets if he is wrong and it matches the current locale.
   * 
   * @return the Element for the post message or an empty one if no such message is found.
   */
  public Element getPostMessageErreur() {
    // Same contract as getPostMessageCorrect(): a clone of the stored message, or an empty
    // element.
    Element r = messageserreur.get(getCurrentLocale());
    if (r == null) {
      r = new Element("postmessage");
    } else {
      r = (Element) r.clone();
    }
    return r;
  }

  /**
   * Returns the message a student gets if he is wrong and it matches the language.
   * 
   * @param lang the language of the message.
   * @return the Element for the post message or an empty one if no such message is found.
   * @deprecated
   */
  @Deprecated
  public Element getPostMessageErreur(String lang) {
    // A null or empty language maps to the null locale.
    return getPostMessageErreur(lang == null || lang.length() == 0 ? null : StringHelper.parseLocale(lang));
  }

  /**
   * Returns the message a student gets if he is wrong and it matches the locale.
   * 
   * @param locale the Locale of the message or null if no translation.
   * @return the Element for the post message or an empty one if no such message is found.
   */
  public Element getPostMessageErreur(Locale locale) {
    Element r;
    // containsLocale guards the clone against a missing entry.
    if (messageserreur.containsLocale(locale)) {
      r = (Element) messageserreur.get(locale).clone();
    } else {
      r = new Element("postmessage");
    }
    return r;
  }

  /**
   * Returns all the messages for the wrong answers.
   * 
   * @return the Map containing the messages.
   */
  public Map<Locale, Element> getPostMessagesErreur() {
    return messageserreur.asMap();
  }

  /**
   * Removes all post messages for wrong answers.
   */
  public void clearPostMessagesErreur() {
    messageserreur.clear();
  }

  /**
   * Sets the message displayed when the answers are incorrect for the current locale.
   * <p>Note that the Element is not cloned before being used, so further modifications of
   * the element are shared with this QuestionMultipleCorrect.
   * </p>
   * 
   * @param postmessage the message to display.
   */
  public void setPostMessageErreur(Element postmessage) {
    messageserreur.put(getCurrentLocale(), postmessage);
  }

  /**
   * Sets the message displayed when the answers are incorrect for the given language.
   * <p>Note that the Element is not cloned before being used, so further modifications of
   * the element are shared with this QuestionMultipleCorrect.
   * </p>
   * 
   * @param lang the language of the message.
   * @param postmessage the message to display.
   * @deprecated
   */
  @Deprecated
  public void setPostMessageErreur(String lang, Element postmessage) {
    setPostMessageErreur(lang == null || lang.length() == 0 ? null : StringHelper.parseLocale(lang), postmessage);
  }

  /**
   * Sets the message displayed when the answers are incorrect for the given Locale.
   * <p>Note that the Element is not cloned before being used, so further modifications of
   * the element are shared with this QuestionMultipleCorrect.
   * </p>
   * 
   * @param locale the Locale of the message or null if no translation.
   * @param postmessage the message to display.
   */
  public void setPostMessageErreur(Locale locale, Element postmessage) {
    messageserreur.put(locale, postmessage);
  }

  /**
   * Sets all the wrong post messages.
   * <p>Note that the Elements is not cloned before being used, so further modifications of
   * the elements are shared with this QuestionMultipleCorrect.
   * </p>
   * 
   * @param messages
   */
  public void setPostMessagesErreur(Map<Locale, Element> messages) {
    // Replaces every message and leaves the untranslated set to be trimmed later.
    messageserreur.clear();
    messageserreur.putAll(messages);
  }

  /**
   * Returns the not translated states of the associated messages for the wrong answers.
   * 
   * @return the set of not translated locales.
   */
  public Set<Locale> getPostMessagesErreurNoTranslate() {
    // Trims first. Returns an immutable empty set when there are no entries, and otherwise the
    // live field set.
    trimNoTranslatePostMessagesErreur();
    if (noTranslateMessageerreur == null) {
      return Collections.emptySet();
    }
    return noTranslateMessageerreur;
  }

  private void trimNoTranslatePostMessagesErreur() {
    if (noTranslateMessageerreur != null) {
      noTranslateMessageerreur.removeAll(messageserreur.getLocales());
      if (noTranslateMessageerreur.isEmpty()) {
        noTranslateMessageerreur = null;
      }
    }
  }

  /**
   * Sets the not translated states of the post messages for the wrong answers.
   * A copy of the given set is done.
   * 
   * @param state
   */
  public void setPostMessagesErreurNoTranslate(Set<Locale> state) {
    // Null or empty clears the state. Otherwise the entries are copied into a set owned by this
    // question.
    if (state == null || state.isEmpty()) {
      noTranslateMessageerreur = null;
    } else {
      if (noTranslateMessageerreur == null || noTranslateMessageerreur == state) {
        noTranslateMessageerreur = new HashSet<Locale>();
      } else {
        noTranslateMessageerreur.clear();
      }
      noTranslateMessageerreur.addAll(state);
    }
  }

  @Override
  public Element saveQuestionXML() {
    Element e = super.saveQuestionXML();
    e.setAttribute("exactcorrectanswers", String.valueOf(exactcorrectanswers));
    e.addContent(constraint.saveXML());
    // Trimming before each save keeps locales with a message out of the untranslated list. Both
    // new-format elements are always written, so a reload never takes the older postmessage path.
    trimNoTranslatePostMessagesCorrect();
    e.addContent(QCMHelper.saveContent(messagescorrect, "postmessagecorrect", noTranslateMessagecorrect));
    trimNoTranslatePostMessagesErreur();
    e.addContent(QCMHelper.saveContent(messageserreur, "postmessageerreur", noTranslateMessageerreur));
    return e;
  }

  @Override
  public Element getPostMessage(String[] reponses) {
    // Correctness follows isCorrect, which honours exactcorrectanswers. The score attribute is
    // added in both branches. setName is applied to a clone or a new element, never to a stored
    // message.
    Element post = new Element("postmessage");
    if (isCorrect(reponses)) {
      post.setAttribute("correct", "true");
      post.addContent(getPostMessageCorrect().setName("message"));
    } else {
      post.setAttribute("correct", "false");
      post.addContent(getPostMessageErreur().setName("message"));
      for (int i = 0; i < getAnswerCount(); i++) {
        Answer a = getAnswer(i);
        // On a wrong guess, every answer whose own values pass the non-strict check is listed as
        // correct, with a cloned label so the question's label is not moved into this element.
        if (constraint.checkConstraint(a.getValuesSet())) {
          Element e = new Element("answer");
          e.setAttribute("correct", "true");
          e.addContent((Element) a.getLabel().clone());
          post.addContent(e);
        }
      }
    }
    post.setAttribute("score", String.valueOf(getScore(reponses)));
    return post;
  }
}
