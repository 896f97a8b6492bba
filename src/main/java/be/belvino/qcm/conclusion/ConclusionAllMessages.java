/*
 * Collects, for every sequence in the tree, a copy of the message of each plain ConclusionMessage
 * that the state marks as done and whose message type passes the filter. Questions contribute
 * nothing.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.question.Question;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.qcm.sequence.SequenceState;
import be.belvino.util.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class ConclusionAllMessages extends ConclusionAll {
	public ConclusionAllMessages(Element e, Sequence sequ) {
		super(e, sequ);
	}

	public ConclusionAllMessages(Sequence sequ) {
		super(sequ);
	}

	@Override
	protected Element addQuestion(AnswerList state,Question q) {
		return null;
	}

	@Override
	protected Collection<Element> addConclusions(AnswerList state,Sequence target) {
		// No conclusions returns null, so nothing is added; if conclusions exist but none match,
		// the list is empty.
		int nC=target.getConclusionCount();
		if(nC>0) {
			// The cast relies on execute calling this only with a SequenceState.
			SequenceState s=(SequenceState)state;
			List<Element> messages=new ArrayList<Element>();
			for(int i=0;i<nC;++i) {
				Conclusion cr=target.getconclusion(i);
				// only exact ConclusionMessage instances, subclasses are excluded
				if(ConclusionMessage.class.equals(cr.getClass()) && s.isConclusionDone(cr.getConclusionId()) && isTypeAllowed(StringHelper.getStringNotNull(((ConclusionMessage)cr).getMessageType()))) {
					// The message is cloned because a JDOM element can have only one parent; the
					// conclusion keeps its own copy.
					Element message=(Element)((ConclusionMessage)cr).getMessage().clone();
				    String messageType=((ConclusionMessage)cr).getMessageType();
				    // A null type is filtered as the empty string, but no attribute is written for
				    // it.
				    if(messageType!=null) {
				        message.setAttribute("type", messageType);
				    }				    
					messages.add(message);
				}
			}
			return messages;
		}
		return null;
	}
}
