package be.belvino.qcm.question;

import be.belvino.qcm.QCMHelper;
import be.belvino.qcm.conclusion.AnswerList;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;
import be.belvino.util.data.SetInt;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Questions with sortable answers using drag (and drop).
 * @todo report the multilingual system from a message to question and answers
 *       itself
 * 
 */
public class QuestionOrder extends Question {

    /**
     * The type of this question for its declaration in the document and xsd.
     */
    public static final String TYPE = "order";

    /**
     * The possible answers.
     */
    private Map<String, SingleValueAnswer> answers;

    /**
     * Indicate if two answers can have the same value.
     */
    private boolean allowduplicate;

    /**
     * The messages displayed when the user give the same answer twice but the
     * {@code allowduplicate} is set to {@code false}. Keys are languages and
     * values the messages.
     */
    private LocaleMap<Element> messagesduplicated;

    /**
     * The languages of the messages which have not yet been translated and
     * allow a sequence element to set its language when a question is added if
     * text not translated is allowed.
     */
    private Set<Locale> noTranslateMessageduplicated;

    /**
     * @param id      assigned to this question.
     * @param doc     questionOrder
     *                file from which this question will be initialized.
     * @param name    the name of this question.
     * @see QuestionOrder
     */
    public QuestionOrder(int id, Document doc, String name) {
        super(id, doc, name);
        initialize(doc);
    }

    /**
     * @param elt     an element of a sequence which describes a question to put
     *                in the sequence.
     * @param seq     used to load parameters required for this question from the
     *                sequence but not available in a question file, for example
     *                the language to display the question.
     * @param doc     QuestionOrder
     *                file from which this question will be initialized.
     * @param name    the name of this question.
     * @see QuestionOrder
     */
    public QuestionOrder(Element elt, Sequence seq, Document doc, String name) {
        super(elt, seq, doc, name);
        initialize(doc);
    }

    /**
     * This method initializes the data of this order question according to the
     * XML document which lead to its creation.. The {code Element} containing
     * the answer must have the following content:
     * 
     * <pre>
     * &lt;order&gt;
     *     &lt;render/&gt;
     *     &lt;results allowduplicate=""&gt;
     *       &lt;item&gt;
     *         &lt;value&gt;EXAMPLE&lt;/value&gt;
     *         &lt;label&gt;
     *           &lt;p&gt;example&lt;/p&gt;
     *         &lt;/label&gt;
     *       &lt;/item&gt;
     *     &lt;/results&gt;
     *     &lt;messagesduplicated lang=""/&gt;
     *     &lt;p lang=""/&gt;
     *     &lt;headlabel/&gt;
     *     &lt;feedback/&gt;
     * &lt;/order&gt;
     * </pre>
     * 
     * With the two basic elements:
     * <ul>
     * <li>
     * 
     * <pre>
     * &lt;item/&gt;
     * </pre>
     * 
     * which represents an answer with the following content:
     * 
     * <pre>
     * &lt;item&gt;
     *   &lt;value&gt;F&lt;/value&gt;
     *   &lt;label&gt;Français&lt;/label&gt;
     *   &lt;headlabel/&gt;
     *   &lt;endlabel/&gt;
     *   &lt;feedback/&gt;
     *   &lt;value&gt;fls&lt;/value&gt;
     *   &lt;value&gt;french&lt;/value&gt;
     *   &lt;item&gt;...&lt;/item&gt;
     * &lt;/item&gt;
     * </pre>
     * 
     * </li>
     * <li>
     * 
     * <pre>
     * &lt;messagesduplicated&gt;
     *   &lt;p&gt;Vous pouvez uniquement répondre une fois à une réponse&lt;/p&gt;
     * &lt;/messagesduplicated&gt;
     * </pre>
     * 
     * </li>
     * </ul>
     * 
     * @param doc the document containing all the data.
     */
    private void initialize(Document doc) {
        Element root = doc.getRootElement();

        // A TreeMap keeps answers sorted by value, so getValues, getAnswers and the saved results
        // follow that order rather than the order of items in the document. The map is created
        // even without a results element, which leaves the question with no answers.
        answers = new TreeMap<String, SingleValueAnswer>();

        // Initialize the results part
        Element results = root.getChild("results");
        if (results != null) {
            // Only the exact text "true" enables duplicates. A missing attribute or any other text
            // leaves them disallowed.
            allowduplicate = "true".equals(results.getAttributeValue("allowduplicate"));
            Iterator<?> it = results.getChildren("item").iterator();
            while (it.hasNext()) {
                SingleValueAnswer answer = new SingleValueAnswer((Element) it.next());
                // An item value that occurs twice stops construction with an exception, instead of
                // the later item replacing the earlier one.
                if (answers.put(answer.getValue(), answer) != null) {
                    throw new IllegalArgumentException("Duplicated value (" + answer.getValue() + ") in answers");
                }
            }
        }

        // Initialize the messages duplicated part
        messagesduplicated = new LocaleMap<Element>();
        Element messages = root.getChild("messagesduplicated");
        if (messages != null) {
            // The returned set may be null. Languages that received a message are removed, so only
            // languages still lacking one stay listed. Without a messagesduplicated element the
            // set stays null.
            noTranslateMessageduplicated = QCMHelper.loadContent(messagesduplicated, messages);
            if (noTranslateMessageduplicated != null) {
                noTranslateMessageduplicated.removeAll(messagesduplicated.getLocales());
            }
        }
    }

