package io.github.selnovo.aru.prism.prison;

import java.util.Map;
import java.util.Optional;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

/**
 * Wraps one WitherOptions annotation mirror and reads its members as typed values, falling back to
 * the annotation's declared defaults when a member is not written out.
 */
public final class WitherOptionsPrism {

    private final String _witherName;

    private final String _withMethodPrefix;

    private final String _withMethodSuffix;

    private final String _convertToBuilder;

    /**
     * Check if a given AnnotationMirror is equal to this Prism.
     * 
     * @param mirror The mirror to test
     * @return If they match up
     */
    public static boolean isInstance(AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }

    /**
     * Check if a given element has this annotation on it
     * 
     * @param element The element to test
     * @return If they match up
     */
    public static boolean isPresent(Element element) {
        return getInstanceOn(element) != null;
    }

    /**
     * Get an instance of this annotation from an element. Returns {@code null} when
     * not available
     *
     * @param element The element to check
     * @return Either the instance or null
     * @see #getInstance(AnnotationMirror) for jumping straight to the class
     *      directly
     */
    public static WitherOptionsPrism getInstanceOn(Element element) {
        var mirror = getMirror(element);

        if (null == mirror) {
            return null;
        }

        return getInstance(mirror);
    }

    /**
     * Get an instance of this annotation from an element. Returns {@code null} when
     * not available but is wrapped in {@link Optional}.
     *
     * @param element The element to check
     * @return Either an optional
     * @see #getOptional(AnnotationMirror) for jumping straight to the class
     *      directly
     */
    public static Optional<WitherOptionsPrism> getOptionalOn(Element element) {
        var mirror = getMirror(element);

        if (null == mirror) {
            return Optional.empty();
        }

        return getOptional(mirror);
    }

    /**
     * Attempt to get an instance of this annotation from the given mirror. Returns
     * {@code null} when not applicable
     *
     * @param mirror The mirror to test
     * @return Either the instance or null
     * @see #isInstance(AnnotationMirror) for checking from the class
     */
    public static WitherOptionsPrism getInstance(AnnotationMirror mirror) {
        if (null == mirror) {
            return null;
        }

        // It should be impossible to do anything with a mirror of a different type here
        // except via unsafe casts.
        if (!"io.github.selnovo.aru.annotations.AdvancedRecordUtils.WitherOptions"
                .equals(mirror.getAnnotationType().toString())) {
            return null;
        }

        return new WitherOptionsPrism(mirror);
    }

    /**
     * Attempt to get an instance of this annotation from the given mirror. Returns
     * an empty {@link Optional} when not applicable
     *
     * @param mirror The mirror to test
     * @return The optional
     * @see #isInstance(AnnotationMirror) for checking from the class
     */
    public static Optional<WitherOptionsPrism> getOptional(AnnotationMirror mirror) {
        if (null == mirror) {
            return Optional.empty();
        }

        // It should be impossible to do anything with a mirror of a different type here
        // except via unsafe casts.
        if (!"io.github.selnovo.aru.annotations.AdvancedRecordUtils.WitherOptions"
                .equals(mirror.getAnnotationType().toString())) {
            return Optional.empty();
        }

        return Optional.of(new WitherOptionsPrism(mirror));
    }

    private WitherOptionsPrism(AnnotationMirror mirror) {
        // The mirror is not null checked here.
        for (var key : mirror.getElementValues().keySet()) {
            memberValues.put(key.getSimpleName().toString(), mirror.getElementValues().get(key));
        }

        // The defaults map gets an entry for every method of the annotation type. The entry is
        // null when the method declares no default, and the lookup then treats the member as
        // missing.
        for (var method : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            defaults.put(method.getSimpleName().toString(), method.getDefaultValue());
        }
        // Each read that finds no value, or a value of another type, clears the valid flag. A
        // value that is present but not a String therefore leaves the field null and isValid
        // false, and construction does not fail.
        _witherName = getValue("witherName", String.class);
        _withMethodPrefix = getValue("withMethodPrefix", String.class);
        _withMethodSuffix = getValue("withMethodSuffix", String.class);
        _convertToBuilder = getValue("convertToBuilder", String.class);

        // Values shares the memberValues map itself, so it reports only members written explicitly
        // on the annotation and returns null for any member left at its default.
        values = new WitherOptionsPrism.Values(memberValues);
        this.mirror = mirror;
        // This copy must come after every getValue call, because each of those calls can still
        // clear the valid flag.
        isValid = valid;
    }

    public String witherName() {
        return _witherName;
    }

    public String withMethodPrefix() {
        return _withMethodPrefix;
    }

    public String withMethodSuffix() {
        return _withMethodSuffix;
    }

    public String convertToBuilder() {
        return _convertToBuilder;
    }

    public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.WitherOptions";

    public static final class Values {

        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue witherName() {
            return values.get("witherName");
        }

        public AnnotationValue withMethodPrefix() {
            return values.get("withMethodPrefix");
        }

        public AnnotationValue withMethodSuffix() {
            return values.get("withMethodSuffix");
        }

        public AnnotationValue convertToBuilder() {
            return values.get("convertToBuilder");
        }
    }

    public final Values values;

    /**
     * These maps are filled in the constructor, so their initialisers must run before it. They do,
     * since field initialisers run ahead of the constructor body.
     */
    private final Map<String, AnnotationValue> defaults = new java.util.HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new java.util.HashMap<>(10);

    public final AnnotationMirror mirror;
    /**
     * Determines whether this prism represents an annotation mirror that is valid
     * for example all the required methods are there, the types match up, etc
     */
    public final boolean isValid;
    /**
     * This flag starts true and can only be cleared. isValid snapshots it once, at the end of
     * construction.
     */
    private boolean valid = true;

    /**
     * This is the instance form of the lookup. It records a missing or mistyped member by clearing
     * the valid flag.
     */
    private <T> T getValue(String name, Class<T> expect) {
        var value = getValue(memberValues, defaults, name, expect);
        if (null == value) {
            valid = false;
        }
        return value;
    }

    private static AnnotationMirror getMirror(Element element) {
        for (var annotationMirror : element.getAnnotationMirrors()) {
            // The element-side search compares the qualified name of the annotation's type
            // element. The mirror-side check in getInstance instead compares the TypeMirror's
            // toString, so the two checks are written differently. The first matching annotation
            // wins, and any later repeats are ignored.
            if ("io.github.selnovo.aru.annotations.AdvancedRecordUtils.WitherOptions"
                    .contentEquals(((TypeElement) annotationMirror.getAnnotationType().asElement()).getQualifiedName())) {
                return annotationMirror;
            }
        }
        return null;
    }

    /**
     * Lookup order is the explicit member first, then the declared default, then null. A value
     * whose type is not the expected class also yields null, never a ClassCastException.
     */
    private static <T> T getValue(Map<String, AnnotationValue> explicitMembers,
            Map<String, AnnotationValue> defaultMembers, String name, Class<T> expect) {
        var value = explicitMembers.get(name);
        if (null == value) {
            value = defaultMembers.get(name);
        }

        if (null == value) {
            return null;
        }

        // getValue is called a second time rather than kept from the first call. The result is the
        // same only if the AnnotationValue returns a stable object.
        if (expect.isInstance(value.getValue())) {
            return expect.cast(value.getValue());
        } else {
            return null;
        }
    }

}
