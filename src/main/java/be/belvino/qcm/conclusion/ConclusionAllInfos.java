/*
 * Lists the info questions that the state has answered, one "question" element per info holding
 * its id, type and a copy of its label. Each kind of info is checked against the selected types;
 * this class adds no conclusions.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.question.Question;
import be.belvino.qcm.question.QuestionInfo;
import be.belvino.qcm.question.QuestionInfoMedia;
import be.belvino.qcm.question.QuestionInfoType;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.StringHelper;

import java.util.Collection;

import org.jdom.Element;

public class ConclusionAllInfos extends ConclusionAll {
	public ConclusionAllInfos(Element e, Sequence sequ) {
		super(e, sequ);
	}

	public ConclusionAllInfos(Sequence sequ) {
		super(sequ);
	}

	@Override
	protected Element addQuestion(AnswerList state,Question q) {
		if(q instanceof QuestionInfo) {
			// Unanswered infos are dropped before any element is built.
			if(!state.hasAnswerFor(q.getId())) return null;
			QuestionInfo info=(QuestionInfo)q;
			Element q_element=new Element("question").setAttribute("idd", String.valueOf(info.getId())).setAttribute("type", info.getType());
			q_element.addContent((Element)info.getLabel().clone());
			// Media infos are filtered under "media", typed infos under their own info type, and
			// all other infos under "DEFAULT". For example, with selected types {"media"}, a typed
			// info whose type is "video" returns null.
			if(info instanceof QuestionInfoMedia) {
				if(!isTypeAllowed("media")) return null;
				Integer mid=((QuestionInfoMedia)info).getMediaID();
				// A null media ID leaves the question listed without any media element.
				if(mid!=null) {
					// A media without a name is listed without the attribute.
					Element media=new Element("media").setAttribute("id", mid.toString());
					String name=((QuestionInfoMedia)info).getMediaName();
					if(name!=null) media.setAttribute("name", name);
					q_element.addContent(media.setAttribute("type", "MM"));
				}
			} else if(info instanceof QuestionInfoType) {
				String infoType=StringHelper.getStringNotNull(((QuestionInfoType)info).getInfoType());
				if(!isTypeAllowed(infoType)) return null;
				q_element.addContent(new Element("type").setText(infoType));
			} else {
				if(!isTypeAllowed("DEFAULT")) return null;
			}
			return q_element;
		}
		return null;
	}

	@Override
	protected Collection<Element> addConclusions(AnswerList state,Sequence target) {
		return null;
	}
}
