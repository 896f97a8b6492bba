/*
 * Stores the answers through a JSP request. It climbs the sequence parents to the enclosing
 * SequenceDocument and sends the request built by the parent class. Unless the reply's "store"
 * child reads "false", named "datas" entries are copied into the answers, which are then saved
 * through the executor's QCM under the document id. The returned id can optionally be recorded
 * under storeidname. The result marks its message with stored and storeId attributes.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.sequence.Sequence;
import be.belvino.qcm.sequence.SequenceDocument;

import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class ConclusionStore extends ConclusionJSP
{

	private String storeidname;

	public ConclusionStore(Sequence seq)
	{
		super(seq);
	}

	public ConclusionStore(Element xml, Sequence seq)
	{
		super(xml, seq);
		storeidname = xml.getAttributeValue("storeidname");
	}

	public boolean allowMultipleExecute()
	{
		return false;
	}

	public String getStoreIdName()
	{
		return storeidname;
	}

	public void setStoreIdName(String storeidname)
	{
		this.storeidname = storeidname;
	}

	public Element saveXML()
	{
		Element e = super.saveXML();
		if (storeidname != null)
		{
			e.setAttribute("storeidname", storeidname);
		}
		return e;
	}

	public Result execute(final AnswerList answers, final ConclusionExecutor executor)
	{

		Map map = executor.getOtherParameters();
		
		Sequence seq = getSequence();
		
		// Walks up until a SequenceDocument is found, since its id is the key the answers are
		// stored under. Running out of parents gives an error Result.
		while (!(seq instanceof SequenceDocument))
		{
			seq = seq.getParent();
			if (seq == null)
			{
				return new Result("Error: Missing SequenceDocument, cannot get document id.");
			}
		}
		
		try
		{
			Element root;
			try
			{
				root = this.sendRequest(executor, this.generateParameters(answers, executor, map));
			}
			catch (Exception ex)
			{
				// A failed request leaves an empty root with no "store" child, so the answers are
				// still stored.
				root = new Element("result");
			}
			
			// Only the exact text "false" cancels storing, and it returns storeid -1 with the
			// reply as is.
			if ((root.getChild("store")!= null) && ("false".equals(root.getChild("store").getText())))
			{
				return new ConclusionResult(root, -1);
			}
			
			Element datas = root.getChild("datas");
			if (datas != null)
			{
				for (Iterator it = datas.getChildren("data").iterator(); it.hasNext();)
				{
					Element elm = (Element) it.next();
					if (elm.getAttributeValue("name") != null)
						answers.putAdditionnalData(elm.getAttributeValue("name"), elm.getText());
				}
			}
			// Reply data is merged before this call, so it is part of the answers passed to
			// putAnswers.
			int aid = executor.getQCM().putAnswers(((SequenceDocument)seq).getId(), answers);
			
			if (storeidname != null)
			{
				// The id is only known after putAnswers returns, so it is added to the answers
				// afterwards.
				answers.putAdditionnalData(storeidname, String.valueOf(aid));
			}
			
			return new ConclusionResult(root, aid);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any failure here, including the store itself, yields an error result with storeid
			// -1.
			return new ConclusionResult("Error: " + ex, -1);
		}
	}


	private static class ConclusionResult extends JSPResult
	{

		private final int storeid;
	
		ConclusionResult(Element xml, int storeid)
		{
			super(xml);
			this.storeid = storeid;
		}
	
		ConclusionResult(String error, int storeid)
		{
			// The error text is wrapped as result/message/p, the same shape a successful reply
			// has.
			this(new Element("result").addContent(new Element("message").addContent(new Element("p").setText(error))), storeid);
		}
	
		public Element getMessage()
		{
			Element e = super.getMessage();
			// Example: storeid 42 gives stored="true" and storeId="42". A storeid of -1 gives
			// stored="false" and removes any storeId carried over from the reply.
			if (storeid >= 0)
			{
				e.setAttribute("stored", "true");
				e.setAttribute("storeId", String.valueOf(storeid));
			}
			else
			{
				e.setAttribute("stored", "false");
				e.removeAttribute("storeId");
			}
			return e;
		}
	}

}
