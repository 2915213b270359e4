package io.github.selnovo.aru.prism.prison;

import java.util.Map;
import java.util.Optional;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;

/**
 * Wraps an XmlAccessorOrder annotation mirror. Its single member, value, is read as an enum
 * constant.
 */
public final class XmlAccessorOrderPrism {

    private final String _value;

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
    public static XmlAccessorOrderPrism getInstanceOn(Element element) {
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
    public static Optional<XmlAccessorOrderPrism> getOptionalOn(Element element) {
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
    public static XmlAccessorOrderPrism getInstance(AnnotationMirror mirror) {
        if (null == mirror) {
            return null;
        }

        // It should be impossible to do anything with a mirror of a different type here
        // except via unsafe casts.
        if (!"jakarta.xml.bind.annotation.XmlAccessorOrder".equals(mirror.getAnnotationType().toString())) {
            return null;
        }

        return new XmlAccessorOrderPrism(mirror);
    }

    /**
     * Attempt to get an instance of this annotation from the given mirror. Returns
     * an empty {@link Optional} when not applicable
     *
     * @param mirror The mirror to test
     * @return The optional
     * @see #isInstance(AnnotationMirror) for checking from the class
     */
    public static Optional<XmlAccessorOrderPrism> getOptional(AnnotationMirror mirror) {
        if (null == mirror) {
            return Optional.empty();
        }

        // It should be impossible to do anything with a mirror of a different type here
        // except via unsafe casts.
        if (!"jakarta.xml.bind.annotation.XmlAccessorOrder".equals(mirror.getAnnotationType().toString())) {
            return Optional.empty();
        }

        return Optional.of(new XmlAccessorOrderPrism(mirror));
    }

    private XmlAccessorOrderPrism(AnnotationMirror mirror) {
        // The mirror is not null checked here.
        for (var key : mirror.getElementValues().keySet()) {
            memberValues.put(key.getSimpleName().toString(), mirror.getElementValues().get(key));
        }

        for (var method : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            defaults.put(method.getSimpleName().toString(), method.getDefaultValue());
        }
        // Enum members come back from AnnotationValue as a VariableElement, so only the constant's
        // simple name is kept. For example, a member set to the constant ALPHABETICAL is stored as
        // "ALPHABETICAL".
        final VariableElement tempValue = getValue("value", VariableElement.class);
        // The private getValue has already cleared the valid flag when the value is null, so this
        // line repeats that outcome.
        valid = valid && (null != tempValue);
        // The null guard keeps a missing or mistyped value from throwing here. In that case
        // value() returns null and isValid is false.
        _value = null == tempValue ? null : tempValue.getSimpleName().toString();

        values = new XmlAccessorOrderPrism.Values(memberValues);
        this.mirror = mirror;
        // This must stay after every read, because the reads can still clear the valid flag.
        isValid = valid;
    }

    public String value() {
        return _value;
    }

    public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlAccessorOrder";

    public static final class Values {

        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        /**
         * This returns the raw AnnotationValue, which holds the VariableElement and not the name
         * string. It is null when the member was left at its default.
         */
        public AnnotationValue value() {
            return values.get("value");
        }
    }

    public final Values values;

    private final Map<String, AnnotationValue> defaults = new java.util.HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new java.util.HashMap<>(10);

    public final AnnotationMirror mirror;
    /**
     * Determines whether this prism represents an annotation mirror that is valid
     * for example all the required methods are there, the types match up, etc
     */
    public final boolean isValid;
    private boolean valid = true;

    private <T> T getValue(String name, Class<T> expect) {
        var value = getValue(memberValues, defaults, name, expect);
        if (null == value) {
            valid = false;
        }
        return value;
    }

    private static AnnotationMirror getMirror(Element element) {
        for (var annotationMirror : element.getAnnotationMirrors()) {
            // The first XmlAccessorOrder annotation found on the element is the one used.
            if ("jakarta.xml.bind.annotation.XmlAccessorOrder"
                    .contentEquals(((TypeElement) annotationMirror.getAnnotationType().asElement()).getQualifiedName())) {
                return annotationMirror;
            }
        }
        return null;
    }

    /**
     * Lookup order is the explicit member, then the declared default, then null. A type mismatch
     * gives null.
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

        if (expect.isInstance(value.getValue())) {
            return expect.cast(value.getValue());
        } else {
            return null;
        }
    }

}
