/*
 * Host callbacks a conclusion uses while executing: HTTP connections, library documents by id,
 * session id, the QCM, extra parameters and page dispatch.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.InterfaceQCM;

import java.net.HttpURLConnection;
import java.util.Map;

import org.jdom.Document;

public interface ConclusionExecutor
{
    public HttpURLConnection getURL(String u) ;
    public Document getDocument(int idd) throws Exception ;
    public String getAtomsSessionId() ;
    public InterfaceQCM getQCM() ;
    public Map<String,String[]> getOtherParameters() ;
    public String dispatch(String page,Map<String,Object> object) ;
}
