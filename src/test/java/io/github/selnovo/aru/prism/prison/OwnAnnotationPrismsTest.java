package io.github.selnovo.aru.prism.prison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1-17: the prisms of the project's own annotations, each read off a source that javac compiled.
 */
class OwnAnnotationPrismsTest {

    private static final String PKG = "package p;\nimport io.github.selnovo.aru.annotations.*;\n";

    @Test
    void generatedReadsWrittenValuesAndDefaults() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@Generated(value = {\"gen.One\", \"gen.Two\"}, comments = \"by hand\")\n"
                + "class Written { @Generated Object bare; }");
        GeneratedPrism written = GeneratedPrism.getInstanceOn(javac.type("p.Written"));
        assertEquals(List.of("gen.One", "gen.Two"), written.value());
        assertEquals("by hand", written.comments());
        assertTrue(written.isValid);
        GeneratedPrism bare = GeneratedPrism.getInstanceOn(javac.member("p.Written", "bare"));
        assertEquals(List.of(), bare.value());
        assertEquals("", bare.comments());
        assertTrue(bare.isValid);
        assertNull(bare.values.comments());
    }
}
