/*
 * Checks each Jackson annotation prism against sources compiled in memory. Most tests read one
 * element where some values are written and compare the rest with the defaults the prism is
 * expected to report. Enum values come back as constant names, and class values print as qualified
 * type names. Most tests then use InMemoryJavac.carriers to put the annotation on two annotation
 * types A and B and on a target that also carries A and B. They expect getAllOnMetaAnnotations to
 * return prisms whose mirrors are exactly the first mirrors on A and B, in that order.
 */
package io.github.selnovo.aru.prism.prison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs 18-31: the prisms of Jackson's annotations, each read off a source that javac compiled.
 */
class JacksonPrismsTest {

    /**
     * Package p gives every source the path p/<first type>.java. The wildcard import lets
     * JsonAlias, OptBoolean and the rest be written unqualified.
     */
    private static final String PKG = "package p;\nimport com.fasterxml.jackson.annotation.*;\n";

    @Test
    void jsonAliasReadsItsNames() {
        // x writes two names, while y uses the bare annotation, which the test expects to read as
        // an empty list.
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @JsonAlias({\"a\", \"b\"}) int x; @JsonAlias int y; }");
        JsonAliasPrism alias = JsonAliasPrism.getInstanceOn(javac.member("p.C", "x"));
        assertTrue(alias.isValid);
        assertEquals(List.of("a", "b"), alias.value());
        assertEquals(List.of(), JsonAliasPrism.getInstanceOn(javac.member("p.C", "y")).value());
        // m carries @JsonAlias directly as well as through A and B. The expected two-element list
        // requires that the direct one is not counted as a meta-annotation.
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonAlias", "class C { @A @B @JsonAlias int m; }");
        // firstMirrors takes index 0 of each carrier's mirrors, which is the carried annotation
        // since A and B carry nothing else. Prisms are compared through their mirror field.
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonAliasPrism.getAllOnMetaAnnotations(carried.member("p.C", "m")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void jsonCreatorReadsItsMode() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "class C { @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) C(int a) {}\n"
                + "  @JsonCreator static C of(String s) { return null; } }");
        // C declares a constructor, so javac adds no default one. The first member named <init> is
        // therefore C(int a), the one written with mode PROPERTIES.
        JsonCreatorPrism written = JsonCreatorPrism.getInstanceOn(javac.member("p.C", "<init>"));
        assertTrue(written.isValid);
        assertEquals("PROPERTIES", written.mode());
        // The static factory of carries the bare annotation, so its mode is expected to be
        // DEFAULT.
        assertEquals("DEFAULT", JsonCreatorPrism.getInstanceOn(javac.member("p.C", "of")).mode());
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonCreator", "class C { @A @B @JsonCreator static C m() { return null; } }");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonCreatorPrism.getAllOnMetaAnnotations(carried.member("p.C", "m")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void jsonFormatReadsEveryMember() {
        // Only shape, pattern, lenient and with are written, so the later assertions pin the
        // defaults of without, locale, timezone and radix.
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "class C { @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = \"yyyy\", lenient = OptBoolean.TRUE,\n"
                + "  with = JsonFormat.Feature.WRITE_DATES_WITH_ZONE_ID) java.util.Date d; }");
        JsonFormatPrism format = JsonFormatPrism.getInstanceOn(javac.member("p.C", "d"));
        assertTrue(format.isValid);
        assertEquals("STRING", format.shape());
        assertEquals("yyyy", format.pattern());
        assertEquals("TRUE", format.lenient());
        // with is an array member, so one written feature still comes back as a one-element list
        // of constant names.
        assertEquals(List.of("WRITE_DATES_WITH_ZONE_ID"), format.with());
        assertEquals(List.of(), format.without());
        assertEquals("##default", format.locale());
        assertEquals("##default", format.timezone());
        assertEquals(-1, format.radix());
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonFormat", "class C { @A @B @JsonFormat int m; }");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonFormatPrism.getAllOnMetaAnnotations(carried.member("p.C", "m")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void jsonIgnoreReadsItsFlag() {
        // a relies on the default and b writes false, so both results of value() are covered.
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @JsonIgnore int a; @JsonIgnore(false) int b; }");
        JsonIgnorePrism bare = JsonIgnorePrism.getInstanceOn(javac.member("p.C", "a"));
        assertTrue(bare.isValid);
        assertTrue(bare.value());
        assertFalse(JsonIgnorePrism.getInstanceOn(javac.member("p.C", "b")).value());
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonIgnore", "class C { @A @B @JsonIgnore int m; }");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonIgnorePrism.getAllOnMetaAnnotations(carried.member("p.C", "m")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void jsonIgnorePropertiesReadsNamesAndFlags() {
        // Only value and ignoreUnknown are written, so allowGetters and allowSetters are expected
        // to fall back to false.
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@JsonIgnoreProperties(value = {\"a\", \"b\"}, ignoreUnknown = true) class C {}");
        JsonIgnorePropertiesPrism ignored = JsonIgnorePropertiesPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(ignored.isValid);
        assertEquals(List.of("a", "b"), ignored.value());
        assertTrue(ignored.ignoreUnknown());
        assertFalse(ignored.allowGetters());
        assertFalse(ignored.allowSetters());
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonIgnoreProperties", "@A @B @JsonIgnoreProperties class C {}");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonIgnorePropertiesPrism.getAllOnMetaAnnotations(carried.type("p.C")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void jsonIgnoreTypeReadsItsFlag() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "@JsonIgnoreType class A {} @JsonIgnoreType(false) class B {}");
        JsonIgnoreTypePrism bare = JsonIgnoreTypePrism.getInstanceOn(javac.type("p.A"));
        assertTrue(bare.isValid);
        assertTrue(bare.value());
        assertFalse(JsonIgnoreTypePrism.getInstanceOn(javac.type("p.B")).value());
    }

