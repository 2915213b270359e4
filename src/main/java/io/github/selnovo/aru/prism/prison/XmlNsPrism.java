/*
 * Reads a jakarta.xml.bind XmlNs annotation from its mirror and exposes its prefix and
 * namespaceURI members as Strings. Static finders locate a mirror on an element or accept one,
 * check its type name, and only then construct the prism. The constructor gathers written members
 * and declared defaults and resolves both members, preferring written values. If either member
 * cannot be read as a String, it sets isValid to false.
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

public final class XmlNsPrism {

    private final String _prefix;
    private final String _namespaceURI;

    /**
     * getInstance and getOptional match this against the annotation type's toString; getMirror
     * matches it against the qualified name.
     */
    public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlNs";

    public static boolean isInstance(final AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }

    public static boolean isPresent(final Element element) {
        return getInstanceOn(element) != null;
    }

    /**
     * Returns null if the element lacks the annotation or if getInstance rejects the mirror.
     */
    public static XmlNsPrism getInstanceOn(final Element element) {
        final AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return null;
        }
        return getInstance(mirror);
    }

    public static Optional<XmlNsPrism> getOptionalOn(final Element element) {
        final AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return Optional.empty();
        }
        return getOptional(mirror);
    }

    /**
     * Accepting null lets callers pass a lookup result straight through; a wrong annotation type
     * also yields null.
     */
    public static XmlNsPrism getInstance(final AnnotationMirror mirror) {
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return null;
        }
        return new XmlNsPrism(mirror);
    }

    public static Optional<XmlNsPrism> getOptional(final AnnotationMirror mirror) {
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.empty();
        }

        return Optional.of(new XmlNsPrism(mirror));
    }

    /**
     * Wraps memberValues, which has only written members, so prefix() or namespaceURI() returns
     * null when that member was left at its default.
     */
    public final static class Values {

        private final Map<String, AnnotationValue> values;

        private Values(final Map<String, AnnotationValue> values) {
            this.values = values;
        }


        public AnnotationValue prefix() {
            return this.values.get("prefix");
        }

        public AnnotationValue namespaceURI() {
            return this.values.get("namespaceURI");
        }

    }

    public final Values values;
    public final boolean isValid;
    public final AnnotationMirror mirror;

    /**
     * The initializers for defaults, memberValues and valid run before this body despite appearing
     * later in the class.
     */
    private XmlNsPrism(final AnnotationMirror mirror) {
        this.mirror = mirror;

        // Grab the values, including the defaults
        for (final ExecutableElement annotationMethod : mirror.getElementValues().keySet()) {
            this.memberValues.put(annotationMethod.getSimpleName().toString(), mirror.getElementValues().get(annotationMethod));
        }

        // A member without a default gets null from getDefaultValue, and that null is stored.
        for (final ExecutableElement annotationMethod : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            this.defaults.put(annotationMethod.getSimpleName().toString(), annotationMethod.getDefaultValue());
        }
        
        // Now the values (to make them nicer to pull out)

        this._prefix = getValue("prefix", String.class);

        // If either member is missing from both maps or holds a non-String value, its field stays
        // null and valid is cleared.
        this._namespaceURI = getValue("namespaceURI", String.class);

        this.values = new Values(this.memberValues);

        this.isValid = this.valid;
    }

    public String prefix() {
        return this._prefix;
    }

    public String namespaceURI() {
        return this._namespaceURI;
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
     * Example: with prefix written as "ns" and namespaceURI left at its default, the first lookup
     * uses the written value and the second falls through to defaults. The isInstance check guards
     * the cast, so a mismatched value returns null instead of throwing ClassCastException.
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
