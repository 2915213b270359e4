/*
 * Tests the rules shared by the generated prism classes, each test compiling its own source with
 * InMemoryJavac and reading the prisms back from the resulting elements. They cover how written
 * values beat defaults while `values` exposes only written members, how nested defaults are
 * wrapped in valid prisms, and how unreadable members clear `isValid`. They also check that null
 * or foreign input yields no prism for all 60 prism classes, found by listing compiled class
 * files. Finally they check that meta-annotation lookup terminates on cycles.
 */
package io.github.selnovo.aru.prism.prison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static io.github.selnovo.aru.prism.prison.OwnAnnotationPrismsTest.PKG;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;

import org.junit.jupiter.api.Test;

/**
 * The rules that every prism rests on, each tested once.
 */
class PrismRulesTest {

    /**
     * A getter falls back to the annotation's default, while `values` keeps the raw written value
     * or null: builderName reads "Maker" both ways, buildMethodName only as the default "build".
     */
    @Test
    void writtenValueWinsOverDefaultAndValuesHoldsOnlyWhatWasWritten() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "@BuilderOptions(builderName = \"Maker\") class C {}");
        BuilderOptionsPrism options = BuilderOptionsPrism.getInstanceOn(javac.type("p.C"));
        assertEquals("Maker", options.builderName());
        assertEquals("Maker", options.values.builderName().getValue());
        assertEquals("build", options.buildMethodName());
        assertNull(options.values.buildMethodName());
        // C carries exactly one annotation, so index 0 is the mirror the prism must wrap.
        assertEquals(options.mirror, javac.type("p.C").getAnnotationMirrors().get(0));
    }

    /**
     * With nothing written, each nested options accessor still returns a valid prism built from
     * its default, yet `values.builderOptions()` stays null.
     */
    @Test
    void bareAnnotationWrapsEveryNestedDefaultInItsPrism() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG + "@AdvancedRecordUtils class C {}");
        AdvancedRecordUtilsPrism settings = AdvancedRecordUtilsPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(settings.isValid);
        assertTrue(settings.typeNameOptions().isValid && settings.builderOptions().isValid && settings.witherOptions().isValid
                && settings.mergerOptions().isValid && settings.xmlOptions().isValid && settings.diffOptions().isValid);
        assertNull(settings.values.builderOptions());
    }

    @Test
    void unreadableMemberClearsIsValid() {
        // Missing.class cannot resolve, and Version is given only major, so the model is kept
        // despite errors to test how prisms read broken members.
        InMemoryJavac javac = InMemoryJavac.compileAllowingErrors(PKG
                + "@BuilderExtension(fromInterface = Missing.class) interface A {}\n"
                + "@AdvancedRecordUtilsGenerated.Version(major = 1) class B {}");
        // Proves the source really failed; otherwise the isValid checks below would fail.
        assertFalse(javac.errors.isEmpty());
        BuilderExtensionPrism unresolved = BuilderExtensionPrism.getInstanceOn(javac.type("p.A"));
        assertFalse(unresolved.isValid);
        assertNull(unresolved.fromInterface());
        // Major still reads 1 while minor reads null, so one unreadable member clears isValid
        // without hiding the readable ones.
        VersionPrism missing = VersionPrism.getInstanceOn(javac.type("p.B"));
        assertFalse(missing.isValid);
        assertEquals(1, missing.major());
        assertNull(missing.minor());
    }

    @Test
    void nullAndForeignMirrorsGiveNoPrism() throws Exception {
        // @Deprecated matches no prism, so C serves as both the plain element and the source of
        // the foreign mirror.
        InMemoryJavac javac = InMemoryJavac.compile("package p; @Deprecated class C {}");
        Element plain = javac.type("p.C");
        AnnotationMirror foreign = plain.getAnnotationMirrors().get(0);
        Path dir = Path.of(GeneratedPrism.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve(GeneratedPrism.class.getPackageName().replace('.', '/'));
        List<String> prisms;
        try (Stream<Path> files = Files.list(dir)) {
            // Nested classes, whose names contain `$`, are skipped so that only top-level prisms
            // are counted.
            prisms = files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith("Prism.class") && !n.contains("$"))
                    .map(n -> GeneratedPrism.class.getPackageName() + "." + n.replace(".class", "")).toList();
        }
        // Pins the total, so adding or removing a prism means changing this number.
        assertEquals(60, prisms.size());
        for (String name : prisms) {
            Class<?> prism = Class.forName(name);
            assertNull(call(prism, "getInstance", AnnotationMirror.class, null), name);
            assertEquals(Optional.empty(), call(prism, "getOptional", AnnotationMirror.class, null), name);
            assertEquals(false, call(prism, "isInstance", AnnotationMirror.class, foreign), name);
            assertNull(call(prism, "getInstanceOn", Element.class, plain), name);
            assertEquals(Optional.empty(), call(prism, "getOptionalOn", Element.class, plain), name);
            assertEquals(false, call(prism, "isPresent", Element.class, plain), name);
            // Only some prisms declare these list methods, so each is called only when present; on
            // `plain` it must give an empty list.
            for (String all : List.of("getAllOnMetaAnnotations", "getAllInstancesOn")) {
                if (Stream.of(prism.getMethods()).anyMatch(m -> m.getName().equals(all))) {
                    assertEquals(List.of(), call(prism, all, Element.class, plain), name);
                }
            }
        }
    }

    /**
     * Since `argument` is typed Object, a null is passed as one null argument rather than as no
     * arguments, and the null receiver works because these methods are static.
     */
    private static Object call(Class<?> prism, String method, Class<?> parameter, Object argument) throws Exception {
        Method m = prism.getMethod(method, parameter);
        return m.invoke(null, argument);
    }

    @Test
    void metaAnnotationsAreFollowedThroughCycles() {
        // Loop and Looped annotate each other, so lookup must stop on the cycle; Target reaches
        // AdvancedRecordUtils through Settings and ImportLibraryUtils through Looped then Loop,
        // one of each.
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@AdvancedRecordUtils(wither = false) @interface Settings {}\n"
                + "@ImportLibraryUtils(String.class) @Looped @interface Loop {}\n"
                + "@Loop @interface Looped {}\n"
                + "@Settings @Looped class Target {}");
        List<AdvancedRecordUtilsPrism> settings = AdvancedRecordUtilsPrism.getAllOnMetaAnnotations(javac.type("p.Target"));
        assertEquals(1, settings.size());
        assertFalse(settings.get(0).wither());
        List<ImportLibraryUtilsPrism> imports = ImportLibraryUtilsPrism.getAllOnMetaAnnotations(javac.type("p.Target"));
        assertEquals(1, imports.size());
        assertEquals("java.lang.String", imports.get(0).value().get(0).toString());
        // getInstanceOn reads only direct annotations, so settings reached through
        // meta-annotations are not returned.
        assertNull(AdvancedRecordUtilsPrism.getInstanceOn(javac.type("p.Target")));
    }
}