    @Override
    public QuestionOrder clone() {
        QuestionOrder newQuestion = (QuestionOrder) super.clone();

        // super.clone() leaves the copy pointing at this map, so a fresh map is filled with cloned
        // answers. Otherwise editing the answers of one question would change the other. Re-adding
        // through addAnswer cannot trip the duplicate check, since the source keys are already
        // unique.
        newQuestion.answers = new TreeMap<String, SingleValueAnswer>();
        for (SingleValueAnswer answer : answers.values()) {
            newQuestion.addAnswer(answer.clone());
        }
        // The duplicate messages and their untranslated set are copied the same way.
        newQuestion.messagesduplicated = new LocaleMap<Element>(messagesduplicated);
        if (newQuestion.noTranslateMessageduplicated != null) {
            newQuestion.noTranslateMessageduplicated = new HashSet<Locale>(noTranslateMessageduplicated);
        }

        return newQuestion;
    }

    /*
     * (non-Javadoc)
     *
     * @see be.belvino.qcm.question.Question#getType()
     */
    public String getType() {
        return TYPE;
    }

    /**
     * @param lang The language to apply to this question.
     */
    public void setCurrentLocale(Locale lang) {
        super.setCurrentLocale(lang);
        // The locale is passed on to every answer so their labels switch language together with
        // the question.
        for (SingleValueAnswer v : answers.values()) {
            v.setCurrentLocale(lang);
        }
    }

    /**
     * @return {@code true} if two answer can have the same value ;
     *         {@code false} otherwise.
     */
    public boolean isAllowDuplicate() {
        return allowduplicate;
    }

    /**
     * Set if an answer can be chosen twice.
     * 
     * @param allowduplicate Use {@code true} to allow a copy of an existing
     *                       answer ; {@code false} otherwise.
     */
    public void setAllowDuplicate(boolean allowduplicate) {
        this.allowduplicate = allowduplicate;
    }

    /**
     * Provide a message to help those who want to play if an answer can be
     * taken twice.
     * 
     * @return a {@code &lt;message&gt;} XML element describing the reason why no
     *         answer is allowed... If no description is defined, the returned
     *         element has no children.
     */
    public Element getMessageDuplicated() {
        // A clone is returned so callers can attach it elsewhere without detaching the stored
        // element, since a JDOM element has at most one parent. With no message for the language,
        // an empty "postmessage" element is returned.
        Element elt = messagesduplicated.get(getCurrentLocale());
        if (elt == null) {
            return new Element("postmessage");
        } else {
            return (Element) elt.clone();
        }
    }

    /**
     * Provide a message to help those who want to play if an answer can be
     * taken twice.
     * 
     * @return a {@code &lt;message&gt;} XML element describing the reason why no
     *         answer is allowed... If no description is defined, the returned
     *         element has no children.
     */
    public Element getMessageDuplicated(Locale lang) {
        if (messagesduplicated.containsLocale(lang)) {
            return (Element) messagesduplicated.get(lang).clone();
        } else {
            return new Element("postmessage");
        }
    }

