/*
 * Reads a jakarta.xml.bind.annotation.XmlSeeAlso annotation mirror during annotation processing
 * and exposes its value member as a list of type mirrors. Static lookups locate the mirror on an
 * element or check a supplied one. The private constructor fills the explicit-value and default
 * maps before reading the member through the array helper. The list is read once and cached, and
 * the raw explicit values stay reachable through values.
 */
package io.github.selnovo.aru.prism.prison;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

/**
 * Prism for reading mirrors of
 * <strong>@jakarta.xml.bind.annotation.XmlSeeAlso</strong>
 * 
 */
public final class XmlSeeAlsoPrism {
    /**
     * The annotation API represents class literals as TypeMirror, so each listed class appears
     * here in written order; a list that mixes in anything else becomes empty.
     */
    private final List<TypeMirror> _value;
    public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlSeeAlso";
    public final Values values;
    /**
     * A snapshot of valid, taken as the constructor's last step.
     */
    public final boolean isValid;
    public final AnnotationMirror mirror;

    public static boolean isInstance(AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }

    /**
     * True only when the element carries a matching annotation; it builds a full prism to decide,
     * so every call reads all members again.
     */
    public static boolean isPresent(Element element) {
        return getInstanceOn(element) != null;
    }

    public static XmlSeeAlsoPrism getInstanceOn(Element element) {
        AnnotationMirror mirror = getMirror(element);

        if (mirror == null) {
            return null;
        }

        return getInstance(mirror);
    }

    /**
     * Same lookup as getInstanceOn, but an absent annotation or a non-matching mirror gives
     * Optional.empty() instead of null.
     */
    public static Optional<XmlSeeAlsoPrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);

        if (mirror == null) {
            return Optional.empty();
        }

        return getOptional(mirror);
    }

    public static XmlSeeAlsoPrism getInstance(AnnotationMirror mirror) {
        if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return new XmlSeeAlsoPrism(mirror);
        } else {
            return null;
        }
    }

    public static Optional<XmlSeeAlsoPrism> getOptional(AnnotationMirror mirror) {
        if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.of(new XmlSeeAlsoPrism(mirror));
        } else {
            return Optional.empty();
        }
    }

    private XmlSeeAlsoPrism(AnnotationMirror mirror) {
        // getElementValues returns only explicitly written members, so a value member left out
        // here is looked up in defaults instead.
        for (ExecutableElement elem : mirror.getElementValues().keySet()) {
            memberValues.put(elem.getSimpleName().toString(), mirror.getElementValues().get(elem));
        }

        Element annotype = mirror.getAnnotationType().asElement();
        for (ExecutableElement elem : ElementFilter.methodsIn(annotype.getEnclosedElements())) {
            defaults.put(elem.getSimpleName().toString(), elem.getDefaultValue());
        }
        // Needs both maps filled first, since the helper looks for "value" in memberValues and
        // then in defaults.
        _value = getArrayValues("value", TypeMirror.class);
        values = new Values(memberValues);
        this.mirror = mirror;
        this.isValid = valid;
    }

    public List<TypeMirror> value() {
        return this._value;
    }

    @SuppressWarnings("unused")
    public static final class Values {
        /**
         * Shares the memberValues map, so value() returns null when value was not written
         * explicitly.
         */
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue value() {
            return values.get("value");
        }
    }

    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
    private boolean valid = true;

    private <T> T getValue(String key, Class<T> c) {
        T value = getValue(memberValues, defaults, key, c);
        if (value == null) {
            valid = false;
        }
        return value;
    }

    private <T> List<T> getArrayValues(String key, Class<T> c) {
        List<T> values = getArrayValues(memberValues, defaults, key, c);
        if (values == null) {
            valid = false;
        }
        return values;
    }

    /**
     * Unlike getInstance, this matches on the qualified name of the annotation's type element; the
     * first matching mirror on the element wins.
     */
    private static AnnotationMirror getMirror(Element element) {
        for (AnnotationMirror m : element.getAnnotationMirrors()) {
            if (PRISM_TYPE.contentEquals(((TypeElement)m.getAnnotationType().asElement()).getQualifiedName())) {
                return m;
            }
        }
        return null;
    }

    private static <T> T getValue(Map<String, AnnotationValue> memberValues, Map<String, AnnotationValue> defaults, String key, Class<T> c) {
        AnnotationValue val = memberValues.get(key);
        if(val == null) {
            val = defaults.get(key);
        }

        if(val == null) {
            return null;
        } else if (c.isInstance(val.getValue())) {
            return c.cast(val.getValue());
        } else {
            return null;
        }
    }

    /**
     * Example: for a written value of {A.class, B.class}, both entries unwrap to TypeMirror and
     * the result holds two items. The immutable List.of() is returned for absent or non-list
     * values, so callers should not add to the result.
     */
    private static <T> List<T> getArrayValues(Map<String, AnnotationValue> memberValues, Map<String, AnnotationValue> defaults, String key, Class<T> c) {
        AnnotationValue val = memberValues.get(key);
        if(val == null) {
            val = defaults.get(key);
        }

        if(val == null) {
            return List.of();
        } else if (val.getValue() instanceof List) {
            List<T> trueList = new ArrayList<>();
            for (AnnotationValue av : getValueAsList(val)) {
                if(c.isInstance(av.getValue())) {
                    trueList.add(c.cast(av.getValue()));
                } else {
                    return List.of();
                }
            }
            return trueList;
        } else {
            return List.of();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<AnnotationValue> getValueAsList(AnnotationValue av) {
        return (List<AnnotationValue>) av.getValue();
    }

}
