package io.github.selnovo.aru.prism.prison;

import static io.github.selnovo.aru.prism.prison.OwnAnnotationPrismsTest.names;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs 43-60: the prisms of Jakarta XML Binding's annotations, each read off a source that javac compiled.
 */
class JakartaXmlBindPrismsTest {

    private static final String PKG = "package p;\nimport jakarta.xml.bind.annotation.*;\nimport jakarta.xml.bind.annotation.adapters.*;\n";

    private static final String ADAPTER = "public class Adapter extends XmlAdapter<String, Integer> {\n"
            + "  public Integer unmarshal(String s) { return null; } public String marshal(Integer i) { return null; } }\n";

    @Test
    void xmlAccessorOrderReadsItsOrder() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL) class A {} @XmlAccessorOrder class B {}");
        XmlAccessorOrderPrism written = XmlAccessorOrderPrism.getInstanceOn(javac.type("p.A"));
        assertTrue(written.isValid);
        assertEquals("ALPHABETICAL", written.value());
        assertEquals("UNDEFINED", XmlAccessorOrderPrism.getInstanceOn(javac.type("p.B")).value());
    }

    @Test
    void xmlAttributeReadsNameFlagAndNamespace() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @XmlAttribute(name = \"id\", required = true) int id; }");
        XmlAttributePrism attribute = XmlAttributePrism.getInstanceOn(javac.member("p.C", "id"));
        assertTrue(attribute.isValid);
        assertEquals("id", attribute.name());
        assertTrue(attribute.required());
        assertEquals("##default", attribute.namespace());
    }

    @Test
    void xmlElementReadsEveryMember() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "class C { @XmlElement(name = \"e\", nillable = true, type = Integer.class) Number n; }");
        XmlElementPrism element = XmlElementPrism.getInstanceOn(javac.member("p.C", "n"));
        assertTrue(element.isValid);
        assertEquals("e", element.name());
        assertTrue(element.nillable());
        assertFalse(element.required());
        assertEquals("##default", element.namespace());
        assertEquals("\u0000", element.defaultValue());
        assertEquals("java.lang.Integer", element.type().toString());
    }

    @Test
    void xmlElementRefReadsEveryMember() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "class C { @XmlElementRef(name = \"r\", type = C.class) Object o; }");
        XmlElementRefPrism ref = XmlElementRefPrism.getInstanceOn(javac.member("p.C", "o"));
        assertTrue(ref.isValid);
        assertEquals("r", ref.name());
        assertEquals("p.C", ref.type().toString());
        assertEquals("", ref.namespace());
        assertTrue(ref.required());
    }

    @Test
    void xmlElementRefsWrapsEachRef() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "class C { @XmlElementRefs({@XmlElementRef(name = \"a\", type = A.class), @XmlElementRef(name = \"b\", type = B.class)})\n"
                + "  Object o; }\nclass A {} class B {}");
        XmlElementRefsPrism refs = XmlElementRefsPrism.getInstanceOn(javac.member("p.C", "o"));
        assertTrue(refs.isValid);
        assertEquals(List.of("a", "b"), refs.value().stream().map(XmlElementRefPrism::name).toList());
        assertEquals("p.B", refs.value().get(1).type().toString());
    }

    @Test
    void xmlElementWrapperReadsEveryMember() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "class C { @XmlElementWrapper(name = \"items\", required = true) java.util.List<String> items; }");
        XmlElementWrapperPrism wrapper = XmlElementWrapperPrism.getInstanceOn(javac.member("p.C", "items"));
        assertTrue(wrapper.isValid);
        assertEquals("items", wrapper.name());
        assertTrue(wrapper.required());
        assertFalse(wrapper.nillable());
        assertEquals("##default", wrapper.namespace());
    }

    @Test
    void xmlElementsWrapsEachElement() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "class C { @XmlElements({@XmlElement(name = \"s\", type = String.class), @XmlElement(name = \"i\", type = Integer.class)})\n"
                + "  Object v; }");
        XmlElementsPrism elements = XmlElementsPrism.getInstanceOn(javac.member("p.C", "v"));
        assertTrue(elements.isValid);
        assertEquals(List.of("s", "i"), elements.value().stream().map(XmlElementPrism::name).toList());
        assertEquals("java.lang.Integer", elements.value().get(1).type().toString());
    }

    @Test
    void xmlEnumReadsItsValueType() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "@XmlEnum(Integer.class) enum A { X } @XmlEnum enum B { Y }");
        XmlEnumPrism written = XmlEnumPrism.getInstanceOn(javac.type("p.A"));
        assertTrue(written.isValid);
        assertEquals("java.lang.Integer", written.value().toString());
        assertEquals("java.lang.String", XmlEnumPrism.getInstanceOn(javac.type("p.B")).value().toString());
    }

    @Test
    void xmlEnumValueReadsItsValue() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "enum E { @XmlEnumValue(\"one\") ONE }");
        XmlEnumValuePrism value = XmlEnumValuePrism.getInstanceOn(javac.member("p.E", "ONE"));
        assertTrue(value.isValid);
        assertEquals("one", value.value());
    }

    @Test
    void xmlJavaTypeAdapterReadsAdapterAndType() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + ADAPTER
                + "class C { @XmlJavaTypeAdapter(Adapter.class) Integer a; }");
        XmlJavaTypeAdapterPrism adapter = XmlJavaTypeAdapterPrism.getInstanceOn(javac.member("p.C", "a"));
        assertTrue(adapter.isValid);
        assertEquals("p.Adapter", adapter.value().toString());
        assertEquals("jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter.DEFAULT", adapter.type().toString());
    }

    @Test
    void xmlJavaTypeAdaptersWrapsEachAdapterOnAPackage() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + ADAPTER,
                "@XmlJavaTypeAdapters({@XmlJavaTypeAdapter(value = p.Adapter.class, type = Integer.class)})\n"
                        + "package q;\nimport jakarta.xml.bind.annotation.adapters.*;");
        XmlJavaTypeAdaptersPrism adapters = XmlJavaTypeAdaptersPrism.getInstanceOn(javac.pkg("q"));
        assertTrue(adapters.isValid);
        assertEquals(1, adapters.value().size());
        assertEquals("p.Adapter", adapters.value().get(0).value().toString());
        assertEquals("java.lang.Integer", adapters.value().get(0).type().toString());
    }

    @Test
    void xmlNsReadsPrefixAndUri() {
        InMemoryJavac javac = InMemoryJavac.compile(SCHEMA);
        XmlNsPrism ns = XmlSchemaPrism.getInstanceOn(javac.pkg("q")).xmlns().get(0);
        assertTrue(ns.isValid);
        assertEquals("x", ns.prefix());
        assertEquals("urn:x", ns.namespaceURI());
    }

    @Test
    void xmlRootElementReadsNameAndNamespace() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "@XmlRootElement(name = \"r\") class C {}");
        XmlRootElementPrism root = XmlRootElementPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(root.isValid);
        assertEquals("r", root.name());
        assertEquals("##default", root.namespace());
    }

    private static final String SCHEMA = "@XmlSchema(namespace = \"urn:x\", elementFormDefault = XmlNsForm.QUALIFIED,\n"
            + "  xmlns = {@XmlNs(prefix = \"x\", namespaceURI = \"urn:x\"), @XmlNs(prefix = \"y\", namespaceURI = \"urn:y\")})\n"
            + "package q;\nimport jakarta.xml.bind.annotation.*;";

    @Test
    void xmlSchemaReadsAPackageWithItsNamespaces() {
        InMemoryJavac javac = InMemoryJavac.compile(SCHEMA);
        XmlSchemaPrism schema = XmlSchemaPrism.getInstanceOn(javac.pkg("q"));
        assertTrue(schema.isValid);
        assertEquals("urn:x", schema.namespace());
        assertEquals("QUALIFIED", schema.elementFormDefault());
        assertEquals("UNSET", schema.attributeFormDefault());
        assertEquals("##generate", schema.location());
        assertEquals(List.of("x", "y"), schema.xmlns().stream().map(XmlNsPrism::prefix).toList());
    }

    @Test
    void xmlSeeAlsoReadsItsTypes() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "@XmlSeeAlso({A.class, B.class}) class C {} class A {} class B {}");
        XmlSeeAlsoPrism seeAlso = XmlSeeAlsoPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(seeAlso.isValid);
        assertEquals(List.of("p.A", "p.B"), names(seeAlso.value()));
    }

    @Test
    void xmlTransientMarksAField() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @XmlTransient int cache; int kept; }");
        assertTrue(XmlTransientPrism.getInstanceOn(javac.member("p.C", "cache")).isValid);
        assertFalse(XmlTransientPrism.isPresent(javac.member("p.C", "kept")));
    }

    @Test
    void xmlTypeReadsEveryMember() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "@XmlType(name = \"t\", propOrder = {\"a\", \"b\"}) class C {}");
        XmlTypePrism type = XmlTypePrism.getInstanceOn(javac.type("p.C"));
        assertTrue(type.isValid);
        assertEquals("t", type.name());
        assertEquals(List.of("a", "b"), type.propOrder());
        assertEquals("##default", type.namespace());
        assertEquals("jakarta.xml.bind.annotation.XmlType.DEFAULT", type.factoryClass().toString());
        assertEquals("", type.factoryMethod());
    }

    @Test
    void xmlValueMarksAField() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @XmlValue String text; String other; }");
        assertTrue(XmlValuePrism.getInstanceOn(javac.member("p.C", "text")).isValid);
        assertFalse(XmlValuePrism.isPresent(javac.member("p.C", "other")));
    }
}
