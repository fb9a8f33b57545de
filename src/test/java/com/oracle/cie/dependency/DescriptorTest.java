/*
 * Checks that the descriptor classes read a dependency element through a DomDataHandler and that
 * their setters write into that same DOM. The first test edits a parsed descriptor and serializes
 * the root to compare the exact XML. The second test pins down which parts of a reference count
 * for equality.
 */
package com.oracle.cie.dependency;

import static com.oracle.cie.dependency.Fixtures.element;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.common.dao.DomDataHandler;
import com.oracle.cie.dependency.dao.ConditionalOp;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.dao.VersionRange;

import java.io.StringWriter;
import java.util.Collections;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class DescriptorTest {

    /**
     * Any element name works here: the equality test wraps both requires and conflicts elements
     * this way.
     */
    private static DependencyRef ref(String xml) throws Exception {
        return new DependencyRef(new DomDataHandler(element(xml)));
    }

    /**
     * Drops the XML declaration so the whole expected element can be compared as a single string.
     */
    private static String xml(Element element) throws Exception {
        StringWriter out = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }

    @Test
    void descriptorReadAndEdited() throws Exception {
        // A top-level requires with a version, and an and with id x holding requires b and an or
        // whose default is c.
        Element root = element("<dependency><requires name='a' version='1.0'/>" +
                               "<and id='x'><requires name='b'/><or id='o' default='c'><requires name='c'/></or></and>" +
                               "</dependency>");
        Dependency dep = new Dependency(new DomDataHandler(root));
        DependencyRef req = dep.getRequires();
        // A reference's text is its name and version, separated by a space.
        assertEquals("a 1.0", req.toString());
        assertTrue(req.isSetVersion());
        ConditionalOp and = dep.getAnd();
        assertEquals("x", and.getId());
        assertEquals("b", and.getRequires().get(0).getName());
        // getConditionalOr returns the or children of the and, so index 0 is the or with id o and
        // default c.
        assertEquals("c", and.getConditionalOr().get(0).getDefaultChoiceString());
        assertFalse(dep.isSetOr());
        assertFalse(dep.isSetConflicts());

        // a range from another document, its flags set both ways
        VersionRange range = ref("<requires><version-range min='1'/></requires>").getVersionRanges().get(0);
        // The range comes from another parsed document, but the expected XML below shows it stored
        // under root, so setVersionRanges must carry it into root's document.
        range.setMinInclusive(true);
        range.setMax("2");
        range.setMaxInclusive(false);
        req.setName("z");
        // Setting the version to null removes the attribute, so the serialized requires keeps only
        // its name.
        req.setVersion(null);
        req.setVersionRanges(Collections.singletonList(range));
        assertFalse(req.isSetVersion());
        // Read back through dep rather than req, so the values come from the DOM and not from the
        // range object that was passed in.
        VersionRange stored = dep.getRequires().getVersionRanges().get(0);
        assertTrue(stored.isMinInclusive());
        assertFalse(stored.isMaxInclusive());
        assertEquals("2", stored.getMax());

        // Emptying the requires list leaves the and's other child alone: its or is still there.
        and.setRequires(Collections.<DependencyRef>emptyList());
        assertTrue(and.getRequires().isEmpty());
        assertEquals(1, and.getOr().size());
        dep.setPomGen(true);
        assertTrue(dep.hasPomGen());
        // Setting the and to null removes the whole element, which is why the expected XML holds
        // only pom-gen and the requires.
        dep.setAnd(null);
        assertNull(dep.getAnd());
        // Attributes appear sorted by name in the expected text, so pom-gen and the range flags
        // must match that order.
        assertEquals("<dependency pom-gen=\"true\"><requires name=\"z\">" +
                     "<version-range max=\"2\" max-inclusive=\"false\" min=\"1\" min-inclusive=\"true\"/>" +
                     "</requires></dependency>", xml(root));
        dep.setRequires(null);
        assertFalse(dep.isSetRequires());
    }

    @Test
    void referencesEqualByNameAndVersion() throws Exception {
        // The reference carries a version range, and its equal below has none and a different
        // element name: only name and version are compared.
        DependencyRef ref = ref("<requires name='a' version='1'><version-range min='2'/></requires>");
        assertEquals(ref("<conflicts name='a' version='1'/>"), ref);
        assertEquals(ref("<conflicts name='a' version='1'/>").hashCode(), ref.hashCode());
        assertNotEquals(ref("<requires name='a'/>"), ref);
        // A different version makes the references unequal, just as a missing version does on the
        // line above.
        assertNotEquals(ref("<requires name='a' version='2'/>"), ref);
        // a blank version is not set
        assertFalse(ref("<requires name='a' version=' '/>").isSetVersion());
    }
}
