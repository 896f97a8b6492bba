/*
 * Checks that SortedOutputter writes attributes in name order with a namespace declaration just
 * before its prefixed attribute, and that the expanded setting puts each attribute and closing
 * bracket on its own line under the pretty format but not the raw one.
 */
package be.belvino.util.jdom;

import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.junit.Test;

public class SortedOutputterTest {

    @Test
    public void sortsAttributesAndExpandsThemOneALine() {
        Element e = new Element("a").setAttribute("z", "1").setAttribute("b", "2").setAttribute("m", "3", Namespace.getNamespace("x", "urn:x"));
        e.addContent(new Element("c").setText("t")).addContent(new Element("d"));
        // The default constructor writes one line, with x:m sorted between b and z.
        assertEquals("<a b=\"2\" xmlns:x=\"urn:x\" x:m=\"3\" z=\"1\"><c>t</c><d /></a>", new SortedOutputter().outputString(e));

        SortedOutputter expanded = new SortedOutputter(Format.getPrettyFormat().setLineSeparator("\n"));
        expanded.setAttributesExpanded(true);
        // Elements without attributes, like c and d, still get their closing bracket on a new
        // line.
        assertEquals("<a\n  b=\"2\"\n  xmlns:x=\"urn:x\"\n  x:m=\"3\"\n  z=\"1\"\n>\n  <c\n  >\n    t\n  </c>\n  <d\n   />\n</a>",
            expanded.outputString(e));

        SortedOutputter raw = new SortedOutputter(Format.getRawFormat());
        raw.setAttributesExpanded(true);
        // Output matches the default constructor's string.
        assertEquals("<a b=\"2\" xmlns:x=\"urn:x\" x:m=\"3\" z=\"1\"><c>t</c><d /></a>", raw.outputString(e));
    }
}
