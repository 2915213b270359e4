package io.github.selnovo.aru.annotations;

/**
 * Settings for the utilities generated for a record: on the record itself, on a package, or on an
 * annotation type that then carries them to whatever it annotates.
 */
public @interface AdvancedRecordUtils {

    /**
     * Types that are left out when utilities are generated for the records that a record refers to.
     */
    Class<?>[] recursiveExcluded() default {};

    /**
     * Types whose generated utilities are imported rather than generated again.
     */
    Class<?>[] importTargets() default {};

    /**
     * Whether these settings apply to every record in the annotated package.
     */
    boolean applyToAllInPackage() default false;

    /**
     * Whether utilities generated earlier are looked for before new ones are written.
     */
    boolean attemptToFindExistingUtils() default true;

    /**
     * An interface that the generated utilities implement; {@code Void} for none.
     */
    Class<?> useInterface() default Void.class;

    /**
     * Whether a wither is generated.
     */
    boolean wither() default true;

    /**
     * Whether a merger is generated.
     */
    boolean merger() default true;

    /**
     * Whether XML writing is generated.
     */
    boolean xmlable() default false;

    /**
     * Whether a differ is generated.
     */
    boolean diffable() default false;

    /**
     * How much the generation logs.
     */
    LogGeneration logGeneration() default LogGeneration.NONE;

    /**
     * Whether one interface joining all the generated interfaces is written.
     */
    boolean createAllInterface() default true;

    /**
     * Whether the avaje-jsonb import annotation is added to the generated code.
     */
    boolean addJsonbImportAnnotation() default false;

    /**
     * Whether the HigherKindedJ import annotation is added to the generated code.
     */
    boolean addHigherKindedJImportAnnotation() default false;

    /**
     * Names of the generated types.
     */
    TypeNameOptions typeNameOptions() default @TypeNameOptions;

    /**
     * Options for the builder.
     */
    BuilderOptions builderOptions() default @BuilderOptions;

    /**
     * Options for the wither.
     */
    WitherOptions witherOptions() default @WitherOptions;

    /**
     * Options for the merger.
     */
    MergerOptions mergerOptions() default @MergerOptions;

    /**
     * Options for XML writing.
     */
    XmlOptions xmlOptions() default @XmlOptions;

    /**
     * Options for the differ.
     */
    DiffOptions diffOptions() default @DiffOptions;

    /**
     * How much the generation logs.
     */
    enum LogGeneration {
        /**
         * The default of logGeneration(). Annotation values hold an enum constant by its name, so
         * these constants may be reordered freely, but renaming one breaks every source that names
         * it.
         */
        NONE,
        /**
         * The only level above NONE; settings that pick it ask the generation to log.
         */
        INFO
    }

    /**
     * The collection type that the builder builds for collection properties.
     */
    enum BuiltCollectionType {
        /**
         * The default of BuilderOptions.builtCollectionType(), so builders build immutable
         * collections unless settings say otherwise.
         */
        JAVA_IMMUTABLE,
        /**
         * The one alternative to the immutable default, chosen through
         * BuilderOptions.builtCollectionType().
         */
        JAVA_MUTABLE
    }

    /**
     * How an XML element's name is inferred when none is written.
     */
    enum InferXmlElementName {
        /**
         * The default of XmlOptions.inferXmlElementName(): an element whose name is not written
         * gets no inferred name.
         */
        NONE,
        /**
         * Chosen through XmlOptions.inferXmlElementName() to have a name inferred where none is
         * written.
         */
        LOWER_FIRST_LETTER
    }

    /**
     * The implementation that validates what a builder holds before it builds.
     */
    enum BuilderValidationOptions {
        /**
         * The default of BuilderOptions.validatedBuilder(): the builder builds without validating
         * first.
         */
        NONE,
        /**
         * The only choice under which BuilderOptions.mapStructValidatesWithAvaje() has anything to
         * act on, as that option concerns a MapStruct-validated builder.
         */
        MAPSTRUCT
    }

    /**
     * How the differ compares two values.
     */
    enum DiffEvaluationOptions {
        /**
         * The default of DiffOptions.evaluationMode().
         */
        EQUALS,
        /**
         * The alternative to EQUALS, chosen through DiffOptions.evaluationMode(), under which
         * values are compared by their string representation.
         */
        STRING_REP
    }

    /**
     * Names of the generated types.
     */
    @interface TypeNameOptions {

        /**
         * Added after the record's name to name its utilities.
         */
        String utilsImplementationSuffix() default "Utils";

        /**
         * Added before the record's name to name its utilities.
         */
        String utilsImplementationPrefix() default "";
    }

    /**
     * Options for the builder.
     */
    @interface BuilderOptions {

        /**
         * Whether setters are named for the property alone ({@code foo(value)}) rather than {@code setFoo(value)}.
         */
        boolean fluent() default true;

        /**
         * The name of the builder class.
         */
        String builderName() default "Builder";

        /**
         * The name of the method that creates an empty builder; blank to disable.
         */
        String emptyCreationName() default "builder";

        /**
         * The name of the method that creates a builder from an existing record; blank to disable.
         */
        String copyCreationName() default "from";

        /**
         * The name of the method that builds the record.
         */
        String buildMethodName() default "build";

        /**
         * The implementation that validates the builder.
         */
        BuilderValidationOptions validatedBuilder() default BuilderValidationOptions.NONE;

        /**
         * Whether {@code add} methods are generated.
         */
        boolean createAdderMethods() default true;

        /**
         * Added before the names of adder methods.
         */
        String adderMethodPrefix() default "add";