    /**
     * Get the labels used to describe this question. Changing a language
     * associated to a label does not by itself add it to the handled languages.
     * You need to record it through
     * {@link #setMessagesDuplicated(Map)}.
     * 
     * @return all the labels associated to this question. Some can sometime
     *         require a translation.
     */
    public Map<Locale, Element> getMessagesDuplicated() {
        return messagesduplicated.asMap();
    }

    /**
     * Delete all the labels of the question.
     */
    public void clearMessagesDuplicated() {
        messagesduplicated.clear();
    }

    /**
     * Register for the current language that an answer is already present.
     * 
     * @param message - The message.
     */
    public void setMessageDuplicated(Element message) {
        messagesduplicated.put(getCurrentLocale(), message);
    }

    /**
     * Register for the current language that an answer is already present.
     * 
     * @param lang    - The language
     * @param message - The message.
     */
    public void setMessageDuplicated(Locale lang, Element message) {
        messagesduplicated.put(lang, message);
    }

    /**
     * Register, for several languages at the same time, a message signaling
     * that an answer is already present.
     * 
     * @param messages - The messages.
     */
    public void setMessagesDuplicated(Map<Locale, Element> messages) {
        messagesduplicated.clear();
        messagesduplicated.putAll(messages);
    }

    /**
     * Get the languages in which the labels have not yet been translated but
     * recognised as so.
     * 
     * @return the languages without translation.
     */
    public Set<Locale> getMessagesDuplicatedNoTranslate() {
        // Trimming first drops languages that gained a message since loading. When entries remain,
        // the field itself is returned, so changes made by the caller alter this question.
        trimNoTranslateMessagesDuplicated();
        if (noTranslateMessageduplicated == null) {
            return Collections.emptySet();
        } else {
            return noTranslateMessageduplicated;
        }
    }

    /**
     * Remove any language with an no translation available if it has a
     * translation.
     */
    private void trimNoTranslateMessagesDuplicated() {
        if (noTranslateMessageduplicated != null) {
            noTranslateMessageduplicated.removeAll(messagesduplicated.getLocales());
            // An empty set is collapsed to null, so the getter returns an empty set and saving
            // writes no untranslated list.
            if (noTranslateMessageduplicated.isEmpty()) {
                noTranslateMessageduplicated = null;
            }
        }
    }

    /**
     * Set the languages where the messages have no translation.
     * 
     * @param langs - the languages without translation.
     */
    public void setMessagesDuplicatedNoTranslate(Set<Locale> langs) {
        if (langs == null || langs.isEmpty()) {
            noTranslateMessageduplicated = null;
        } else {
            // The languages are copied into a set owned by this question, so later changes to the
            // caller's set have no effect here. Null or empty clears the list.
            if (noTranslateMessageduplicated == null || noTranslateMessageduplicated == langs) {
                noTranslateMessageduplicated = new HashSet<Locale>();
            } else {
                noTranslateMessageduplicated.clear();
            }
            noTranslateMessageduplicated.addAll(langs);
        }
    }

    /**
     * Add an answer to the answers for this question.
     * 
     * @param answer The value to record as an answer to this question.
     */
    public void addAnswer(SingleValueAnswer answer) {
        if (answer == null) {
            throw new NullPointerException("answer cannot be null");
        }

        // A value already present is rejected rather than replaced, keeping one answer per value.
        if (answers.containsKey(answer.getValue())) {
            throw new IllegalArgumentException("Value " + answer.getValue() + " already present in this question");
        }
        answers.put(answer.getValue(), answer);
    }

    /**
     * Delete all the answers of this question.
     */
    public void clearAnswers() {
        answers.clear();
    }

    /**
     * The number of values for this question.
     * 
     * @return The number of values
     */
    public int getAnswerCount() {
        return answers.size();
    }

    /**
     * Indicates whether answers have been set for this question.
     * 
     * @return {@code true} if no answer has been given ; {@code false} otherwise.
     */
    public boolean isAnswersEmpty() {
        return answers.isEmpty();
    }

