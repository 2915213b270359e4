package io.github.selnovo.aru.annotations;

/**
 * Marks code written by a generator rather than by hand.
 */
public @interface Generated {

    /**
     * The names of the generators that wrote the marked code.
     */
    String[] value() default {};

    /**
     * Free-form comments about the generation.
     */
    String comments() default "";
}