        /**
         * Added after the names of adder methods.
         */
        String adderMethodSuffix() default "";

        /**
         * Whether {@code remove} methods are generated.
         */
        boolean createRemoveMethods() default true;

        /**
         * Added before the names of remove methods.
         */
        String removeMethodPrefix() default "remove";

        /**
         * Added after the names of remove methods.
         */
        String removeMethodSuffix() default "";

        /**
         * Whether {@code retainAll} methods are generated.
         */
        boolean createRetainAllMethod() default true;

        /**
         * Added before the names of retainAll methods.
         */
        String retainMethodPrefix() default "retainAll";

        /**
         * Added after the names of retainAll methods.
         */
        String retainMethodSuffix() default "";

        /**
         * Whether setting {@code null} gives the property's default rather than {@code null}.
         */
        boolean nullReplacesNotNull() default true;

        /**
         * Whether methods that set a property to {@code null} are generated.
         */
        boolean setToNullMethods() default false;

        /**
         * The collection type that the builder builds.
         */
        BuiltCollectionType builtCollectionType() default BuiltCollectionType.JAVA_IMMUTABLE;

        /**
         * Whether a {@code null} collection is built as an empty one.
         */
        boolean buildNullCollectionToEmpty() default true;

        /**
         * Whether methods that set an {@code Instant} property to now are generated.
         */
        boolean setTimeNowMethods() default false;

        /**
         * Added before the names of the set-to-now methods.
         */
        String setTimeNowMethodPrefix() default "set";

        /**
         * Added after the names of the set-to-now methods.
         */
        String setTimeNowMethodSuffix() default "TimeNow";

        /**
         * Joins the parts of the names of setters for properties of several types.
         */
        String multiTypeSetterBridge() default "As";

        /**
         * Joins the parts of the names of adders for properties of several types.
         */
        String multiTypeAdderBridge() default "As";

        /**
         * Whether setters taking the value inside an {@code Optional} are generated.
         */
        boolean concreteSettersForOptional() default true;

        /**
         * Whether a MapStruct-validated builder validates with avaje.
         */
        boolean mapStructValidatesWithAvaje() default false;

        /**
         * Whether nested builders are built only when the outer one is.
         */
        boolean delayNestedBuild() default false;
    }

    /**
     * Options for the wither.
     */
    @interface WitherOptions {

        /**
         * The name of the wither interface.
         */
        String witherName() default "With";

        /**
         * Added before the names of with methods.
         */
        String withMethodPrefix() default "with";

        /**
         * Added after the names of with methods.
         */
        String withMethodSuffix() default "";

        /**
         * The name of the method that turns a record into its builder.
         */
        String convertToBuilder() default "toBuilder";
    }

    /**
     * Options for the merger.
     */
    @interface MergerOptions {

        /**
         * The name of the merger interface.
         */
        String mergerName() default "Merger";

        /**
         * The name of the merge method.
         */
        String mergerMethodName() default "merge";

        /**
         * Whether the merge methods are added as static methods to the utilities.
         */
        boolean staticMethodsAddedToUtils() default false;
    }

    /**
     * Options for XML writing.
     */
    @interface XmlOptions {

        /**
         * The name of the XML interface.
         */
        String xmlName() default "Xml";

        /**
         * The name of the method that goes on writing into an XML document.
         */
        String continueAddingToXmlMethodName() default "addToXml";

        /**
         * Whether an empty collection with a wrapper is written as an empty element.
         */
        boolean writeEmptyCollectionsWithWrapperAsEmptyElement() default false;

        /**
         * How an element's name is inferred when none is written.
         */
        InferXmlElementName inferXmlElementName() default InferXmlElementName.NONE;
    }

    /**
     * Options for the differ.
     */
    @interface DiffOptions {

        /**
         * The name of the differ interface.
         */
        String differName() default "Diff";

        /**
         * The name of the diff method.
         */
        String differMethodName() default "diff";

        /**
         * Added before the name of the diff result.
         */
        String diffResultPrefix() default "";

        /**
         * Added after the name of the diff result.
         */
        String diffResultSuffix() default "Diff";

        /**
         * The name of the variable holding the original record.
         */
        String originatingElementName() default "original";

        /**
         * The name of the variable holding the record compared to the original.
         */
        String comparedToElementName() default "other";

        /**
         * The name of the method that tells whether anything changed.
         */
        String changedAnyMethodName() default "changedAny";

        /**
         * Added before the names of the methods that tell whether one property changed.
         */
        String changedCheckPrefix() default "changed";

        /**
         * Added after the names of the methods that tell whether one property changed.
         */
        String changedCheckSuffix() default "";

        /**
         * How two values are compared.
         */
        DiffEvaluationOptions evaluationMode() default DiffEvaluationOptions.EQUALS;

        /**
         * Whether the diff methods are added as static methods to the utilities.
         */
        boolean staticMethodsAddedToUtils() default false;
    }

    /**
     * Marks a method that runs before the builder builds.
     */
    @interface BeforeBuild {
    }

    /**
     * Marks an interface whose methods extend a builder.
     */
    @interface BuilderExtension {

        /**
         * The interface that the extension comes from; {@code Void} for none.
         */
        Class<?> fromInterface() default Void.class;
    }

    /**
     * Imports the utilities of other libraries' types.
     */
    @interface ImportLibraryUtils {

        /**
         * The types whose utilities are imported.
         */
        Class<?>[] value();
    }

    /**
     * Marks the constructor that the builder builds with.
     */
    @interface TargetConstructor {
    }
}
