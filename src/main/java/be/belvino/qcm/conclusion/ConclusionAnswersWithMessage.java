package be.belvino.qcm.conclusion;

import be.belvino.qcm.question.Answer;
import be.belvino.qcm.question.Question;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.StringHelper;
import be.belvino.util.data.IntIterator;
import be.belvino.util.data.MapIntObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * @see be.belvino.qcm.conclusion.ConclusionAnswers
 * less generic conclusion answers displaying messages
 * for each selected answer.
 */
public class ConclusionAnswersWithMessage extends ConclusionAnswers
{
    /**
     * Maps question id to (answer value to message); no empty inner map is ever kept. TreeMap
     * keeps answers sorted for saveXML.
     */
    private MapIntObject<TreeMap<String,String>> messages = new MapIntObject<TreeMap<String,String>>() ;

    public ConclusionAnswersWithMessage(Sequence seq)
    {
        super(seq) ;
    }
    public ConclusionAnswersWithMessage(Element elem,Sequence seq)
    {
        super(elem,seq) ;
        for (Element xquestion: (List<Element>)elem.getChildren("question"))
        {
            // A missing or unparsable id gives -1 and the question is skipped.
            int id = StringHelper.parseInt(xquestion.getAttributeValue("id"),-1) ;
            if (id > -1)
            {
                TreeMap<String,String> answers = new TreeMap<String,String>() ;
                for (Element xmessage: (List<Element>)xquestion.getChildren("message"))
                {
                    String ansvalue = xmessage.getAttributeValue("answer") ;
                    if (ansvalue != null)
                    {
                        // Messages whose text getStringOrNull turns into null are dropped.
                        String text = StringHelper.getStringOrNull(xmessage.getText()) ;
                        if (text != null)
                        {
                            answers.put(ansvalue,text) ;
                        }
                    }
                }
                // Questions without any message are not stored, so getQuestions lists only ids
                // that have one.
                if (!answers.isEmpty())
                    messages.put(id,answers) ;
            }
        }
    }

    public ConclusionAnswersWithMessage clone()
    {
        // super.clone shares the messages map; it is replaced with copies of each inner map so
        // edits on the clone leave the original untouched. The String values themselves are
        // shared.
        ConclusionAnswersWithMessage ret = (ConclusionAnswersWithMessage) super.clone() ;
        ret.messages = new MapIntObject<TreeMap<String,String>>() ;
        IntIterator iter = messages.keyIterator() ;
        while (iter.hasNext())
        {
            int qid = iter.next() ;
            ret.messages.put(qid,(TreeMap<String,String>) messages.get(qid).clone()) ;
        }
        return ret ;
    }
    /**
     * removes all messages
     */
    public void clear()
    {
        messages.clear() ;
    }
    /**
     * Returns ids of all questions that have a message for at least one answer
     * @return ids of all questions that have a message for at least one answer
     */
    public int[] getQuestions()
    {
        return messages.getKeys() ;
    }
    /**
     * Returns answers to a specific question for which at least a message exists
     * @param questionid id of the question
     * @return all answers to which a message has been set for the given question, or null if no message exist for this question.
     */
    public Set<String> getAnswers(int questionid)
    {
        Map a = messages.get(questionid) ;
        if (a == null) return null ;
        // The key set is a live view of the inner map; removing from it removes messages.
        return a.keySet() ;
    }
    /**
     * Gets the message for the new answer to a specific question.
     * @param questionid id of the question
     * @param answer value of the answer
     * @return the message for the given answer to the given question or null if there is none
     */
    public String getMessage(int questionid,String answer)
    {
        if (answer == null)
            throw new NullPointerException("answer value may not be null") ;
        // Returns null both when the question has no messages and when this answer has none.
        Map a = (Map) messages.get(questionid) ;
        if (a != null)
        {
            return (String) a.get(answer) ;
        }
        return null ;
    }
    /**
     * Sets the message for a specific answer to a specific question. The
     * message may be null, this is equivalent to removing the message.
     * @param questionid id of the question
     * @param answer value of the answer
     * @param message message to set, or null if any existing message should be removed
     */
    public void setMessage(int questionid,String answer,String message)
    {
        if (answer == null)
            throw new NullPointerException("answer value may not be null") ;
        TreeMap<String,String> a = messages.get(questionid) ;
        if (a == null)
        {
            // Removing a message that does not exist creates no empty map.
            if (message == null) return ;
            a = new TreeMap<String,String>() ;
            messages.put(questionid,a) ;
        }
        if (message == null)
        {
            a.remove(answer) ;
            // Drops the emptied map to keep the no-empty-map rule.
            if (a.isEmpty())
                messages.remove(questionid) ;
        }
        else
            a.put(answer,message) ;
    }

    public Element saveXML()
    {
        Element ret = super.saveXML() ;
        int[] qids = messages.getKeys() ;
        // Ids are sorted so the saved XML has the same order whatever the map's iteration order.
        Arrays.sort(qids) ;
        for (int qid: qids)
        {
            Element q = new Element("question") ;
            q.setAttribute("id",String.valueOf(qid)) ;
            for (Map.Entry<String,String> me: messages.get(qid).entrySet())
            {
                q.addContent(new Element("message").setAttribute("answer",me.getKey()).setText(me.getValue())) ;
            }
            ret.addContent(q) ;
        }
        return ret ;
    }

    /*
     * (non-Javadoc)
     * @see be.belvino.qcm.conclusion.ConclusionAnswers#addAnswer(be.belvino.qcm.question.Question, be.belvino.qcm.question.Answer, org.jdom.Element)
     */
    protected void addAnswer(Question question, Answer answer, Element element)
    {
        Map<String,String> answers = messages.get(question.getId()) ;
        if (answers != null)
        {
            // Adds one message element per value of the answer that has a message, so an answer
            // with several values can get several.
            for (String ansvalue: answer.getValuesSet())
            {
                String message = answers.get(ansvalue) ;
                if (message != null)
                    element.addContent(new Element("message").setText(message)) ;
            }
        }
    }
}
