package io.github.selnovo.aru.annotations;

/**
 * Marks a static method that converts one type into another for the generated builders.
 */
public @interface TypeConverter {

    /**
     * Whether a return type that may give rise to too many generated methods is allowed.
     */
    boolean permitReturnTypeWhichMayResultInTooManyMethods() default false;
}
