/*
 * Makes a snapshot of a Result: the message element is cloned and the reference ids are copied
 * into an unmodifiable set. A null set, which means all references, stays null.
 */
package be.belvino.qcm.conclusion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jdom.Element;

public class ResultCopy extends Result {

	private final Set<Integer> references;

	public ResultCopy(Result copy) {
		super((Element)copy.getMessage().clone());
		Set<Integer> refs = copy.getReferences();
		if (refs == null) {
			references = null;
		} else {
			// Copying first means later changes to the source set are not seen here.
			references = Collections.unmodifiableSet(new HashSet<Integer>(refs));
		}
	}

	public Set<Integer> getReferences() {
		return references;
	}
}
