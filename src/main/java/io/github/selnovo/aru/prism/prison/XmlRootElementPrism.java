/*
 * Reads a jakarta.xml.bind XmlRootElement annotation from its mirror and exposes its namespace and
 * name members as Strings. Static finders locate a mirror on an element or accept one and verify
 * its type name, and only then call the constructor. The constructor gathers written members and
 * declared defaults and resolves both members, preferring written values. It sets isValid to false
 * if either member cannot be read as a String.
 */
package io.github.selnovo.aru.prism.prison;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

public final class XmlRootElementPrism {

    private final String _namespace;
    private final String _name;

    /**
     * getInstance and getOptional compare this with the annotation type's toString; getMirror
     * compares it with the qualified name.
     */
    public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlRootElement";

    public static boolean isInstance(final AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }

    public static boolean isPresent(final Element element) {
        return getInstanceOn(element) != null;
    }

    /**
     * Returns null when the element carries no such annotation or getInstance rejects the mirror.
     */
    public static XmlRootElementPrism getInstanceOn(final Element element) {
        final AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return null;
        }
        return getInstance(mirror);
    }

    public static Optional<XmlRootElementPrism> getOptionalOn(final Element element) {
        final AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return Optional.empty();
        }
        return getOptional(mirror);
    }

    /**
     * A null argument or a mirror of another annotation type yields null, so the constructor
     * always receives a matching mirror.
     */
    public static XmlRootElementPrism getInstance(final AnnotationMirror mirror) {
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return null;
        }
        return new XmlRootElementPrism(mirror);
    }

    public static Optional<XmlRootElementPrism> getOptional(final AnnotationMirror mirror) {
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.empty();
        }

        return Optional.of(new XmlRootElementPrism(mirror));
    }

    /**
     * Backed by memberValues, so name() and namespace() return null for members not written where
     * the annotation is used.
     */
    public final static class Values {

        private final Map<String, AnnotationValue> values;

        private Values(final Map<String, AnnotationValue> values) {
            this.values = values;
        }


        public AnnotationValue namespace() {
            return this.values.get("namespace");
        }

        public AnnotationValue name() {
            return this.values.get("name");
        }

    }

    public final Values values;
    public final boolean isValid;
    public final AnnotationMirror mirror;

    /**
     * The field initializers below run before this body, so defaults and memberValues already
     * exist.
     */
    private XmlRootElementPrism(final AnnotationMirror mirror) {
        this.mirror = mirror;

        // Grab the values, including the defaults
        for (final ExecutableElement annotationMethod : mirror.getElementValues().keySet()) {
            this.memberValues.put(annotationMethod.getSimpleName().toString(), mirror.getElementValues().get(annotationMethod));
        }

        // getDefaultValue gives null for a member without a default, and that null is stored as
        // the map value.
        for (final ExecutableElement annotationMethod : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            this.defaults.put(annotationMethod.getSimpleName().toString(), annotationMethod.getDefaultValue());
        }
        
        // Now the values (to make them nicer to pull out)

        this._namespace = getValue("namespace", String.class);

        // A member missing from both maps or holding a non-String value leaves its field null and
        // clears valid.
        this._name = getValue("name", String.class);

        this.values = new Values(this.memberValues);

        this.isValid = this.valid;
    }

    public String namespace() {
        return this._namespace;
    }

    public String name() {
        return this._name;
    }


    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

    private boolean valid = true;

    /**
     * Must only run during construction, before isValid copies valid.
     */
    private <T> T getValue(final String memberName, final Class<T> expected) {
        final T v = getValue(this.memberValues, this.defaults, memberName, expected);
        if (v == null) {
            this.valid = false;
        }
        return v;
    }

    private static AnnotationMirror getMirror(final Element element) {
        for (final AnnotationMirror mirror : element.getAnnotationMirrors()) {
            if (PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
                return mirror;
            }
        }
        return null;
    }

    /**
     * Example: if only name is written, that lookup takes the written value while namespace falls
     * through to defaults. The isInstance check keeps the cast from throwing, and any mismatch
     * returns null.
     */
    private static <T> T getValue(final Map<String, AnnotationValue> explicitValues, final Map<String, AnnotationValue> defaultValues,
                                  final String memberName, final Class<T> type) {
        AnnotationValue av = explicitValues.get(memberName);
        if (av == null) {
            av = defaultValues.get(memberName);
        }
        if (av == null) {
            return null;
        }
        if (type.isInstance(av.getValue())) {
            return type.cast(av.getValue());
        }
        return null;
    }

}
