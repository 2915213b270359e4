package io.github.selnovo.aru.prism.prison;

import java.util.Map;
import java.util.Optional;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

/**
 * Wraps an XmlElementRef annotation mirror. The type member is read as a TypeMirror, and the other
 * members as String or Boolean.
 */
public final class XmlElementRefPrism {

    private final TypeMirror _type;

    private final String _namespace;

    private final String _name;

    private final Boolean _required;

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
    public static XmlElementRefPrism getInstanceOn(Element element) {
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
    public static Optional<XmlElementRefPrism> getOptionalOn(Element element) {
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
    public static XmlElementRefPrism getInstance(AnnotationMirror mirror) {
        if (null == mirror) {
            return null;
        }

        // It should be impossible to do anything with a mirror of a different type here
        // except via unsafe casts.
        if (!"jakarta.xml.bind.annotation.XmlElementRef".equals(mirror.getAnnotationType().toString())) {
            return null;
        }

        return new XmlElementRefPrism(mirror);
    }

    /**
     * Attempt to get an instance of this annotation from the given mirror. Returns
     * an empty {@link Optional} when not applicable
     *
     * @param mirror The mirror to test
     * @return The optional
     * @see #isInstance(AnnotationMirror) for checking from the class
     */
    public static Optional<XmlElementRefPrism> getOptional(AnnotationMirror mirror) {
        if (null == mirror) {
            return Optional.empty();
        }

        // It should be impossible to do anything with a mirror of a different type here
        // except via unsafe casts.
        if (!"jakarta.xml.bind.annotation.XmlElementRef".equals(mirror.getAnnotationType().toString())) {
            return Optional.empty();
        }

        return Optional.of(new XmlElementRefPrism(mirror));
    }

    private XmlElementRefPrism(AnnotationMirror mirror) {
        // The mirror is not null checked here.
        for (var key : mirror.getElementValues().keySet()) {
            memberValues.put(key.getSimpleName().toString(), mirror.getElementValues().get(key));
        }

        for (var method : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            defaults.put(method.getSimpleName().toString(), method.getDefaultValue());
        }
        // A class-literal member is a TypeMirror in AnnotationValue, so this read fails and clears
        // validity if anything else is stored there.
        _type = getValue("type", TypeMirror.class);
        _namespace = getValue("namespace", String.class);
        _name = getValue("name", String.class);
        // Boolean is boxed, so this is null when the member is absent or mistyped. The prism is
        // then reported invalid, but it is still returned.
        _required = getValue("required", Boolean.class);

        // Values holds the explicit members only. Members left at their defaults return null from
        // Values even when the typed accessor has a value.
        values = new XmlElementRefPrism.Values(memberValues);
        this.mirror = mirror;
        // This must follow every read, because any one of them can clear the valid flag.
        isValid = valid;
    }

    public TypeMirror type() {
        return _type;
    }

    public String namespace() {
        return _namespace;
    }

    public String name() {
        return _name;
    }

    /**
     * This can return null, so callers should check isValid or test for null before unboxing.
     */
    public Boolean required() {
        return _required;
    }

    public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlElementRef";

    public static final class Values {

        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue type() {
            return values.get("type");
        }

        public AnnotationValue namespace() {
            return values.get("namespace");
        }

        public AnnotationValue name() {
            return values.get("name");
        }

        public AnnotationValue required() {
            return values.get("required");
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
            // Matching is by qualified name, and only the first XmlElementRef annotation on the
            // element is used.
            if ("jakarta.xml.bind.annotation.XmlElementRef"
                    .contentEquals(((TypeElement) annotationMirror.getAnnotationType().asElement()).getQualifiedName())) {
                return annotationMirror;
            }
        }
        return null;
    }

    /**
     * Lookup order is the explicit member, then the declared default, then null. A value of the
     * wrong type yields null rather than throwing.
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
