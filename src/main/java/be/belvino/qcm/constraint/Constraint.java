package be.belvino.qcm.constraint;

import be.belvino.qcm.conclusion.AnswerList;
import be.belvino.qcm.sequence.Sequence;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;

/**
 * Constraint that an AnswerList must satisfy for a sequence
 */
public abstract class Constraint implements Cloneable {

    /**
     * Registry of constraint classes keyed by their short name. saveXML writes the same name as
     * the "type" attribute, so createConstraint can find the class again when the XML is read
     * back.
     */
    private static Map<String, Class<? extends Constraint>> constraints = new ConcurrentHashMap<>();

    /**
     * add standard Constraints
     */
    static {
        addConstraint(ConstraintValues.class);
        addConstraint(ConstraintAnswerCount.class);
        addConstraint(ConstraintCorrectAnswerCount.class);

    }

    static void addConstraint(Class<? extends Constraint> c) {
        if (Constraint.class.isAssignableFrom(c)) {
            // A second class with the same short name replaces the first one registered.
            constraints.put(Constraint.getConstraintName(c), c);
        }
    }

    public static Set<String> getknownConstraints() {
        return constraints.keySet();
    }

    /**
     * The sequence to which the score of this constraint must be checked.
     */
    private Sequence sequence;


    public Constraint(Sequence parent) {
        sequence = parent;
    }

    public Constraint(Element xml, Sequence parent) throws Exception {
        this(parent);
    }

    /**
     * Create a constraint from XML
     * <p>
     * Use Reflection to create constraints...
     *
     * @param xml constraint in xml format
     * @return the constraint, or null when it could not be created
     */
    public static Constraint createConstraint(Element xml, Sequence parent) {
        // A missing or unregistered type makes the lookup or the constructor lookup throw. The
        // exception is caught below, so the caller gets null instead.
        String type = xml.getAttributeValue("type");
        try {
            Class<?> clazz = constraints.get(type);
            // Every registered class needs a constructor taking (Element, Sequence).
            // getDeclaredConstructor also finds non-public ones, such as the package-private one
            // in ConstraintValues.
            Constructor<?> ctor = clazz.getDeclaredConstructor(new Class[]{Element.class, Sequence.class});
            return (Constraint) ctor.newInstance(xml, parent);
        } catch (Exception e) {
            System.err.println("type: " + type);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Create an empty constraint of the given type
     * <p>
     * Use Reflection to create constraints...
     *
     * @param id name of the constraint type
     * @return the constraint, or null when it could not be created
     */
    public static Constraint createConstraint(String id, Sequence parent) {
        try {
            Class<?> clazz = constraints.get(id);
            // Every registered class also needs a constructor taking only (Sequence).
            Constructor<?> ctor = clazz.getDeclaredConstructor(new Class[]{Sequence.class});
            return (Constraint) ctor.newInstance(parent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * get sequence to which the constraint pertains
     */
    public Sequence getSequence() {
        return sequence;
    }

    /**
     * set sequence to which the constraint now pertains
     */
    public void setSequence(Sequence s) {
        sequence = s;
    }

    /**
     * Make a copy of this constraint
     */

    public Object clone() {
        try {
            // This is a shallow copy, so the clone shares the same Sequence. Subclasses that hold
            // collections replace them in their own clone.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * check AnswerList for constraint
     *
     * @return true if constraint was satisfied
     */
    public abstract boolean checkConstraint(AnswerList answers);

    /**
     * return xml-element for this Constraintobject
     */
    public Element saveXML() {
        Element e = new Element("constraint");
        // This type value is the registry key, so createConstraint can rebuild the right class.
        e.setAttribute("type", getConstraintName());
        return e;
    }

    /**
     * Name of constraint class
     */
    private String getConstraintName() {
        return getConstraintName(getClass());
    }

    /**
     * Create id of constraint class
     */
    private static String getConstraintName(Class<? extends Constraint> c) {
        String name = c.getName();
        // Drops the package and lowercases the rest, then strips the 10 characters of
        // "constraint". For example, be.belvino.qcm.constraint.ConstraintAnswerCount gives
        // "constraintanswercount", then "answercount".
        name = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (name.startsWith("constraint")) {
            name = name.substring(10);
        }
        return name;
    }

    /**
     * return description of this node so user can understand the constraint
     */
    public abstract String toString();

}
