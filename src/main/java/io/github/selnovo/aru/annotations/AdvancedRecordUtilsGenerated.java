package io.github.selnovo.aru.annotations;

/**
 * Describes the code that was generated for a record.
 */
public @interface AdvancedRecordUtilsGenerated {

    /**
     * The record the code was generated for.
     */
    Class<?> generatedFor();

    /**
     * The version of the generator.
     */
    Version version();

    /**
     * The settings written where the generation started.
     */
    AdvancedRecordUtils settings();

    /**
     * The internal utilities the generated code uses.
     */
    InternalUtil[] internalUtils() default {};

    /**
     * The type converters the generated code uses.
     */
    Class<?>[] usedTypeConverters() default {};

    /**
     * The types the generated code refers to.
     */
    Class<?>[] references() default {};

    /**
     * Where the settings came from.
     */
    SettingsSource[] settingSources() default {};

    /**
     * The root elements the generation started from.
     */
    RootElementInformation[] rootElements() default {};

    /**
     * The meta-annotations known to carry settings.
     */
    Class<?>[] knownMetaAnnotations() default {};

    /**
     * The settings once every source has been taken into account.
     */
    AdvancedRecordUtils fullyComputedSettings();

    /**
     * A version number.
     */
    @interface Version {

        /**
         * The major part.
         */
        int major();

        /**
         * The minor part.
         */
        int minor();

        /**
         * The patch part.
         */
        int patch();
    }

    /**
     * One place that settings came from.
     */
    @interface SettingsSource {

        /**
         * The settings written there.
         */
        AdvancedRecordUtils settings();

        /**
         * The annotated type.
         */
        Class<?> annotatedType();

        /**
         * The annotated package.
         */
        String annotatedPackage();

        /**
         * The annotated module.
         */
        String annotatedModule();

        /**
         * How far the source stands from the record.
         */
        int distance();
    }

    /**
     * An internal utility of the generated code.
     */
    @interface InternalUtil {

        /**
         * The kind of utility.
         */
        String type();

        /**
         * The class that implements it.
         */
        Class<?> implementation();
    }

    /**
     * A root element that the generation started from.
     */
    @interface RootElementInformation {

        /**
         * The root type.
         */
        Class<?> rootType();

        /**
         * The root's package.
         */
        String rootPackage();

        /**
         * The utilities class generated for the root.
         */
        Class<?> utilsClass();

        /**
         * Whether the root refers to the record being generated.
         */
        boolean referencesCurrentItem();
    }
}
