/*
 * Reports the user's answers as an XML message. execute wraps the given AnswerList in an
 * AnswersResult. Its constructor picks a question list from the owning sequence according to
 * parentlevel, counts correct answers and scores, and writes one question element per answered
 * question, then correct and score summaries. addAnswers walks each question's answer tree to list
 * the chosen answers and calls the protected addAnswer hook so subclasses can decorate each answer
 * element.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.question.Answer;
import be.belvino.qcm.question.AnswerContainer;
import be.belvino.qcm.question.CorrectAnswers;
import be.belvino.qcm.question.Question;
import be.belvino.qcm.question.ScoredQuestion;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.StringHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jdom.Element;

public class ConclusionAnswers extends Conclusion implements Cloneable
{
    /**
     * Selects the question list: a negative value means the questions preceding this sequence,
     * otherwise the number of levels to climb from the owning sequence. The Sequence constructor
     * leaves it at 0, so a new instance reports its own sequence's questions.
     */
    private int parentlevel ;
    
    public ConclusionAnswers(Sequence seq)
    {
        super(seq) ;
    }
    public ConclusionAnswers(Element elem,Sequence seq)
    {
        super(elem,seq) ;
        // A missing or unparsable attribute gives -1, which selects the preceding-questions mode.
        parentlevel = StringHelper.parseInt(elem.getAttributeValue("parentlevel"),-1) ;
    }
    
    public Element saveXML()
    {
        Element ret = super.saveXML() ;
        ret.setAttribute("parentlevel", String.valueOf(parentlevel)) ;
        return ret ;
    }
    
    public int getParentLevel()
    {
        return parentlevel ;
    }

    public void setParentLevel(int i)
    {
        parentlevel = i ;
    }

    public Result execute(final AnswerList answers, ConclusionExecutor exec)
    {
        return new AnswersResult(answers) ;
    }
    
    private class AnswersResult extends Result
    {
        private Element message = new Element("message") ;
        
        AnswersResult(AnswerList answers)
        {
            Iterator iter ;
            if (parentlevel < 0)
                iter = getSequence().getPrecedingQuestions(null).iterator() ;
            else
            {
                Sequence seq = getSequence();
                int i = parentlevel ;
                // Climbing stops at the root, so parentlevel 3 in a two-level tree ends at the
                // root after two steps.
                while (i > 0 && seq.getParent() != null)
                {
                    seq = seq.getParent() ;
                    i-- ;
                }
                iter = seq.getQuestions().iterator() ;
            }
            // total and scoretotal count every eligible question in the list, answered or not,
            // while correct and scorecount only grow for answered ones; e.g. 4 CorrectAnswers
            // questions with 3 answered and 2 right give correct 2, total 4.
            int total = 0 ;
            int correct = 0 ;
            int scoretotal = 0 ;
            int scorecount = 0 ;
            while (iter.hasNext())
            {
                Question q = (Question) iter.next();
                if (q instanceof CorrectAnswers)
                    total++ ;
                if (q instanceof ScoredQuestion)
                    scoretotal += ((ScoredQuestion)q).getScoreMax() ;
                if (answers.hasAnswerFor(q.getId()))
                {
                    if (q instanceof CorrectAnswers && ((CorrectAnswers)q).isCorrect(answers.getAnswers(q.getId())))
                    {
                        correct++ ;
                        scorecount += ((ScoredQuestion)q).getScore(answers.getAnswers(q.getId())) ;
                    }
                    else if (q instanceof ScoredQuestion)
                        scorecount += ((ScoredQuestion)q).getScore(answers.getAnswers(q.getId())) ;
                    
                    Element question = new Element("question") ;
                    question.setAttribute("idd",String.valueOf(q.getId())) ;
                    question.addContent(q.getLabel()) ;
                    
                    String[] answ = answers.getAnswers(q.getId()) ;
                    
                    if (q instanceof AnswerContainer)
                    {
                        Element answeres = new Element("answers") ;
                        // Values go into a set so addAnswers can test membership; duplicates
                        // collapse here but stay in the values element below.
                        HashSet ansset = new HashSet() ;
                        for (int i = 0 ; i < answ.length ; i++)
                            ansset.add(answ[i]) ;
        
                        addAnswers(answeres,ansset,(AnswerContainer)q,q) ;
                        
                        question.addContent(answeres) ;
                    }
                    
                    Element values = new Element("values") ;
                    for (int i = 0 ; i < answ.length ; i++)
                    {
                        Element value = new Element("value") ;
                        value.setAttribute("value",answ[i]) ;
                        values.addContent(value) ;
                    }
                    question.addContent(values) ;
                    
                    message.addContent(question) ;
                }
            }
            Element corr = new Element("correct") ;
            corr.setAttribute("correct",String.valueOf(correct)) ;
            corr.setAttribute("total",String.valueOf(total)) ;
            message.addContent(corr) ;
            Element scor = new Element("score") ;
            scor.setAttribute("score",String.valueOf(scorecount)) ;
            scor.setAttribute("total",String.valueOf(scoretotal)) ;
            message.addContent(scor) ;
        }
        
        private void addAnswers(Element parent,Set answers,AnswerContainer cont,Question q)
        {
            for (int i = 0 ; i < cont.getAnswerCount() ; i++)
            {
                Answer a = cont.getAnswer(i) ;
                // An answer is listed when all its values are among the user's values, e.g. an
                // answer with values {a} matches a response {a, c}; an answer with an empty value
                // set always matches.
                if (answers.containsAll(a.getValuesSet()))
                {
                    Element ansel = new Element("answer") ;
                    // The label is cloned because a JDOM element can have only one parent, and the
                    // original still belongs to the answer.
                    ansel.addContent((Element)a.getLabel().clone()) ;
                    if (q instanceof CorrectAnswers)
                    {
                        // Correctness is judged on this answer's values alone, as if they were the
                        // whole response.
                        if (((CorrectAnswers)q).isCorrect(a.getValuesSet().toArray(new String[0])))
                            ansel.setAttribute("correct","true") ;
                        else
                            ansel.setAttribute("correct","false") ;
                    }
                    addAnswer(q,a,ansel) ;
                    parent.addContent(ansel) ;
                }
                // Recurses into the answer's own sub-answers whether or not the answer itself
                // matched; nested matches are appended flat under the same parent element.
                addAnswers(parent,answers,a,q) ;
            }
        }
        
        public Element getMessage()
        {
            return message ;
        }
    }
    
    /**
     * Hook called for each listed answer with its element before it is attached; the default adds
     * nothing.
     */
    protected void addAnswer(Question q, Answer answer, Element element)
    {
        // by default do nothing
    }
}
