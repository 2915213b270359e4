package io.github.selnovo.aru.prism.prison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.lang.model.type.TypeMirror;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1-17: the prisms of the project's own annotations, each read off a source that javac compiled.
 */
class OwnAnnotationPrismsTest {

    static final String PKG = "package p;\n"
            + "import io.github.selnovo.aru.annotations.*;\n"
            + "import io.github.selnovo.aru.annotations.AdvancedRecordUtils.*;\n"
            + "import io.github.selnovo.aru.annotations.AdvancedRecordUtilsGenerated.*;\n";

    static List<String> names(List<TypeMirror> types) {
        return types.stream().map(TypeMirror::toString).toList();
    }

    @Test
    void advancedRecordUtilsReadsSettingsAndWrapsItsOptions() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@AdvancedRecordUtils(wither = false, importTargets = {String.class, Integer.class},\n"
                + "    useInterface = Runnable.class, logGeneration = LogGeneration.INFO,\n"
                + "    typeNameOptions = @TypeNameOptions(utilsImplementationPrefix = \"My\"),\n"
                + "    diffOptions = @DiffOptions(differMethodName = \"compare\"))\n"
                + "record R(int a) {}");
        AdvancedRecordUtilsPrism settings = AdvancedRecordUtilsPrism.getInstanceOn(javac.type("p.R"));
        assertTrue(settings.isValid);
        assertFalse(settings.wither());
        assertTrue(settings.merger());
        assertFalse(settings.xmlable());
        assertEquals(List.of("java.lang.String", "java.lang.Integer"), names(settings.importTargets()));
        assertEquals(List.of(), settings.recursiveExcluded());
        assertEquals("java.lang.Runnable", settings.useInterface().toString());
        assertEquals("INFO", settings.logGeneration());
        assertEquals("My", settings.typeNameOptions().utilsImplementationPrefix());
        assertEquals("Utils", settings.typeNameOptions().utilsImplementationSuffix());
        assertEquals("compare", settings.diffOptions().differMethodName());
        assertEquals("Builder", settings.builderOptions().builderName());
        assertEquals("With", settings.witherOptions().witherName());
        assertEquals("Merger", settings.mergerOptions().mergerName());
        assertEquals("Xml", settings.xmlOptions().xmlName());
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@AdvancedRecordUtils", "@A @B @AdvancedRecordUtils class C {}");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                AdvancedRecordUtilsPrism.getAllOnMetaAnnotations(carried.type("p.C")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void builderOptionsReadsNamesFlagsAndEnums() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@BuilderOptions(builderName = \"Maker\", fluent = false,\n"
                + "    validatedBuilder = BuilderValidationOptions.MAPSTRUCT)\n"
                + "class C {}");
        BuilderOptionsPrism options = BuilderOptionsPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(options.isValid);
        assertEquals("Maker", options.builderName());
        assertFalse(options.fluent());
        assertEquals("MAPSTRUCT", options.validatedBuilder());
        assertEquals("JAVA_IMMUTABLE", options.builtCollectionType());
        assertEquals("build", options.buildMethodName());
        assertEquals("add", options.adderMethodPrefix());
        assertTrue(options.createRemoveMethods());
        assertFalse(options.delayNestedBuild());
    }

    @Test
    void witherOptionsReadsNames() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@WitherOptions(withMethodPrefix = \"but\") class C {}");
        WitherOptionsPrism options = WitherOptionsPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(options.isValid);
        assertEquals("but", options.withMethodPrefix());
        assertEquals("With", options.witherName());
        assertEquals("", options.withMethodSuffix());
        assertEquals("toBuilder", options.convertToBuilder());
    }

    @Test
    void mergerOptionsReadsNamesAndFlag() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@MergerOptions(staticMethodsAddedToUtils = true) class C {}");
        MergerOptionsPrism options = MergerOptionsPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(options.isValid);
        assertTrue(options.staticMethodsAddedToUtils());
        assertEquals("Merger", options.mergerName());
        assertEquals("merge", options.mergerMethodName());
    }

    @Test
    void xmlOptionsReadsNamesFlagAndEnum() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@XmlOptions(inferXmlElementName = InferXmlElementName.LOWER_FIRST_LETTER) class C {}");
        XmlOptionsPrism options = XmlOptionsPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(options.isValid);
        assertEquals("LOWER_FIRST_LETTER", options.inferXmlElementName());
        assertEquals("Xml", options.xmlName());
        assertEquals("addToXml", options.continueAddingToXmlMethodName());
        assertFalse(options.writeEmptyCollectionsWithWrapperAsEmptyElement());
    }

    @Test
    void diffOptionsReadsNamesAndEvaluationMode() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@DiffOptions(evaluationMode = DiffEvaluationOptions.STRING_REP, changedCheckSuffix = \"Moved\")\n"
                + "class C {}");
        DiffOptionsPrism options = DiffOptionsPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(options.isValid);
        assertEquals("STRING_REP", options.evaluationMode());
        assertEquals("Moved", options.changedCheckSuffix());
        assertEquals("diff", options.differMethodName());
        assertEquals("original", options.originatingElementName());
        assertFalse(options.staticMethodsAddedToUtils());
    }

    @Test
    void beforeBuildMarksAMethod() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "class C { @BeforeBuild void check() {} void other() {} }");
        assertTrue(BeforeBuildPrism.isPresent(javac.member("p.C", "check")));
        assertTrue(BeforeBuildPrism.getInstanceOn(javac.member("p.C", "check")).isValid);
        assertFalse(BeforeBuildPrism.isPresent(javac.member("p.C", "other")));
    }

    @Test
    void builderExtensionReadsItsInterface() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@BuilderExtension(fromInterface = Runnable.class) interface A {}\n"
                + "@BuilderExtension interface B {}");
        BuilderExtensionPrism written = BuilderExtensionPrism.getInstanceOn(javac.type("p.A"));
        assertTrue(written.isValid);
        assertEquals("java.lang.Runnable", written.fromInterface().toString());
        assertEquals("java.lang.Void", BuilderExtensionPrism.getInstanceOn(javac.type("p.B")).fromInterface().toString());
    }

    @Test
    void importLibraryUtilsReadsItsTypes() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "@ImportLibraryUtils({String.class, java.util.List.class}) class C {}");
        ImportLibraryUtilsPrism imports = ImportLibraryUtilsPrism.getInstanceOn(javac.type("p.C"));
        assertTrue(imports.isValid);
        assertEquals(List.of("java.lang.String", "java.util.List"), names(imports.value()));
        InMemoryJavac carried = InMemoryJavac.carriers(PKG, "@ImportLibraryUtils(String.class)",
                "@A @B @ImportLibraryUtils(String.class) class C {}");
        assertEquals(carried.firstMirrors("p.A", "p.B"),
                ImportLibraryUtilsPrism.getAllOnMetaAnnotations(carried.type("p.C")).stream().map(p -> p.mirror).toList());
    }

    @Test
    void targetConstructorMarksAConstructor() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "record R(int a) { @TargetConstructor R(String s) { this(s.length()); } }");
        long marked = javac.type("p.R").getEnclosedElements().stream().filter(TargetConstructorPrism::isPresent).count();
        assertEquals(1, marked);
    }

    @Test
    void typeConverterReadsItsPermission() {
        InMemoryJavac javac = InMemoryJavac.compile(PKG
                + "class C { @TypeConverter(permitReturnTypeWhichMayResultInTooManyMethods = true)\n"
                + "  static String many(int i) { return null; }\n"
                + "  @TypeConverter static String one(long l) { return null; } }");
        assertTrue(TypeConverterPrism.getInstanceOn(javac.member("p.C", "many")).permitReturnTypeWhichMayResultInTooManyMethods());
        TypeConverterPrism one = TypeConverterPrism.getInstanceOn(javac.member("p.C", "one"));
        assertTrue(one.isValid);
        assertFalse(one.permitReturnTypeWhichMayResultInTooManyMethods());
    }

    private static final String GENERATED = PKG
            + "@AdvancedRecordUtilsGenerated(generatedFor = R.class,\n"
            + "    version = @Version(major = 1, minor = 2, patch = 3),\n"
            + "    settings = @AdvancedRecordUtils(xmlable = true),\n"
            + "    fullyComputedSettings = @AdvancedRecordUtils(diffable = true),\n"
            + "    internalUtils = @InternalUtil(type = \"builder\", implementation = R.class),\n"
            + "    settingSources = @SettingsSource(settings = @AdvancedRecordUtils(merger = false),\n"
            + "        annotatedType = R.class, annotatedPackage = \"p\", annotatedModule = \"\", distance = 2),\n"
            + "    rootElements = @RootElementInformation(rootType = R.class, rootPackage = \"p\",\n"
            + "        utilsClass = RUtils.class, referencesCurrentItem = true),\n"
            + "    references = String.class)\n"
            + "class RUtils {}\n"
            + "record R(int a) {}";

    @Test
    void advancedRecordUtilsGeneratedReadsItsNestedAnnotations() {
        InMemoryJavac javac = InMemoryJavac.compile(GENERATED);
        AdvancedRecordUtilsGeneratedPrism generated = AdvancedRecordUtilsGeneratedPrism.getInstanceOn(javac.type("p.RUtils"));
        assertTrue(generated.isValid);
        assertEquals("p.R", generated.generatedFor().toString());
        assertEquals(2, generated.version().minor());
        assertTrue(generated.settings().xmlable());
        assertTrue(generated.fullyComputedSettings().diffable());
        assertEquals("builder", generated.internalUtils().get(0).type());
        assertEquals(2, generated.settingSources().get(0).distance());
        assertTrue(generated.rootElements().get(0).referencesCurrentItem());
        assertEquals(List.of("java.lang.String"), names(generated.references()));
        assertEquals(List.of(), generated.usedTypeConverters());
        assertEquals(List.of(), generated.knownMetaAnnotations());
    }

    @Test
    void versionReadsItsParts() {
        InMemoryJavac javac = InMemoryJavac.compile(GENERATED);
        VersionPrism version = AdvancedRecordUtilsGeneratedPrism.getInstanceOn(javac.type("p.RUtils")).version();
        assertTrue(version.isValid);
        assertEquals(List.of(1, 2, 3), List.of(version.major(), version.minor(), version.patch()));
    }

    @Test
    void settingsSourceReadsWhereSettingsCameFrom() {
        InMemoryJavac javac = InMemoryJavac.compile(GENERATED);
        SettingsSourcePrism source = AdvancedRecordUtilsGeneratedPrism.getInstanceOn(javac.type("p.RUtils")).settingSources().get(0);
        assertTrue(source.isValid);
        assertFalse(source.settings().merger());
        assertTrue(source.settings().wither());
        assertEquals("p.R", source.annotatedType().toString());
        assertEquals("p", source.annotatedPackage());
        assertEquals("", source.annotatedModule());
        assertEquals(2, source.distance());
    }

    @Test
    void internalUtilReadsTypeAndImplementation() {
        InMemoryJavac javac = InMemoryJavac.compile(GENERATED);
        InternalUtilPrism util = AdvancedRecordUtilsGeneratedPrism.getInstanceOn(javac.type("p.RUtils")).internalUtils().get(0);
        assertTrue(util.isValid);
        assertEquals("builder", util.type());
        assertEquals("p.R", util.implementation().toString());
    }

    @Test
    void rootElementInformationReadsTheRoot() {
        InMemoryJavac javac = InMemoryJavac.compile(GENERATED);
        RootElementInformationPrism root = AdvancedRecordUtilsGeneratedPrism.getInstanceOn(javac.type("p.RUtils")).rootElements().get(0);
        assertTrue(root.isValid);
        assertEquals("p.R", root.rootType().toString());
        assertEquals("p", root.rootPackage());
        assertEquals("p.RUtils", root.utilsClass().toString());
        assertTrue(root.referencesCurrentItem());
    }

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
