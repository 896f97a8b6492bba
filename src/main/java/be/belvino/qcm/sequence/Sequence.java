package be.belvino.qcm.sequence;

import be.belvino.qcm.QCMHelper;
import be.belvino.qcm.conclusion.AnswerList;
import be.belvino.qcm.conclusion.Conclusion;
import be.belvino.qcm.conclusion.ConclusionFactory;
import be.belvino.qcm.constraint.Constraint;
import be.belvino.qcm.question.CorrectAnswers;
import be.belvino.qcm.question.PostDisplay;
import be.belvino.qcm.question.Question;
import be.belvino.qcm.question.QuestionFactory;
import be.belvino.qcm.question.QuestionInfo;
import be.belvino.qcm.question.ScoredQuestion;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jdom.Element;

/**
 * Implements a sequence. A sequence is composed by
 * <ul>
 * <li>a couple <i>(label,locale)</i> where <i>label</i> is the label in the
 * <code>locale</code> locale.</li>
 * <li>a set of {@link be.belvino.qcm.question.Question}. Questions can be
 * grouped together under a sequence.</li>
 * <li>a set of {@link be.belvino.qcm.constraint.Constraint} which determines if
 * the sequence can be run on an {@link be.belvino.qcm.conclusion.AnswerList} or
 * not.</li>
 * <li>a set of {@link be.belvino.qcm.conclusion.Conclusion} which are sequential
 * decisions associated to a sequence
 * </ul>
 */
public class Sequence extends SequenceNode {
  /**
   * Date de dernière modification du formulaire.
   */
  public long lastmodified = 0;

  private List<Constraint> constraints; // list of Constraint
  private List<SequenceNode> nodes; // list of SequenceNode
  private List<Conclusion> conclusions; // Liste de Conclusion
  private LocaleMap<String> names; // list of (locale,label)
  private Set<Locale> noTranslateNames = null; // list of locales that are fixed to default locale
  private boolean random; // true if selection of Question must be random
  private boolean countinfos; // count informations as questions ?
  private boolean waitconclusions; // conclusions are implied as question ?
  private Integer randommin; // minimal number of nodes selected at random
  private Integer randommax; // maximal number of nodes selected at random
  /**
   * Always at least 1, both when loaded and when set.
   */
  private int questioncount; // number of question to be selected
  private int sequenceid; // sequence id
  /**
   * Only the root's value advances.
   */
  private int nextid; // used for generating next id, only available at root sequence
  private String type; // user-defined sequence type

  private Sequence(String label, Sequence parent) {
    super(parent);
    constraints = new ArrayList<Constraint>();
    nodes = new ArrayList<SequenceNode>();
    conclusions = new ArrayList<Conclusion>();
    names = new LocaleMap<String>();
    if (label != null) {
      names.put(null, label);
    }
    waitconclusions = false;
    countinfos = false;
    random = false;
    randommin = null;
    randommax = null;
    questioncount = 1;
    // super(parent) has already set the parent here, so a nested sequence takes its id from the
    // root. addNode keeps it, since the parent is already set.
    sequenceid = getNextId();
    type = null;
  }

  public Sequence() {
    this("", null);
  }

