/*
 * Holds one required code value plus a non-negative importance, either built from a bare value or
 * read from an XML element's "code" and "importance" attributes and written back the same way by
 * saveXML. Equality and hashing use the code alone, while sorting puts higher importance first and
 * then orders by code.
 */
package be.belvino.qcm.question;

import be.belvino.util.StringHelper;

import org.jdom.Element;

/**
 * An answer holding a single code value with an importance.
 */

public final class SingleValueAnswer extends LabelAnswer implements Comparable<SingleValueAnswer> {

    private final String value;
    private int importance;

    public SingleValueAnswer(String value) {
        if (value == null)
            throw new NullPointerException("value may not be null");
        this.value = value;
    }

    public SingleValueAnswer(Element element) {
        super(element);
        value = element.getAttributeValue("code");
        if (value == null)
            throw new NullPointerException("Missing code attribute");
        importance = StringHelper.parseInt(element.getAttributeValue("importance"), 0);
        // A negative parsed importance is clamped to zero, so it keeps the same lower bound that
        // setImportance enforces.
        if (importance < 0)
            importance = 0;
    }

    protected SingleValueAnswer clone() {
        return (SingleValueAnswer) super.clone();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SingleValueAnswer))
            return false;
        return value.equals(((SingleValueAnswer) obj).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    /**
     * Example: importance 2 with "b" sorts before importance 1 with "a", and at equal importance
     * "a" sorts before "b".
     */
    public int compareTo(SingleValueAnswer a) {
        if (importance > a.importance)
            return -1;
        if (importance < a.importance)
            return 1;
        return value.compareTo(a.value);
    }

    public String getValue() {
        return value;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        if (importance < 0)
            throw new IllegalArgumentException("importance must be >=0");
        this.importance = importance;
    }

    public String toString() {
        // With importance 3 and code "x" this gives "(3) x"; with importance 0 it gives "x".
        if (importance > 0)
            return "(" + importance + ") " + value;
        else
            return value;
    }

    public Element saveXML() {
        Element element = super.saveXML();

        element.setAttribute("code", value);
        // Zero is omitted, matching the default of 0 that the element constructor passes when
        // reading.
        if (importance > 0)
            element.setAttribute("importance", String.valueOf(importance));
        return element;
    }
}
