/*
 * Sends the user's answers to an external JSP page and shows its XML reply. execute builds a
 * form-encoded body from the executor's session id and other parameters, every answer value, and
 * the correct and score totals. It POSTs this body with sendRequest and turns the reply into a
 * JSPResult. The reply may also switch allowmultiple and push named data into the AnswerList.
 * testJSP sends only TEST=true through the same sendRequest.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.question.CorrectAnswers;
import be.belvino.qcm.question.Question;
import be.belvino.qcm.question.QuestionInfo;
import be.belvino.qcm.sequence.Sequence;

import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ConclusionJSP extends Conclusion
{
    private String jspurlstr ;
    private Pattern jsppattern ;
    /**
     * Starts true and is overwritten by each reply that has a multiple element, so
     * allowMultipleExecute reports the value from the last such reply.
     */
    private boolean allowmultiple ;
    
    public ConclusionJSP(Sequence seq)
    {
        this(seq,"") ;
    }
    public ConclusionJSP(Sequence seq,String url)
    {
        super(seq) ;
        this.allowmultiple = true ;
        init(url) ;
    }
    public ConclusionJSP(Element elem,Sequence seq)
    {
        super(elem,seq) ;
        this.allowmultiple = true ;
        init(elem.getAttributeValue("url")) ;
    }

    private void init(String url)
    {
        jspurlstr = url ;
        // The URL must end in .jsp, optionally followed by a query: page.jsp and page.jsp?x=1
        // match, while page.html does not and makes sendRequest fail with "no JSP".
        jsppattern = Pattern.compile("^.+\\.jsp(\\?.+)?$") ;
    }
    
    public String getJSPURL()
    {
        return jspurlstr ;
    }

    public void setJSPURL(String jspurl)
    {
        jspurlstr = jspurl ;
    }
    
    public Element saveXML()
    {
        Element el = super.saveXML() ;
        el.setAttribute("url", jspurlstr) ;
        return el ;
    }
    
    public boolean allowMultipleExecute()
    {
        return allowmultiple ;
    }

    public Result execute(AnswerList answers, ConclusionExecutor exec)
    {
        Map<String,String[]> other = exec.getOtherParameters() ;
        try
        {
            Element xml = sendRequest(exec,generateParameters(answers,exec,other)) ;
            if (xml.getChild("multiple") != null)
                allowmultiple = !"false".equals(xml.getChild("multiple").getText()) ;
            Element datas = xml.getChild("datas") ;
            if (datas != null)
            {
                for (Element e: (List<Element>)datas.getChildren("data"))
                {
                    if (e.getAttributeValue("name") != null)
                    {
                        // Data elements without a name attribute are ignored.
                        answers.putAdditionnalData(e.getAttributeValue("name"),e.getText()) ;
                    }
                }
            }
            return new JSPResult(xml) ;
        } catch (Exception e)
        {
            e.printStackTrace() ;
            // Any failure, including a missing or non-JSP URL, becomes a plain error Result.
            return new Result("Error: "+e.getMessage()) ;
        }
    }
    protected final String generateParameters(AnswerList answ,ConclusionExecutor exec,Map<String,String[]> other) throws UnsupportedEncodingException
    {
        StringBuffer params = new StringBuffer() ;
        // add all parameters from other source (ATOMS session id, other ATOMS items, ...)
        String sess = exec.getAtomsSessionId() ;
        // The session id always comes first, so the body is never empty and each later pair starts
        // with an ampersand.
        params.append("ATOMS_SESSION").append('=').append(sess) ;
        for (Map.Entry<String,String[]> me : other.entrySet())
        {
            String[] v = me.getValue() ;
            String k = me.getKey() ;
            // A key with several values repeats, e.g. k with {x, y} gives &k=x&k=y.
            for (int i = 0 ; i < v.length ; i++)
            {
                params.append('&') ;
                params.append(URLEncoder.encode(k,"UTF-8")) ;
                params.append('=') ;
                params.append(URLEncoder.encode(v[i],"UTF-8")) ;
            }
        }
        // add all answers values to parameters
        Iterator iter = getSequence().getAllQuestions().iterator() ;
        HashMap<Integer,Question> qmap = new HashMap<Integer,Question>() ;
        int corrc = 0 ;
        int corrt = 0 ;
        int scorec = 0 ;
        int scoret = 0 ;
        while (iter.hasNext())
        {
           Question q = (Question) iter.next();
           // Ids are boxed so that the Integer ids from the answer list's iterator can look the
           // questions up.
           qmap.put(new Integer(q.getId()),q) ;
           
           if (q instanceof CorrectAnswers)
           {
               corrt++ ;
               scoret += ((CorrectAnswers)q).getScoreMax() ;
               // scorec only grows for questions judged correct, so scores of wrong answers are
               // not summed, while scoret adds the maximum of every CorrectAnswers question.
               if (((CorrectAnswers)q).isCorrect(answ.getAnswers(q.getId())))
               {
                   corrc++ ;
                   scorec += ((CorrectAnswers)q).getScore(answ.getAnswers(q.getId())) ;
               }
           }
        }
        iter = answ.questionIterator() ;
        while (iter.hasNext())
        {
            Integer id = (Integer) iter.next();
            Object q = qmap.get(id) ;
            // Answers whose id is not found among the sequence's questions are still sent, because
            // a null lookup is not a QuestionInfo.
            if (!(q instanceof QuestionInfo)) // Info question do not produce answer values
            {
                String[] values = answ.getAnswers(id) ;
                for (int i = 0 ; i < values.length ; i++)
                {
                    params.append('&') ;
                    // Each value is sent under ANSWER followed by the question id, e.g. question 7
                    // with values a and b gives &ANSWER7=a&ANSWER7=b.
                    params.append("ANSWER").append(id) ;
                    params.append('=') ;
                    params.append(URLEncoder.encode(values[i],"UTF-8")) ;
                }
            }
        }
        //add correct and score information to the parameters
        params.append('&') ;
        params.append("CORRECTCOUNT").append('=').append(URLEncoder.encode(String.valueOf(corrc),"UTF-8")) ;
        params.append('&') ;
        params.append("CORRECTTOTAL").append('=').append(URLEncoder.encode(String.valueOf(corrt),"UTF-8")) ;
        params.append('&') ;
        params.append("SCORECOUNT").append('=').append(URLEncoder.encode(String.valueOf(scorec),"UTF-8")) ;
        params.append('&') ;
        params.append("SCORETOTAL").append('=').append(URLEncoder.encode(String.valueOf(scoret),"UTF-8")) ;
        return params.toString() ;
    }
    public Result testJSP(ConclusionExecutor exec)
    {
        try
        {
            return new JSPResult(sendRequest(exec,"TEST=true")) ;
        } catch (Exception e)
        {
            e.printStackTrace() ;
            return new Result("Error: "+e.getMessage()) ;
        }
    }
    protected final Element sendRequest(ConclusionExecutor exec,String parameters) throws Exception
    {
        if (jspurlstr == null || !jsppattern.matcher(jspurlstr).matches())
        {
            throw new Exception("no JSP") ;
        }
        HttpURLConnection connection = exec.getURL(jspurlstr);
        if (connection == null)
            throw new Exception("no connection") ;
        connection.setDoInput(true) ;
        connection.setDoOutput(true) ;
        connection.setUseCaches(false) ;
        try
        {
            connection.setRequestMethod("POST") ;
        }
        catch (Exception e)
        {
            // A failure here is only printed, and the request continues with the connection's
            // current method.
            e.printStackTrace() ;
        }
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded") ;
            
        int contentLength = parameters.length() ;
        if (contentLength > 0)
        {
            connection.setRequestProperty("Content-Length",String.valueOf(contentLength)) ;
            
            BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream(),contentLength) ;
            for (int i = 0 ; i < contentLength ; i++)
                out.write(0xFF & parameters.charAt(i)) ;
            out.flush() ;
        }
    
        // Create the XML document from the HTTP answer, without resolving external entities
        SAXBuilder builder = new SAXBuilder() ;
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false) ;
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false) ;
        // The reply must be well-formed XML or build throws, which execute and testJSP turn into
        // an error Result.
        return builder.build(connection.getInputStream()).getRootElement() ;
    }
    
    protected static class JSPResult extends Result
    {
        private Element message ;
        /**
         * Ids from the reply's links element; stays null when the reply has none.
         */
        private HashSet<Integer> refs ;
        
        JSPResult(Element xml)
        {
            message = xml.getChild("message") ;
            // A reply without a message element yields an empty one.
            if (message == null)
                message = new Element("message") ;
            if (xml.getChild("links") != null)
            {
                refs = new HashSet<Integer>() ;
                for (Element e: (List<Element>)xml.getChild("links").getChildren("link"))
                {
                    String id = e.getAttributeValue("id") ;
                    if (id != null)
                    {
                        try
                        {
                            // Ids that are not integers are skipped.
                            refs.add(Integer.valueOf(id)) ;
                        } catch (NumberFormatException n) {}
                    }
                }
            }
        }
        
        public Element getMessage()
        {
            return message ;
        }
        
        public Set<Integer> getReferences()
        {
            return refs ;
        }
    }
}
