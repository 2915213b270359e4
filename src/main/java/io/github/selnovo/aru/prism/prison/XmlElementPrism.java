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
 * Wraps an XmlElement annotation mirror and reads its six members, including the type member,
 * which is a class literal.
 */
public final class XmlElementPrism {

    private final String _name;

    private final Boolean _nillable;

    private final Boolean _required;

    private final String _namespace;

    private final String _defaultValue;

    private final TypeMirror _type;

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
    public static XmlElementPrism getInstanceOn(Element element) {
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
    public static Optional<XmlElementPrism> getOptionalOn(Element element) {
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
    public static XmlElementPrism getInstance(AnnotationMirror mirror) {
        if (null == mirror) {
            return null;
        }

        // It should be impossible to do anything with a mirror of a different type here
        // except via unsafe casts.
        if (!"jakarta.xml.bind.annotation.XmlElement".equals(mirror.getAnnotationType().toString())) {
            return null;
        }

        return new XmlElementPrism(mirror);
    }

    /**
     * Attempt to get an instance of this annotation from the given mirror. Returns
     * an empty {@link Optional} when not applicable
     *
     * @param mirror The mirror to test
     * @return The optional
     * @see #isInstance(AnnotationMirror) for checking from the class
     */
    public static Optional<XmlElementPrism> getOptional(AnnotationMirror mirror) {
        if (null == mirror) {
            return Optional.empty();
        }

        // It should be impossible to do anything with a mirror of a different type here
        // except via unsafe casts.
        if (!"jakarta.xml.bind.annotation.XmlElement".equals(mirror.getAnnotationType().toString())) {
            return Optional.empty();
        }

        return Optional.of(new XmlElementPrism(mirror));
    }

    private XmlElementPrism(AnnotationMirror mirror) {
        // The mirror is not null checked here.
        for (var key : mirror.getElementValues().keySet()) {
            memberValues.put(key.getSimpleName().toString(), mirror.getElementValues().get(key));
        }

        for (var method : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            defaults.put(method.getSimpleName().toString(), method.getDefaultValue());
        }
        _name = getValue("name", String.class);
        // Boolean members are boxed, and a failed lookup gives null rather than false.
        _nillable = getValue("nillable", Boolean.class);
        _required = getValue("required", Boolean.class);
        _namespace = getValue("namespace", String.class);
        _defaultValue = getValue("defaultValue", String.class);
        // Class-valued members come back from AnnotationValue as a TypeMirror, not as a Class. If
        // the value is not a TypeMirror, type() returns null and isValid is false.
        _type = getValue("type", TypeMirror.class);

        // Values sees only members written explicitly. For example, if only name is set, then
        // values.type() is null while type() still returns the default.
        values = new XmlElementPrism.Values(memberValues);
        this.mirror = mirror;
        // This must stay after the six reads, because each of them can clear the valid flag.
        isValid = valid;
    }

    public String name() {
        return _name;
    }

    /**
     * This returns null when the member is missing or mistyped, so callers must check before
     * unboxing.
     */
    public Boolean nillable() {
        return _nillable;
    }

    public Boolean required() {
        return _required;
    }

    public String namespace() {
        return _namespace;
    }

    public String defaultValue() {
        return _defaultValue;
    }

    /**
     * This is a TypeMirror, so a class named in the annotation can be represented even when it is
     * not loadable by the processor.
     */
    public TypeMirror type() {
        return _type;
    }

    public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlElement";

    public static final class Values {

        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue name() {
            return values.get("name");
        }

        public AnnotationValue nillable() {
            return values.get("nillable");
        }

        public AnnotationValue required() {
            return values.get("required");
        }

        public AnnotationValue namespace() {
            return values.get("namespace");
        }

        public AnnotationValue defaultValue() {
            return values.get("defaultValue");
        }

        public AnnotationValue type() {
            return values.get("type");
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
            // The first XmlElement annotation found on the element is the one used.
            if ("jakarta.xml.bind.annotation.XmlElement"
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
