/*
 * A reference is parsed from a link element's idd attribute and its optional condition, and
 * written back by saveXML. checkConstraints decides whether it applies to a set of answers.
 * DocumentList calls filterConstraints to drop constraints on questions that are no longer in the
 * sequence.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.constraint.Constraint;
import be.belvino.qcm.constraint.ConstraintQuestion;
import be.belvino.qcm.constraint.ConstraintValues;
import be.belvino.util.ATomsNamespaceHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * A link to a document by id, with optional constraints keyed by question id. Equality and hashCode
 * use the id while ordering uses the name, ignoring case, then the id.
 */
public class ListReference implements Cloneable, Comparable<ListReference>, ConstrainedObject {
	/**
	 * Set by callers such as category loading and getAllReferences. It is not written by saveXML.
	 */
	public String name;

	private int id;
	private HashMap<Integer, ConstraintQuestion> constraints;

	public ListReference(int id) {
		this.id = id;
		this.constraints = new HashMap<Integer, ConstraintQuestion>();
	}

	public ListReference(DocumentList list, Element linkdocument) throws NumberFormatException {
		// A missing or non-numeric idd throws NumberFormatException, which the DocumentList
		// constructors catch to skip that link.
		this(Integer.parseInt(linkdocument.getAttributeValue("idd")));
		Element cond = linkdocument.getChild("condition");
		if (cond != null) {
			for (Element el:(List<Element>) cond.getChildren("constraint")) {
				ConstraintQuestion constraint = (ConstraintQuestion)Constraint.createConstraint(el, list.getSequence());
				if (constraint != null) {
					this.constraints.put(new Integer(constraint.getQuestion().getId()), constraint);
				}
			}
		}
	}

	/**
	 * Constraints are cloned one by one, while the immutable name string is shared.
	 */
	public Object clone() {
		ListReference copy;
		try {
			copy = (ListReference)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		copy.constraints = new HashMap<Integer, ConstraintQuestion>();
		for (Map.Entry<Integer, ConstraintQuestion> entry: constraints.entrySet()) {
			copy.constraints.put(entry.getKey(), (ConstraintQuestion)entry.getValue().clone());
		}
		return copy;
	}

	/**
	 * A null name compares as the text "null". For example, null against "Nut" compares "null"
	 * with "nut", and 'l' comes before 't', so the null-named reference sorts first.
	 */
	public int compareTo(ListReference document) {
		String n1 = name;
		String n2 = document.name;
		if (n1 == null) {
			n1 = "null";
		}
		if (n2 == null) {
			n2 = "null";
		}
		int c = n1.compareToIgnoreCase(n2);
		return c != 0 ? c : Integer.compare(id, document.id);
	}

	public boolean equals(Object obj) {
		if (obj instanceof ListReference) {
			return id == ((ListReference)obj).id;
		}
		return false;
	}

	public int hashCode() {
		return id;
	}

	public int getId() {
		return id;
	}

	public void addConstraint(ConstraintValues constraint) {
		if (constraint == null) {
			throw new NullPointerException("Constraint cannot be null");
		}
		constraints.put(new Integer(constraint.getQuestion().getId()), constraint);
	}

	public Set<Integer> getConstraintQuestions() {
		return constraints.keySet();
	}

	public ConstraintValues getConstraint(int idq) {
		return (ConstraintValues)constraints.get(new Integer(idq));
	}

	public boolean hasConstraintFor(int idq) {
		return constraints.containsKey(new Integer(idq));
	}

	public boolean hasConstraint() {
		return !constraints.isEmpty();
	}

	public ConstraintValues removeConstraint(int idq) {
		return (ConstraintValues)constraints.remove(new Integer(idq));
	}

	void filterConstraints(Set<Integer> questions) {
		for (Iterator<Integer> iter = constraints.keySet().iterator(); iter.hasNext(); ) {
			Integer id = iter.next();
			if (!questions.contains(id)) {
				iter.remove();
			}
		}
	}

	public String toString() {
		return name + " (" + id + ")";
	}

	public Element saveXML() {
		Element linkdocument = new Element("link");
		String idd = String.valueOf(id);
		linkdocument.setAttribute("idd", idd);
		linkdocument.setAttribute("atoms_idd", idd);
		// The id is written three ways: as idd, as atoms_idd, and as idd in
		// ATomsNamespaceHelper.NAMESPACE.
		linkdocument.setAttribute("idd", idd, ATomsNamespaceHelper.NAMESPACE);
		if (!constraints.isEmpty()) {
			Element condition = new Element("condition");
			for (Map.Entry<Integer, ConstraintQuestion> entry: constraints.entrySet()) {
				Element question = entry.getValue().saveXML();
				question.setAttribute("question", entry.getKey().toString());
				condition.addContent(question);
			}
			linkdocument.addContent(condition);
		}
		return linkdocument;
	}

	/**
	 * Every constraint's question must have an answer and pass. An unanswered question rejects the
	 * reference, and a reference with no constraints always matches.
	 */
	public boolean checkConstraints(AnswerList answers) {
		if (constraints.isEmpty()) {
			return true;
		}
		for (Map.Entry<Integer, ConstraintQuestion> c: constraints.entrySet()) {
			Integer idq = c.getKey();
			if (!answers.hasAnswerFor(idq)) {
				return false;
			}
			if (!c.getValue().checkConstraint(answers.getAnswers(idq.intValue()))) {
				return false;
			}
		}
		return true;
	}
}
