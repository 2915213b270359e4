/*
 * Reads a jakarta.xml.bind XmlJavaTypeAdapter annotation from its javax.lang.model mirror and
 * exposes its value and type members as TypeMirrors. Static finders either locate the mirror on an
 * element or accept one directly, and they check its type name before calling the private
 * constructor. The constructor fills a map of written members and a map of declared defaults, then
 * resolves each member with the written value first. It records in isValid whether both members
 * resolved.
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
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

public final class XmlJavaTypeAdapterPrism {

    private final TypeMirror _value;
    private final TypeMirror _type;

    /**
     * getInstance and getOptional compare this with the annotation type's toString; getMirror
     * compares it with the element's qualified name.
     */
    public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter";

    public static boolean isInstance(final AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }

    public static boolean isPresent(final Element element) {
        return getInstanceOn(element) != null;
    }

    /**
     * Returns null both when the element has no such annotation and when getInstance rejects the
     * mirror it found.
     */
    public static XmlJavaTypeAdapterPrism getInstanceOn(final Element element) {
        final AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return null;
        }
        return getInstance(mirror);
    }

    public static Optional<XmlJavaTypeAdapterPrism> getOptionalOn(final Element element) {
        final AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return Optional.empty();
        }
        return getOptional(mirror);
    }

    /**
     * Together with getOptional, this is the only way to reach the constructor, so every prism
     * wraps a mirror of the expected type. A null argument yields null rather than an exception.
     */
    public static XmlJavaTypeAdapterPrism getInstance(final AnnotationMirror mirror) {
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return null;
        }
        return new XmlJavaTypeAdapterPrism(mirror);
    }

    public static Optional<XmlJavaTypeAdapterPrism> getOptional(final AnnotationMirror mirror) {
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.empty();
        }

        return Optional.of(new XmlJavaTypeAdapterPrism(mirror));
    }

    /**
     * Holds the same map as memberValues, which has only written members. Each accessor therefore
     * returns null for a member left at its default.
     */
    public final static class Values {

        private final Map<String, AnnotationValue> values;

        private Values(final Map<String, AnnotationValue> values) {
            this.values = values;
        }


        public AnnotationValue value() {
            return this.values.get("value");
        }

        public AnnotationValue type() {
            return this.values.get("type");
        }

    }

    public final Values values;
    public final boolean isValid;
    public final AnnotationMirror mirror;

    /**
     * The field initializers for defaults, memberValues and valid run before this body even though
     * they are declared below, so both maps exist when the loops fill them.
     */
    private XmlJavaTypeAdapterPrism(final AnnotationMirror mirror) {
        this.mirror = mirror;

        // Grab the values, including the defaults
        for (final ExecutableElement annotationMethod : mirror.getElementValues().keySet()) {
            // getElementValues holds only the members written where the annotation is used.
            this.memberValues.put(annotationMethod.getSimpleName().toString(), mirror.getElementValues().get(annotationMethod));
        }

        // Stores every declared member's default. getDefaultValue gives null for a member without
        // one, and that null becomes the map value.
        for (final ExecutableElement annotationMethod : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            this.defaults.put(annotationMethod.getSimpleName().toString(), annotationMethod.getDefaultValue());
        }
        
        // Now the values (to make them nicer to pull out)

        this._value = getValue("value", TypeMirror.class);

        // Class-literal members surface as TypeMirror. A missing or differently typed value leaves
        // the field null and clears valid.
        this._type = getValue("type", TypeMirror.class);

        this.values = new Values(this.memberValues);

        this.isValid = this.valid;
    }

    public TypeMirror value() {
        return this._value;
    }

    public TypeMirror type() {
        return this._type;
    }


    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

    private boolean valid = true;

    /**
     * Turns a failed lookup into valid = false. It must run inside the constructor, before isValid
     * copies the flag.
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
     * A written value wins: if memberValues maps "type", defaults is never consulted for it. If
     * the member is absent from both maps, or its getValue is not an instance of type, the method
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
