/*
 * Builds a conclusion result by walking the parent sequence's whole document tree depth-first,
 * mirroring each nested sequence as a "sequence" element. Subclasses decide through addQuestion
 * and addConclusions what each question and each sequence's conclusions contribute. A set of
 * selected type strings filters that output: it is read from "type" children and written back by
 * saveXML, and when it is empty every type passes.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.question.Question;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.qcm.sequence.SequenceDocument;
import be.belvino.qcm.sequence.SequenceNode;
import be.belvino.qcm.sequence.SequenceState;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

abstract class ConclusionAll extends Conclusion {

	private Set<String> types=new HashSet<String>();
	
	public ConclusionAll(Element e, Sequence sequ) {
		super(e, sequ);
		for(Element i:(List<Element>)e.getChildren("type")) {
			this.types.add(i.getTextTrim());
		}
	}
	
	public ConclusionAll(Sequence sequ) {
		super(sequ);
	}

	/**
	 * super.clone is shallow, so the type set is copied; otherwise the clone and the original
	 * would edit one shared set.
	 */
	public ConclusionAll clone() {
		ConclusionAll cr=(ConclusionAll)super.clone();
		cr.types=new HashSet<String>(this.types);
		return cr;
	}

	public String[] getSelectedTypes() {
		return types.toArray(new String[types.size()]);
	}

	public boolean isTypeSelected(String type) {
		return types.contains(type);
	}

	public void setSelectedTypes(Collection<String> types) {
		this.types.clear();
		if(types!=null) {
			this.types.addAll(types);
		}
	}
	
	protected boolean isTypeAllowed(String type) {
		return types.isEmpty() || types.contains(type);
	}

	public Element saveXML() {
		Element e=super.saveXML();
		for(String t:this.types) {
			e.addContent(new Element("type").setText(t));
		}
		return e;
	}

	/**
	 * getSequence() is dereferenced here, so a parent sequence is required. A missing document or
	 * an answer list that is not a SequenceState still yields a Result, holding a single
	 * explanatory paragraph.
	 */
	public final Result execute(AnswerList answerlist,ConclusionExecutor controller) {
		Element result=new Element("message");

		SequenceDocument target=this.getSequence().getSequenceDocument();
		if(target==null) {
			result.addContent(new Element("p").setText("No root sequence"));
		} else if(!(answerlist instanceof SequenceState)) {
			result.addContent(new Element("p").setText("Not called with a SequenceState"));
		} else {
			result.addContent(searchSequence(answerlist, target));
		}

		return new Result(result);
	}

	private Element searchSequence(AnswerList state,Sequence target) {
		Element sequence=new Element("sequence");
		sequence.setAttribute("name", target.getName());
		if(target.getType()!=null) {
			sequence.setAttribute("type", target.getType());
		}
		// Nodes are visited in index order, so the output keeps document order. Nested sequences
		// recurse, and nodes that are neither sequences nor questions are skipped.
		int nchilds=target.getNodeCount();
		for(int i=0;i<nchilds;++i) {
			SequenceNode node=target.getNode(i);
			if(node instanceof Sequence) {
				sequence.addContent(searchSequence(state, (Sequence)node));
			} else if(node instanceof Question) {
				Element child=addQuestion(state, (Question)node);
				if(child!=null) sequence.addContent(child);
			}
		}

		// Conclusions are appended after all child nodes; a null collection adds nothing.
		Collection<Element> conclusionsEl=addConclusions(state, target);
		if(conclusionsEl!=null) {
			sequence.addContent(conclusionsEl);
		}

		return sequence;
	}

	protected abstract Element addQuestion(AnswerList state,Question q);

	protected abstract Collection<Element> addConclusions(AnswerList state,Sequence target);
}
