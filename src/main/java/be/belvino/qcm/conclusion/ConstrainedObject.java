/*
 * Contract for objects holding constraint values keyed by question id: add, look up, test, remove,
 * and list the constrained questions.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.constraint.ConstraintValues;

import java.util.Set;

public interface ConstrainedObject
{

	public void addConstraint(ConstraintValues values);

	public Set<Integer> getConstraintQuestions();

	public ConstraintValues getConstraint(int qid);

	public boolean hasConstraintFor(int qid);

	public ConstraintValues removeConstraint(int qid);

}