    /**
     * Remove an answer if it is part of the answer for this question.
     * 
     * @param answer - The answer to remove.
     */
    public void removeAnswer(SingleValueAnswer answer) {
        // Removal goes by value, so a stored answer with the same value is removed even if it is a
        // different object.
        answers.remove(answer.getValue());
    }

    /**
     * Get an answer for a specific value.
     * 
     * @param value - The value labelling this answer.
     * @return the answer associated to this value or {@code null} if no answer for
     *         this values is available.
     */
    public SingleValueAnswer getAnswer(String value) {
        return answers.get(value);
    }

    /**
     * Get the different values stored in answers.
     * 
     * @return The different values that answersref to in order
     */
    public Set<String> getValues() {
        // The view is read-only but follows later additions and removals.
        return Collections.unmodifiableSet(answers.keySet());
    }

    /**
     * @return The different answers of this question.
     */
    public Collection<SingleValueAnswer> getAnswers() {
        return Collections.unmodifiableCollection(answers.values());
    }

    @Override
    public Element saveQuestionXML() {
        Element node = super.saveQuestionXML();

        // Save the multiple possible values.
        Element results = new Element("results");
        // The flag is always written, as "true" or "false", so reloading reads back the same
        // setting.
        results.setAttribute("allowduplicate", String.valueOf(allowduplicate));
        for (SingleValueAnswer ans : answers.values()) {
            results.addContent(ans.saveXML());
        }
        node.addContent(results);

        // Save the different messages possible if the same answer is selected twice.
        trimNoTranslateMessagesDuplicated();
        // Trimming just before this keeps languages that now have a message out of the saved
        // untranslated list.
        node.addContent(QCMHelper.saveContent(messagesduplicated, "messagesduplicated", noTranslateMessageduplicated));
        
        return node;
    }

    /**
     * Check if this question has been fully answered.
     * <p>
     * Every given answer must have the form {@code rank-value}, with a rank
     * between 1 and the number of answers, and every value must be ranked
     * exactly once. Unless duplicates are allowed, a rank cannot be used twice.
     * </p>
     * 
     * @param answerlist The different answers
     * @return {@code true} if correctly answered ; {@code false} otherwise
     */
    protected boolean isQuestionAnsweredBy(AnswerList answerlist) {
        // An entry such as "2-B" puts value B in second place. With values A, B and C, "1-A",
        // "2-B", "3-C" passes. "2-A", "2-B", "3-C" passes only when duplicates are allowed. "1-A",
        // "2-B" fails because C is left unranked. With no answers defined and no entries given,
        // the check passes.
        final SetInt rankeditems;
        // allowduplicate only relaxes rank repetition. The rank set is left null in that case, and
        // the null test further down skips the check.
        if (allowduplicate) {
            rankeditems = null; // To prevent doing anyhing with it
        } else {
            rankeditems = new SetInt();
        }
        // Each value can be consumed only once, so ranking the same value twice fails even when
        // duplicate ranks are allowed.
        final Set<String> remainingvalues = new HashSet<String>(answers.keySet());
        // Ranks are 1-based and bounded by the number of answers, so with three values only 1, 2
        // and 3 are accepted.
        final int nbitemmax = answers.size();

        for (String rank : answerlist.getAnswers(getId())) {
            // Splitting at the first hyphen makes everything after it the value, so a value may
            // contain a hyphen while the rank text never does.
            final int idx = rank.indexOf('-');
            if (idx < 0) {
                // No hypen separator, this a bad formatted rank
                return false;
            }

            // Check the rank range
            final int val = StringHelper.parseInt(rank.substring(0, idx), -1);
            // The -1 default passed to the parser is below 1, so it can never pass this range
            // check, just like zero or a rank above the answer count.
            if (val <= 0 || val > nbitemmax) {
                return false;
            }

            // Check if the value has been provided.
            if (!remainingvalues.remove(rank.substring(idx + 1))) {
                return false;
            }

            // If rank duplication must be checked, it is checked before adding the rank
            if (rankeditems != null && !rankeditems.add(val)) {
                return false;
            }
        }

        // For every rank, one value and one only must be given
        return remainingvalues.isEmpty();
    }
}
