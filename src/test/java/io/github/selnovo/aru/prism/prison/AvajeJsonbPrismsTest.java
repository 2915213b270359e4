/*
 * Checks, one test per prism, that each avaje-jsonb prism reads the values written on a source
 * compiled in memory, and the defaults where nothing is written. Each test compiles with
 * InMemoryJavac.compile, which throws an AssertionError on any compile error. It then picks the
 * annotated element by type name, or by type and member name, and asserts on isValid, on the
 * accessor values, or on isPresent for marker annotations.
 */
package io.github.selnovo.aru.prism.prison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs 32-42: the prisms of avaje-jsonb's annotations, each read off a source that javac compiled.
 */
class AvajeJsonbPrismsTest {

    /**
     * With package p, InMemoryJavac files each source as p/<first type>.java, so types are looked
     * up as p.A, p.C and so on. The wildcard import resolves Json and CustomAdapter.
     */
    private static final String PKG = "package p;\nimport io.avaje.jsonb.*;\n";

    @Test
    void jsonReadsNamingTypePropertyAndKeys() {
        // A writes naming and B writes nothing, so B shows the defaults the prism is expected to
        // give. Enum values come back as the constant's name.
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@Json(naming = Json.Naming.LowerUnderscore) class A {} @Json class B {}");
        JsonBPrism written = JsonBPrism.getInstanceOn(javac.type("p.A"));
        assertTrue(written.isValid);
        assertEquals("LowerUnderscore", written.naming());
        JsonBPrism bare = JsonBPrism.getInstanceOn(javac.type("p.B"));
        assertEquals("Match", bare.naming());
        assertEquals("@type", bare.typeProperty());
        assertFalse(bare.caseInsensitiveKeys());
    }

    @Test
    void aliasReadsItsNames() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @Json.Alias({\"a\", \"b\"}) int x; }");
        JsonBAliasPrism alias = JsonBAliasPrism.getInstanceOn(javac.member("p.C", "x"));
        assertTrue(alias.isValid);
        assertEquals(List.of("a", "b"), alias.value());
    }

    @Test
    void creatorMarksAConstructor() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @Json.Creator C(int a) {} C() {} }");
        // Only C(int a) carries Json.Creator. Filtering every enclosed element with isPresent must
        // therefore count 1, not the number of constructors.
        long marked = javac.type("p.C").getEnclosedElements().stream().filter(JsonBCreatorPrism::isPresent).count();
        assertEquals(1, marked);
    }

    @Test
    void customAdapterReadsGlobal() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@CustomAdapter class A {} @CustomAdapter(global = false) class B {}");
        JsonBCustomAdaptorPrism bare = JsonBCustomAdaptorPrism.getInstanceOn(javac.type("p.A"));
        assertTrue(bare.isValid);
        assertTrue(bare.global());
        assertFalse(JsonBCustomAdaptorPrism.getInstanceOn(javac.type("p.B")).global());
    }

    @Test
    void ignoreReadsBothDirections() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @Json.Ignore(serialize = true) int a; }");
        JsonBIgnorePrism ignore = JsonBIgnorePrism.getInstanceOn(javac.member("p.C", "a"));
        assertTrue(ignore.isValid);
        assertTrue(ignore.serialize());
        assertFalse(ignore.deserialize());
    }

    @Test
    void propertyReadsItsName() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @Json.Property(\"n\") int a; }");
        JsonBPropertyPrism property = JsonBPropertyPrism.getInstanceOn(javac.member("p.C", "a"));
        assertTrue(property.isValid);
        assertEquals("n", property.value());
    }

    @Test
    void rawMarksAField() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @Json.Raw String json; String other; }");
        assertTrue(JsonBRawPrism.getInstanceOn(javac.member("p.C", "json")).isValid);
        assertFalse(JsonBRawPrism.isPresent(javac.member("p.C", "other")));
    }

    @Test
    void subTypeReadsTypeAndName() {
        // The file is named p/C.java because the type pattern's lookbehind skips the class keyword
        // in A.class.
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@Json.SubType(type = A.class) class C {} class A extends C {}");
        // A single SubType stands on C directly, without a container, and getAllInstancesOn
        // returns it as a list of one. The unwritten name is expected to be empty.
        List<JsonBSubTypePrism> all = JsonBSubTypePrism.getAllInstancesOn(javac.type("p.C"));
        assertEquals(1, all.size());
        assertTrue(all.get(0).isValid);
        assertEquals("p.A", all.get(0).type().toString());
        assertEquals("", all.get(0).name());
    }

    @Test
    void subTypesWrapsEachRepeatedSubType() {
        // Two SubType annotations on one type are folded by javac into their container, so the
        // container prism is read here. Its value keeps the written order, A then B.
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@Json.SubType(type = A.class, name = \"a\") @Json.SubType(type = B.class, name = \"b\") class C {}\n"
                + "class A extends C {} class B extends C {}");
        JsonBSubTypesPrism subTypes = JsonBSubTypesPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(subTypes.isValid);
        assertEquals(List.of("p.A", "p.B"), subTypes.value().stream().map(s -> s.type().toString()).toList());
        assertEquals(List.of("a", "b"), subTypes.value().stream().map(JsonBSubTypePrism::name).toList());
    }

    @Test
    void unmappedMarksAField() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @Json.Unmapped java.util.Map<String, Object> rest; int a; }");
        assertTrue(JsonBUnmappedPrism.getInstanceOn(javac.member("p.C", "rest")).isValid);
        assertFalse(JsonBUnmappedPrism.isPresent(javac.member("p.C", "a")));
    }

    @Test
    void valueMarksAMethod() {
        // The enum also encloses the constant A and the implicit values and valueOf methods.
        // member returns the first element named code, which is the method.
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "enum E { A; @Json.Value String code() { return \"a\"; } }");
        assertTrue(JsonBValuePrism.getInstanceOn(javac.member("p.E", "code")).isValid);
    }
}