    @Test
    void jsonIncludeReadsInclusionsAndFilters() {
        // valueFilter is written as String.class. contentFilter is not, and is expected to print
        // as java.lang.Void, while content falls back to ALWAYS.
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "class C { @JsonInclude(value = JsonInclude.Include.NON_NULL, valueFilter = String.class) Object o; }");
        JsonIncludePrism include = JsonIncludePrism.getInstanceOn(javac.member("p.C", "o"));
        assertTrue(include.isValid);
        assertEquals("NON_NULL", include.value());
        assertEquals("ALWAYS", include.content());
        assertEquals("java.lang.String", include.valueFilter().toString());
        assertEquals("java.lang.Void", include.contentFilter().toString());
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonInclude", "class C { @A @B @JsonInclude int m; }");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonIncludePrism.getAllOnMetaAnnotations(carried.member("p.C", "m")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void jsonIncludePropertiesReadsItsNames() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "@JsonIncludeProperties({\"id\", \"name\"}) class C {}");
        JsonIncludePropertiesPrism include = JsonIncludePropertiesPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(include.isValid);
        assertEquals(List.of("id", "name"), include.value());
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonIncludeProperties", "@A @B @JsonIncludeProperties class C {}");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonIncludePropertiesPrism.getAllOnMetaAnnotations(carried.type("p.C")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void jsonPropertyReadsEveryMember() {
        // value, index and access are written. isRequired comes back as a constant name and
        // required as a boolean, both at their defaults.
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "class C { @JsonProperty(value = \"n\", index = 2, access = JsonProperty.Access.READ_ONLY) int a; }");
        JsonPropertyPrism property = JsonPropertyPrism.getInstanceOn(javac.member("p.C", "a"));
        assertTrue(property.isValid);
        assertEquals("n", property.value());
        assertEquals(2, property.index());
        assertEquals("READ_ONLY", property.access());
        assertEquals("DEFAULT", property.isRequired());
        assertFalse(property.required());
        assertEquals("", property.namespace());
        assertEquals("", property.defaultValue());
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonProperty", "class C { @A @B @JsonProperty int m; }");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonPropertyPrism.getAllOnMetaAnnotations(carried.member("p.C", "m")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void jsonSubTypesWrapsEachType() {
        // The first Type writes name and the second writes names, so each shows the other's
        // default: an empty list for A and an empty string for B.
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@JsonSubTypes({@JsonSubTypes.Type(value = A.class, name = \"a\"),\n"
                + "  @JsonSubTypes.Type(value = B.class, names = {\"b\", \"bee\"})}) class C {}\n"
                + "class A extends C {} class B extends C {}");
        JsonSubTypesPrism subTypes = JsonSubTypesPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(subTypes.isValid);
        assertFalse(subTypes.failOnRepeatedNames());
        assertEquals(2, subTypes.value().size());
        // Nested Type annotations in value are wrapped as TypePrism, in the order they were
        // written.
        JsonSubTypesPrism.TypePrism a = subTypes.value().get(0);
        assertTrue(a.isValid);
        assertEquals("p.A", a.value().toString());
        assertEquals("a", a.name());
        assertEquals(List.of(), a.names());
        JsonSubTypesPrism.TypePrism b = subTypes.value().get(1);
        assertEquals("", b.name());
        assertEquals(List.of("b", "bee"), b.names());
        // The same argument {} is given to both carriers and to the target, so that every copy
        // compiles. compile throws an AssertionError on any error.
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonSubTypes({})", "@A @B @JsonSubTypes({}) class C {}");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonSubTypesPrism.getAllOnMetaAnnotations(carried.type("p.C")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void jsonTypeIdMarksAMember() {
        // other has no annotation, so isPresent must be false, while type carries the marker and
        // only isValid is checked.
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @JsonTypeId String type; String other; }");
        assertTrue(JsonTypeIdPrism.getInstanceOn(javac.member("p.C", "type")).isValid);
        assertFalse(JsonTypeIdPrism.isPresent(javac.member("p.C", "other")));
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonTypeId", "class C { @A @B @JsonTypeId int m; }");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonTypeIdPrism.getAllOnMetaAnnotations(carried.member("p.C", "m")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void jsonTypeInfoReadsEveryMember() {
        // include, defaultImpl and requireTypeIdForSubtypes are left unwritten. defaultImpl is
        // expected to print as JsonTypeInfo itself.
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = \"kind\", visible = true) class C {}");
        JsonTypeInfoPrism info = JsonTypeInfoPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(info.isValid);
        assertEquals("NAME", info.use());
        assertEquals("PROPERTY", info.include());
        assertEquals("kind", info.property());
        assertTrue(info.visible());
        assertEquals("com.fasterxml.jackson.annotation.JsonTypeInfo", info.defaultImpl().toString());
        assertEquals("DEFAULT", info.requireTypeIdForSubtypes());
        // use is written on each carrier and on C alike, matching the source compiled above.
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)",
                "@A @B @JsonTypeInfo(use = JsonTypeInfo.Id.NAME) class C {}");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonTypeInfoPrism.getAllOnMetaAnnotations(carried.type("p.C")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void jsonTypeNameReadsItsName() {
        // B's bare annotation is expected to read as the empty string.
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "@JsonTypeName(\"cat\") class A {} @JsonTypeName class B {}");
        JsonTypeNamePrism named = JsonTypeNamePrism.getInstanceOn(javac.type("p.A"));
        assertTrue(named.isValid);
        assertEquals("cat", named.value());
        assertEquals("", JsonTypeNamePrism.getInstanceOn(javac.type("p.B")).value());
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonTypeName", "@A @B @JsonTypeName class C {}");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonTypeNamePrism.getAllOnMetaAnnotations(carried.type("p.C")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void jsonUnwrappedReadsFlagAndAffixes() {
        // Only prefix is written, so enabled is expected true and suffix empty.
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "class C { @JsonUnwrapped(prefix = \"home.\") Object address; }");
        JsonUnwrappedPrism unwrapped = JsonUnwrappedPrism.getInstanceOn(javac.member("p.C", "address"));
        assertTrue(unwrapped.isValid);
        assertTrue(unwrapped.enabled());
        assertEquals("home.", unwrapped.prefix());
        assertEquals("", unwrapped.suffix());
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@JsonUnwrapped", "class C { @A @B @JsonUnwrapped Object m; }");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                JsonUnwrappedPrism.getAllOnMetaAnnotations(carried.member("p.C", "m")).stream().map(p -> p.mirror).toList());
    }
}