  /**
   * Loads a sequence.
   * 
   * @param qf
   *          is the QuestionFactory for creating questions
   * @param cf
   *          is the ConclusionFactory for creating conclusions
   * @param e
   *          is the object to load
   */
  Sequence(QuestionFactory qf, ConclusionFactory cf, Element e, Sequence parent) {
    // A null label means no default name is put before the element is read.
    this(null, parent);
    if (qf == null) {
      throw new NullPointerException("Missing QuestionFactory");
    }

    Element el = e.getChild("name");
    // With translate="true", names are read per locale, and any locale that has its own
    // translation is dropped from the no-translate set. Otherwise the plain name attribute becomes
    // the default label.
    if (el != null && "true".equals(el.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
      noTranslateNames = QCMHelper.loadStringContent(names, el);
      if (noTranslateNames != null) {
        noTranslateNames.removeAll(names.getLocales());
      }
    } else {
      names.put(null, e.getAttributeValue("name"));
    }

    // Boolean.valueOf(null) is false, so missing flags load as false.
    countinfos = Boolean.valueOf(e.getAttributeValue("countinfos")).booleanValue();
    waitconclusions = Boolean.valueOf(e.getAttributeValue("waitconclusions")).booleanValue();
    random = Boolean.valueOf(e.getAttributeValue("random")).booleanValue();
    String attr = e.getAttributeValue("randommin");
    if (attr == null) {
      randommin = null;
    } else {
      // A non-numeric randommin or randommax throws NumberFormatException and aborts loading,
      // unlike questioncount.
      randommin = Integer.valueOf(attr);
    }
    attr = e.getAttributeValue("randommax");
    if (attr == null) {
      randommax = null;
    } else {
      randommax = Integer.valueOf(attr);
    }
    if (e.getAttributeValue("questioncount") != null) {
      try {
        // Clamped to at least 1, as in setQuestionSelectionCount. Example: "0" or "-3" gives 1,
        // and "abc" is printed and falls back to 1.
        questioncount = Math.max(1, Integer.parseInt(e.getAttributeValue("questioncount")));
      } catch (RuntimeException ex) {
        ex.printStackTrace();
        questioncount = 1;
      }
    }
    type = StringHelper.getStringOrNull(e.getAttributeValue("type"));

    Iterator<Element> it = e.getChildren().iterator();
    while (it.hasNext()) {
      Element ec = it.next();
      if ("constraint".equals(ec.getName())) {
        Constraint c = Constraint.createConstraint(ec, this);
        if (c != null) {
          constraints.add(c);
        }
      } else if ("question".equals(ec.getName())) {
        // A question that fails to load is printed and skipped. Failures in constraints, nested
        // sequences or conclusions propagate to the caller.
        try {
          Question q = qf.createQuestion(ec, this);
          if (q != null) {
            nodes.add(q);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else if ("sequence".equals(ec.getName())) {
        // The nested sequence receives this as parent before it is built, so its id and names
        // resolve within this tree.
        nodes.add(new Sequence(qf, cf, ec, this));
      } else if ("conclusion".equals(ec.getName())) {
        // cf is only used when a conclusion child is present.
        Conclusion conc = cf.loadConclusion(ec, this);
        if (conc != null) {
          conclusions.add(conc);
        }
      }
    }
  }

  /**
   * Clones the sequence.
   */
  @Override
  public Sequence clone() {
    return clone(null);
  }

  /**
   * Clones the sequence as a child of parent. The copy is attached before its parts are cloned, so
   * the ids they draw come from the root of the copied tree and stay distinct.
   */
  private Sequence clone(Sequence parent) {
    // super.clone copies fields shallowly, so the lists are replaced and each part is cloned and
    // re-parented to the copy. The copy keeps the same sequenceid and nextid as the original.
    Sequence sequence = (Sequence)super.clone();
    if (parent != null) {
      sequence.setParent(parent);
    }
    sequence.constraints = new ArrayList<Constraint>();
    sequence.nodes = new ArrayList<SequenceNode>();
    sequence.conclusions = new ArrayList<Conclusion>();
    // il faut re-cloner les parties
    Iterator<Constraint> i = constraints.iterator();
    while (i.hasNext()) {
      Constraint c = (Constraint)i.next().clone();
      c.setSequence(sequence);
      sequence.addConstraint(c);
    }
    for (SequenceNode n : nodes) {
      sequence.addNode(n instanceof Sequence ? ((Sequence)n).clone(sequence) : n.clone());
    }
    for (Conclusion c : conclusions) {
      sequence.addConclusion(c.clone());
    }
    // Names are copied so that renaming the clone leaves the original unchanged.
    sequence.names = new LocaleMap<String>(names);
    // After the shallow copy this field still refers to the original's set, so it is replaced to
    // keep later trimming from affecting both.
    if (sequence.noTranslateNames != null) {
      sequence.noTranslateNames = new HashSet<Locale>(noTranslateNames);
    }
    return sequence;
  }

  /**
   * Gets sequence name in the current locale
   */
  public String getName() {
    return StringHelper.getStringNotNull(names.get(getCurrentLocale()));
  }

  /**
   * Gets sequence name in given locale
   */
  public String getName(Locale l) {
    if (names.containsLocale(l)) {
      return names.get(l);
    }
    return null;
  }

  /**
   * Gets all possible sequence's names
   */
  public Map<Locale, String> getNames() {
    return names.asMap();
  }

  /**
   * Removes all translated names
   */
  public void clearNames() {
    names.clear();
  }

  /**
   * Sets sequence's name in the current locale
   */
  public void setName(String name) {
    names.put(getCurrentLocale(), name);
  }

  /**
   * Sets a translated name
   * 
   * @param l
   *          translated locale
   * @param name
   *          label associated to this locale
   */
  public void setName(Locale l, String name) {
    names.put(l, name);
  }

  public void setNames(Map<Locale, String> m) {
    names.clear();
    names.putAll(m);
  }

  /**
   * Gets the list of all translated locales that should not be translated
   */
  public Set<Locale> getNamesNoTranslate() {
    // Trimmed first, so a locale that has a name is never listed. The live set is returned when
    // present; otherwise an empty set that cannot be modified.
    trimNoTranslateNames();
    if (noTranslateNames == null) {
      return Collections.emptySet();
    }
    return noTranslateNames;
  }

  /**
   * Removes any locale in the not-translated list if there is still a translation for this locale.
   */
  private void trimNoTranslateNames() {
    if (noTranslateNames != null) {
      noTranslateNames.removeAll(names.getLocales());
      if (noTranslateNames.isEmpty()) {
        noTranslateNames = null;
      }
    }
  }

  /**
   * Sets the list of all translated locales that should not be translated
   */
  public void setNamesNoTranslate(Set<Locale> locales) {
    if (locales == null || locales.isEmpty()) {
      noTranslateNames = null;
    } else {
      if (noTranslateNames == null || noTranslateNames == locales) {
        noTranslateNames = new HashSet<Locale>();
      } else {
        noTranslateNames.clear();
      }
      noTranslateNames.addAll(locales);
    }
  }

  public String getType() {
    return type;
  }

  public void setType(String t) {
    type = t;
  }

  /**
   * Ajoute une contrainte en dernière position
   * 
   * @param constraint
   *          est la contrainte à ajouter
   */
  public void addConstraint(Constraint constraint) {
    if (constraint == null) {
      throw new NullPointerException("constraint cannot be null");
    }
    constraints.add(constraint);
  }

  /**
   * Adds a constraint at given position.
   * 
   * @param pos
   *          is the position to insert
   * @param constraint
   *          is the constraint to add
   */
  public void addConstraint(int pos, Constraint constraint) {
    if (constraint == null) {
      throw new NullPointerException("constraint cannot be null");
    }
    constraints.add(pos, constraint);
  }

  /**
   * Gets the constraint identified by pos
   * 
   * @param pos
   *          is the position of the constraint to retreive in the list
   * @return the constraint identified by pos
   * @exception IndexOutOfBoundsException
   *              if pos is out of bound
   */
  public Constraint getConstraint(int pos) {
    return constraints.get(pos);
  }

  /**
   * Gets the number of constraint defined
   * 
   * @return the number of constraint defined
   */
  public int getConstraintCount() {
    return constraints.size();
  }

  /**
   * Gets index of given constraint in the constraint list
   * 
   * @param constraint
   *          is the constraint to find
   * @return -1 if not found or the position of the constraint in the list
   */
  public int indexOfConstraint(Constraint constraint) {
    return constraints.indexOf(constraint);
  }

  /**
   * Removes the constraint at pos
   * 
   * @param pos
   *          est la position de la contrainte à supprimer dans la liste
   * @exception IndexOutOfBoundsException
   *              si pos ne correspond pas à un élément de la liste des contraintes
   */
  public void removeConstraint(int pos) {
    constraints.remove(pos);
  }

  /**
   * Removes a constraint from the list
   * 
   * @param constraint
   *          est la contrainte à supprimer de la liste
   */
  public void removeConstraint(Constraint constraint) {
    constraints.remove(constraint);
  }

  /**
   * Ajoute un noeud
   * 
   * @param node
   *          est le noeud à ajouter
   * @exception NullPointerException
   *              si node est <code>null</code>
   */
  public void addNode(SequenceNode node) {
    if (node == null) {
      throw new NullPointerException("the node cannot be null");
    }
    // The node is not removed from a previous parent's list.
    adopt(node);
    nodes.add(node);
  }

  /**
   * Ajoute un noeud
   * 
   * @param pos
   *          est la position à laquelle ajouter la question dans la liste
   * @param node
   *          est le noeud à ajouter
   */
  public void addNode(int pos, SequenceNode node) {
    if (node == null) {
      throw new NullPointerException("the node cannot be null");
    }
    // Inserting first means an out-of-range pos throws before the parent is changed. The node is
    // not removed from a previous parent's list.
    nodes.add(pos, node);
    adopt(node);
  }

  /**
   * Makes this the node's parent. A sequence from elsewhere takes a fresh id from this tree, so it
   * shares no random count with another sequence.
   */
  private void adopt(SequenceNode node) {
    if (node instanceof Sequence && node.getParent() != this) {
      ((Sequence)node).sequenceid = getNextId();
    }
    node.setParent(this);
  }

  /**
   * Gets true if the node is in this sequence
   */
  public boolean containsNode(SequenceNode node) {
    return nodes.contains(node);
  }

  /**
   * Retourne le noeud identifié par son index
   * 
   * @param pos
   *          est la position du noeud à récupérer
   * @return le noeud identifié par pos
   */
  public SequenceNode getNode(int pos) {
    return nodes.get(pos);
  }

  /**
   * Retourne le nombre de noeuds de la séquence
   * 
   * @return le nombre de noeuds de la séquence
   */
  public int getNodeCount() {
    return nodes.size();
  }

  /**
   * Retourne l'index de la question dans la séquence
   * 
   * @param node
   *          est le noeud à chercher
   * @return -1 si la question n'est pas trouvée ou la position du noeud dans la liste
   */
  public int indexOfNode(SequenceNode node) {
    return nodes.indexOf(node);
  }

  public SequenceNode removeNode(int pos) {
    SequenceNode n = nodes.remove(pos);
    if (n != null) {
      n.setParent(null);
    }
    return n;
  }

  public void removeNode(SequenceNode node) {
    if (nodes.remove(node)) {
      node.setParent(null);
    }
  }

  /**
   * Ajoute une conclusion
   * 
   * @param conclusion
   *          est la conclusion à ajouter
   */
  public void addConclusion(Conclusion conclusion) {
    if (conclusion == null) {
      throw new NullPointerException("the conclusion cannot be null");
    }
    conclusion.setSequence(this);
    conclusions.add(conclusion);
  }

  /**
   * Ajoute une conclusion
   * 
   * @param pos
   *          est la position à laquelle ajouter la conclusion dans la liste
   * @param conclusion
   *          est la conclusion à ajouter
   */
  public void addConclusion(int pos, Conclusion conclusion) {
    if (conclusion == null) {
      throw new NullPointerException("the conclusion cannot be null");
    }
    // Inserting first means an out-of-range pos throws before the conclusion is re-attached.
    conclusions.add(pos, conclusion);
    conclusion.setSequence(this);
  }

  /**
   * Retourne la conclusion identifiée par son index
   * 
   * @param pos
   *          est la position de la conclusion à récupérer
   * @return la conclusion identifiée par pos
   */
  public Conclusion getconclusion(int pos) {
    return conclusions.get(pos);
  }

  /**
   * Retourne le nombre de conclusions de la séquence
   */
  public int getConclusionCount() {
    return conclusions.size();
  }

  /**
   * Retourne l'index de la conclusion dans la séquence
   * 
   * @param conclusion
   *          est la conclusion à chercher
   * @return -1 si la conclusion n'est pas trouvée ou la position de la conclusion dans la liste
   */
  public int indexOfConclusion(Conclusion conclusion) {
    return conclusions.indexOf(conclusion);
  }

  /**
   * Supprime la conclusion identifiée par pos
   * 
   * @param pos
   *          est la position de la conclusion à supprimer dans la liste
   */
  public Conclusion removeConclusion(int pos) {
    Conclusion c = conclusions.remove(pos);
    if (c != null) {
      c.setSequence(null);
    }
    return c;
  }

  /**
   * Supprime la conclusion de la liste
   * 
   * @param conclusion
   *          est la conclusion à supprimer de la liste
   */
  public void removeConclusion(Conclusion conclusion) {
    if (conclusions.remove(conclusion)) {
      conclusion.setSequence(null);
    }
  }

  /**
   * Retourne true si la séquence est vide.
   * 
   * @return true si la séquence est vide
   */
  public boolean isEmpty() {
    return constraints.isEmpty() && nodes.isEmpty() && conclusions.isEmpty();
  }

  /**
   * Returns a set of {@link be.belvino.qcm.question.Question} that precede this
   * sequence in its parent sequences.
   * 
   * @return a set of {@link be.belvino.qcm.question.Question}
   */
  public Set<Question> getPrecedingQuestions() {
    // At the root this returns an empty set.
    return getParent() != null ? getParent().getPrecedingQuestions(this) : new HashSet<Question>();
  }

  /**
   * Returns a set of all {@link be.belvino.qcm.question.Question}
   * 
   * @return a set of {@link be.belvino.qcm.question.Question}
   */
  public Set<Question> getAllQuestions() {
    // This also includes the questions that precede this sequence in its ancestors, not only those
    // inside it.
    return getPrecedingQuestions(null);
  }

  /**
   * Returns a set of {@link be.belvino.qcm.question.Question} that precede the
   * given node.<code>startingNode</code> will be excluded from the returned
   * questions.
   * 
   * @param startingNode
   *          a node in the <code>Sequence</code>
   * @return a set of {@link be.belvino.qcm.question.Question}
   */
  public Set<Question> getPrecedingQuestions(SequenceNode startingNode) {
    LinkedHashSet<Question> set = new LinkedHashSet<Question>();
    getPrecedingQuestions(set, startingNode);
    return set;
  }

  /**
   * Recursing into the parent first, with this as the stop node, puts questions from earlier
   * ancestor nodes ahead of this sequence's own in insertion order.
   */
  private void getPrecedingQuestions(Set<Question> set, SequenceNode startingNode) {
    if (getParent() != null) {
      getParent().getPrecedingQuestions(set, this);
    }

    for (SequenceNode n : nodes) {
      // The starting node and everything after it are excluded. With a null start, all nodes are
      // included.
      if (n.equals(startingNode)) {
        break;
      } else if (n instanceof Question) {
        set.add((Question)n);
      } else if (n instanceof Sequence) {
        ((Sequence)n).getQuestions(set);
      }
    }
  }

  /**
   * Returns a set of {@link be.belvino.qcm.question.Question} contained in this
   * sequence.
   * 
   * @return a set of {@link be.belvino.qcm.question.Question}
   */
  public Set<Question> getQuestions() {
    Set<Question> set = new LinkedHashSet<Question>();
    getQuestions(set);
    return set;
  }

  private void getQuestions(Set<Question> set) {
    for (SequenceNode n : nodes) {
      if (n instanceof Question) {
        set.add((Question)n);
      } else if (n instanceof Sequence) {
        ((Sequence)n).getQuestions(set);
      }
    }
  }

  /**
   * Sets the current locale. Also changes all locales for the questions and the
   * conclusions in the sequence.
   * 
   * @param locale
   *          est la nouvelle locale
   */
  @Override
  public void setCurrentLocale(Locale locale) {
    super.setCurrentLocale(locale);
    for (SequenceNode n : nodes) {
      // Children get the locale as stored by the superclass, not the raw argument.
      n.setCurrentLocale(getCurrentLocale());
    }
    for (Conclusion c : conclusions) {
      c.setCurrentLocale(getCurrentLocale());
    }
  }

  /**
   * Ids always come from the root's counter, so every sequence in one tree gets a distinct id.
   * Only the root's nextid ever advances.
   */
  public int getNextId() {
    if (getParent() != null) {
      return getParent().getNextId();
    }
    return nextid++;
  }

  /**
   * Retourne true si les informations sont comptées comme des questions.
   * 
   * @return true si les informations sont comptées comme des questions
   */
  public boolean isCountInfos() {
    return countinfos;
  }

  /**
   * Indique si les informations sont comptées comme des questions.
   * 
   * @param countinfos
   *          si true, les informations sont comptées comme des questions
   */
  public void setCountInfos(boolean countinfos) {
    this.countinfos = countinfos;
  }

  /**
   * Retourne true si les conclusions sont comptées comme des questions.
   * 
   * @return true si les conclusions sont comptées comme des questions
   */
  public boolean isWaitConclusions() {
    return waitconclusions;
  }

  /**
   * Indique si les conclusions sont comptées comme des questions.
   * 
   * @param waitconclusions
   *          si true, les conclusions sont comptées comme des questions
   */
  public void setWaitConclusions(boolean waitconclusions) {
    this.waitconclusions = waitconclusions;
  }

  /**
   * Retourne true si les questions sont choisies aléatoirement. Si false, alors les questions
   * sont choisies dans l'ordre.
   * 
   * @return true si les questions sont choisies aléatoirement.
   */
  public boolean isRandom() {
    return random;
  }

  /**
   * Indique si les questions sont choisies aléatoirement. Si false, alors les questions sont
   * choisies dans l'ordre.
   */
  public void setRandom(boolean random) {
    this.random = random;
  }

  /**
   * Retourne le nombre minimal de questions à choisir pour les séquences aléatoires. Si null, alors
   * pas de minimum.
   * 
   * @return the randommin
   */
  public Integer getRandomMin() {
    return randommin;
  }

  /**
   * Indique le nombre minimal de questions à choisir pour les séquences aléatoires. Si null, alors
   * pas de minimum.
   * 
   * @param randommin
   *          est le nombre minimal de questions obligatoires.
   */
  public void setRandomMin(Integer randommin) {
    this.randommin = randommin;
  }

  /**
   * Retourne le nombre maximal de questions à choisir pour les séquences aléatoires. Si null, alors
   * pas de maximum.
   * 
   * @return the randommax
   */
  public Integer getRandomMax() {
    return randommax;
  }

  /**
   * Indique le nombre maximal de questions à choisir pour les séquences aléatoires. Si null, alors
   * pas de maximum.
   * 
   * @param randommax
   *          est le nombre maximal de questions obligatoires.
   */
  public void setRandomMax(Integer randommax) {
    this.randommax = randommax;
  }

  /**
   * Retourne le nombre de questions à sélectionner dans la séquence.
   * 
   * @return le nombre de questions à sélectionner dans la séquence
   */
  public int getQuestionSelectionCount() {
    return questioncount;
  }

  /**
   * Indique le nombre de questions à sélectionner dans la séquence.
   * 
   * @param questioncount
   *          est le nombre de questions à sélectionner dans la séquence
   */
  public void setQuestionSelectionCount(int questioncount) {
    if (questioncount < 1) {
      throw new IllegalArgumentException("must at least select one question");
    }
    this.questioncount = questioncount;
  }

  /**
   * Retourne true si la séquence contient des questions, directement ou non, donnant un score.
   * 
   * @return true si la séquence contient des questions, directement ou non, donnant un score.
   */
  public boolean hasScoredQuestions() {
    for (SequenceNode n : nodes) {
      if (n instanceof Sequence) {
        if (((Sequence)n).hasScoredQuestions()) {
          return true;
        }
      } else {
        if (n instanceof ScoredQuestion) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns total score of all questions.
   * 
   * @param state
   *          is the map of answers by question identity
   */
  public int getTotalScore(Map<Integer, Set<String>> state) {
    int total = 0;
    for (SequenceNode n : nodes) {
      if (n instanceof Sequence) {
        total += ((Sequence)n).getTotalScore(state);
      } else if (n instanceof Question && n instanceof ScoredQuestion) {
        Set<String> answers = state.get(new Integer(((Question)n).getId()));
        if (answers != null) {
          String[] a = answers.toArray(new String[answers.size()]);
          total += ((ScoredQuestion)n).getScore(a);
        }
      }
    }
    return total;
  }

  /**
   * Retourne true si la séquence contient des questions, directement ou non, ayant des réponses
   * correctes.
   * 
   * @return true si la séquence contient des questions, directement ou non, ayant des réponses
   *         correctes.
   */
  public boolean hasCorrectQuestions() {
    for (SequenceNode n : nodes) {
      if (n instanceof Sequence) {
        if (((Sequence)n).hasCorrectQuestions()) {
          return true;
        }
      } else {
        if (n instanceof CorrectAnswers) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns total number of correct questions.
   * 
   * @param state
   *          is the map of answers by question identity
   */
  public int getTotalCorrect(Map<Integer, Set<String>> state) {
    int total = 0;
    for (SequenceNode n : nodes) {
      if (n instanceof Sequence) {
        total += ((Sequence)n).getTotalCorrect(state);
      } else if (n instanceof Question && n instanceof CorrectAnswers) {
        Set<String> answers = state.get(new Integer(((Question)n).getId()));
        if (answers != null) {
          String[] a = answers.toArray(new String[answers.size()]);
          if (((CorrectAnswers)n).isCorrect(a)) {
            total++;
          }
        }
      }
    }
    return total;
  }

  @Override
  public String toString() {
    StringBuffer b = new StringBuffer(getName());
    b.append(" (").append(questioncount);
    if (random) {
      b.append(" al\u00e9atoirement");
      if (randommin != null && randommax != null) {
        b.append(" entre ").append(randommin).append(" et ").append(randommax);
      } else if (randommin != null) {
        b.append(" au moins " + randommin);
      } else if (randommax != null) {
        b.append(" au plus " + randommax);
      }
      b.append(")");
    } else {
      b.append(" \u00e0 la fois)");
    }
    b.append(countinfos ? " +i" : " -i");
    b.append(waitconclusions ? " +c" : " -c");
    if (type != null) {
      b.append(" (").append(type).append(')');
    }
    return b.toString();
  }

  /**
   * Null randommin and randommax are left out, which the loader reads back as null. Children are
   * written as constraints, then nodes, then conclusions; the loader keeps order within each kind.
   */
  @Override
  public Element saveSequenceXML() {
    Element e = new Element("sequence");
    e.setAttribute("countinfos", Boolean.toString(countinfos));
    e.setAttribute("waitconclusions", Boolean.toString(waitconclusions));
    e.setAttribute("random", Boolean.toString(random));
    if (randommin != null) {
      e.setAttribute("randommin", randommin.toString());
    }
    if (randommax != null) {
      e.setAttribute("randommax", randommax.toString());
    }
    e.setAttribute("questioncount", String.valueOf(questioncount));
    if (type != null) {
      e.setAttribute("type", type);
    }

    // Trimmed first so the saved no-translate list holds only locales without a translation.
    trimNoTranslateNames();
    e.addContent(QCMHelper.saveStringContent(names, "name", noTranslateNames));

    for (Constraint c : constraints) {
      e.addContent(c.saveXML());
    }
    for (SequenceNode n : nodes) {
      e.addContent(n.saveSequenceXML());
    }
    for (Conclusion c : conclusions) {
      e.addContent(c.saveXML());
    }
    return e;
  }

  /**
   * Retourne true si la séquence peut être sélectionnée ou non.
   * 
   * @param answers
   *          est la liste de documents à tester contre les contraintes
   * @return true si answers vérifie les contraintes de la séquence
   */
  public boolean isSelectable(AnswerList answers) {
    for (Constraint c : constraints) {
      if (!c.checkConstraint(answers)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns a {@link java.util.Set} of <code>Integer</code> with all Documents
   * identity found in this sequence
   */
  public Set<Integer> getDocumentsId() {
    return getDocumentsId(false);
  }

  public Set<Integer> getDocumentsId(boolean skipInfos) {
    Set<Integer> set = new HashSet<Integer>();
    getDocumentsId(set, skipInfos);
    return set;
  }

  /**
   * skipInfos drops information questions only. Conclusion document ids are always included.
   */
  private void getDocumentsId(Set<Integer> set, boolean skipInfos) {
    for (SequenceNode n : nodes) {
      if (n instanceof Question) {
        if (!skipInfos || !(n instanceof QuestionInfo)) {
          Question q = (Question)n;
          set.add(new Integer(q.getId()));
        }
      } else if (n instanceof Sequence) {
        ((Sequence)n).getDocumentsId(set, skipInfos);
      }
    }
    for (Conclusion c : conclusions) {
      set.addAll(c.getDocumentsId());
    }
  }

  /**
   * Retourne les prochains éléments non-répondus de la séquence.
   * 
   * @param state
   *          est l'objet contenant les réponses présentes
   * @return les prochains éléments non-répondus parmi les questions, les séquences et les conclusions
   */
  public Set<Object> getNextElements(SequenceState state) {
    Set<Object> set = new LinkedHashSet<Object>();
    getNextElements(state, set);
    return set;
  }

  /**
   * Runs the same walk without collecting elements, so it has the same side effect of storing the
   * random count.
   */
  public boolean isNotFinished(SequenceState state) {
    return getNextElements(state, null);
  }

  /**
   * Walks the nodes and returns true while something unanswered still counts toward completion.
   * When nextElements is null, nothing is collected and no scores or correctness are recorded. The
   * stored random count is still written on the first call.
   */
  private boolean getNextElements(SequenceState answers, Set<Object> nextElements) {
    int count = 0;
    boolean notfinishedelements = false;
    Iterator<SequenceNode> it = nodes.iterator();
    if (!random) {
      while (it.hasNext()) {
        SequenceNode node = it.next();
        if (node instanceof Question) {
          Question q = (Question)node;
          // question non-répondue
          if (!q.isAnsweredBy(answers)) {
            if (nextElements != null) {
              nextElements.add(q);
            }
            // si c'est une question information et qu'on ne la compte pas, pas
            // d'incrémentation de count
            if (!countinfos && q instanceof QuestionInfo) {
              // Uncounted information questions are still added but use no slot, so all of those
              // before the limit are shown alongside the counted ones.
              continue;
            }
            // sinon (question à part entière et/ou question information qu'il
            // faut compter
            // incrémentation de count
            notfinishedelements = true;
            count++;
            if (count >= questioncount) {
              // questioncount is how many counted items are offered at once. Nodes after the break
              // are not visited, including their newly answered questions.
              break;
            }
          } else if (nextElements != null && answers.isNewlyAnswered(q.getId())) {
            if (node instanceof PostDisplay) {
              nextElements.add(new NewlyAnswerredQuestion(q));
            }
            // question répondue, gérer le score
            if (node instanceof ScoredQuestion || node instanceof CorrectAnswers) {
              int pos = q.getId();
              String[] values = answers.getAnswers(pos);
              if (values != null) {
                for (int i = 0; i < values.length; i++) {
                  if (node instanceof ScoredQuestion) {
                    // Each selected answer value is scored separately under the question id.
                    answers.setScore(pos, values[i], ((ScoredQuestion)node).getScore(values[i]));
                  }
                  if (node instanceof CorrectAnswers) {
                    answers.setCorrect(pos, values[i], ((CorrectAnswers)node).isCorrect(values[i]));
                  }
                }
              }
            }
          }
        } else if (node instanceof Sequence) {
          Sequence seq = (Sequence)node;
          if (seq.isSelectable(answers)) {
            // A selectable sub-sequence with unfinished elements counts as a single unit toward
            // questioncount, however many elements it adds.
            if (seq.getNextElements(answers, nextElements)) {
              notfinishedelements = true;
              count++;
              if (count >= questioncount) {
                break;
              }
            }
          } else if (nextElements != null) {
            // on se limite aux questions Post
            seq.getPostOnly(answers, nextElements);
          }
        }
      }
    } else {
      // A new time-seeded generator is made on each call, so which candidates are picked can
      // differ between calls; only the count is persisted.
      Random rand = new Random(System.currentTimeMillis());
      Integer qc = null;
      // Without randommin or randommax, qc stays null and only questioncount limits the picks.
      if (randommin != null || randommax != null) {
        // The drawn count is stored in the sequence document's values under "randomcount" plus
        // sequenceid, so it is drawn once and reused on every later call. The id keeps nested
        // random sequences from sharing one key.
        String sc = answers.getValue(getSequenceDocument().getId(), "randomcount" + sequenceid);
        if (sc == null) {
          int min = 0;
          if (randommin != null) {
            min = randommin.intValue();
          }
          int max = nodes.size();
          if (randommax != null) {
            max = randommax.intValue();
          }
          // Draws uniformly in [min, max], e.g. min 2, max 5 gives nextInt(4) in 0..3, so 2..5.
          // This needs max >= min, since Random.nextInt rejects a bound below 1. Without
          // randommax, max is the node count.
          qc = new Integer(rand.nextInt(max - min + 1) + min);
          answers.setValue(getSequenceDocument().getId(), "randomcount" + sequenceid, String.valueOf(qc));
        } else {
          qc = Integer.valueOf(sc);
        }
      }
      // sélection des questions candidates parmi les noeuds
      List<SequenceNode> nodelist = new ArrayList<SequenceNode>();
      while (it.hasNext()) {
        SequenceNode node = it.next();
        if (node instanceof Question) {
          if (!((Question)node).isAnsweredBy(answers)) {
            nodelist.add(node);
          } else if (nextElements != null && answers.isNewlyAnswered(((Question)node).getId())) {
            if (node instanceof PostDisplay) {
              nextElements.add(new NewlyAnswerredQuestion((Question)node));
            }
            if (node instanceof ScoredQuestion || node instanceof CorrectAnswers) {
              int pos = ((Question)node).getId();
              String[] values = answers.getAnswers(pos);
              if (values != null) {
                for (int i = 0; i < values.length; i++) {
                  if (node instanceof ScoredQuestion) {
                    answers.setScore(pos, values[i], ((ScoredQuestion)node).getScore(values[i]));
                  }
                  if (node instanceof CorrectAnswers) {
                    answers.setCorrect(pos, values[i], ((CorrectAnswers)node).isCorrect(values[i]));
                  }
                }
              }
            }
          }
        } else if (node instanceof Sequence) {
          if (((Sequence)node).isSelectable(answers)) {
            nodelist.add(node);
          } else if (nextElements != null) {
            ((Sequence)node).getPostOnly(answers, nextElements);
          }
        }
      }
      // Picks continue while candidates remain, fewer than questioncount have been taken, and the
      // nodes already out of the pool are fewer than qc. Answered questions and unselectable
      // sequences are out of the pool, and each pick removes one more. Example: 6 nodes, 2
      // answered, qc 4, questioncount 3: 2 picks (difference 2 to 3 to 4), then it stops.
      while (!nodelist.isEmpty() && count < questioncount && (qc == null || nodes.size() - nodelist.size() < qc.intValue())) {
        SequenceNode node = nodelist.remove(rand.nextInt(nodelist.size()));
        count++;
        // A picked sequence takes one slot of questioncount even when it reports no unfinished
        // elements.
        if (node instanceof Sequence) {
          notfinishedelements |= ((Sequence)node).getNextElements(answers, nextElements);
        } else {
          notfinishedelements = true;
          if (nextElements != null) {
            nextElements.add(node);
          }
        }
      }
    }
    // Conclusions are offered only once no node is unfinished. With waitconclusions, a pending
    // conclusion keeps the sequence unfinished; otherwise it is listed but the sequence reports
    // finished.
    if (!notfinishedelements) {
      // on s'attaque aux conclusions
      for (Conclusion conc : conclusions) {
        if (!answers.isConclusionDone(conc.getConclusionId())) {
          if (nextElements != null) {
            nextElements.add(conc);
          }
          if (waitconclusions) {
            notfinishedelements = true;
          }
        }
      }
    }
    return notfinishedelements;
  }

  /**
   * Only newly answered post-display questions are collected here, with no score or correctness
   * recording.
   */
  private void getPostOnly(SequenceState answers, Set<Object> nextElements) {
    for (SequenceNode n : nodes) {
      if (n instanceof Question && n instanceof PostDisplay && answers.isNewlyAnswered(((Question)n).getId())) {
        nextElements.add(new NewlyAnswerredQuestion((Question)n));
      } else if (n instanceof Sequence) {
        ((Sequence)n).getPostOnly(answers, nextElements);
      }
    }
  }

  /**
   * Marks a newly answered question in the next-elements set, apart from pending questions.
   * Without an equals override, two wrappers for the same question are both kept.
   */
  public static class NewlyAnswerredQuestion {
    public Question question;

    private NewlyAnswerredQuestion(Question question) {
      this.question = question;
    }
  }

}
