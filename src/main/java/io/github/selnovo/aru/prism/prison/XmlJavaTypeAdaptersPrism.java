/*
 * Reads a jakarta.xml.bind XmlJavaTypeAdapters container annotation and turns its array-valued
 * value member into a list of XmlJavaTypeAdapterPrism objects. Static finders locate or accept a
 * mirror and check its type name before calling the constructor. The constructor collects written
 * members and declared defaults and reads the array, preferring the written value. It then wraps
 * each nested mirror with XmlJavaTypeAdapterPrism.getInstance. isValid records whether a lookup
 * flagged a failure, and Values exposes the raw written AnnotationValues.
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
import javax.lang.model.util.ElementFilter;

public final class XmlJavaTypeAdaptersPrism {

    private final List<XmlJavaTypeAdapterPrism> _value;

    /**
     * getInstance and getOptional compare this with the annotation type's toString; getMirror
     * compares it with the element's qualified name.
     */
    public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapters";

    public static boolean isInstance(final AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }

    public static boolean isPresent(final Element element) {
        return getInstanceOn(element) != null;
    }

    /**
     * Returns null when the element lacks the annotation or when the found mirror fails the
     * getInstance check.
     */
    public static XmlJavaTypeAdaptersPrism getInstanceOn(final Element element) {
        final AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return null;
        }
        return getInstance(mirror);
    }

    public static Optional<XmlJavaTypeAdaptersPrism> getOptionalOn(final Element element) {
        final AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return Optional.empty();
        }
        return getOptional(mirror);
    }

    public static XmlJavaTypeAdaptersPrism getInstance(final AnnotationMirror mirror) {
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return null;
        }
        return new XmlJavaTypeAdaptersPrism(mirror);
    }

    public static Optional<XmlJavaTypeAdaptersPrism> getOptional(final AnnotationMirror mirror) {
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.empty();
        }

        return Optional.of(new XmlJavaTypeAdaptersPrism(mirror));
    }

    /**
     * Shares memberValues, so value() is null unless the array was written where the annotation is
     * used.
     */
    public final static class Values {

        private final Map<String, AnnotationValue> values;

        private Values(final Map<String, AnnotationValue> values) {
            this.values = values;
        }


        public AnnotationValue value() {
            return this.values.get("value");
        }

    }

    public final Values values;
    public final boolean isValid;
    public final AnnotationMirror mirror;

    /**
     * The map and valid initializers declared below run before this body, so the maps are ready
     * for the loops.
     */
    private XmlJavaTypeAdaptersPrism(final AnnotationMirror mirror) {
        this.mirror = mirror;

        // Grab the values, including the defaults
        for (final ExecutableElement annotationMethod : mirror.getElementValues().keySet()) {
            this.memberValues.put(annotationMethod.getSimpleName().toString(), mirror.getElementValues().get(annotationMethod));
        }

        // getDefaultValue yields null for a member without a default, and that null is stored as
        // the map value.
        for (final ExecutableElement annotationMethod : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            this.defaults.put(annotationMethod.getSimpleName().toString(), annotationMethod.getDefaultValue());
        }
        
        // Now the values (to make them nicer to pull out)

        final var tmpvalue = getArrayValues("value", AnnotationMirror.class);
        // The list is sized to the fetched array, with one entry per nested mirror in the same
        // order. A mirror whose type is not XmlJavaTypeAdapter becomes a null entry, because
        // getInstance returns null for it.
        this._value = new ArrayList<>(tmpvalue.size());
        for (final AnnotationMirror m : tmpvalue) {
            this._value.add(XmlJavaTypeAdapterPrism.getInstance(m));
        }

        this.values = new Values(this.memberValues);

        // Copied last, so it reflects the getArrayValues call above.
        this.isValid = this.valid;
    }

    /**
     * Returns the constructor's list itself rather than a copy, so any change a caller makes is
     * seen by later callers.
     */
    public List<XmlJavaTypeAdapterPrism> value() {
        return this._value;
    }


    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

    private boolean valid = true;

    private <T> T getValue(final String memberName, final Class<T> expected) {
        final T v = getValue(this.memberValues, this.defaults, memberName, expected);
        if (v == null) {
            this.valid = false;
        }
        return v;
    }

    /**
     * Clears valid on a null result. The static overload below reports a missing or mistyped array
     * as an empty list.
     */
    private <T> List<T> getArrayValues(final String memberName, final Class<T> expected) {
        final var vals = getArrayValues(this.memberValues, this.defaults, memberName, expected);
        if (vals == null) {
            this.valid = false;
        }
        return vals;
    }

    /**
     * Returns the first mirror whose qualified name matches, or null if none does.
     */
    private static AnnotationMirror getMirror(final Element element) {
        for (final AnnotationMirror mirror : element.getAnnotationMirrors()) {
            if (PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
                return mirror;
            }
        }
        return null;
    }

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

    /**
     * The written value wins over the default. The array is accepted only if every element's value
     * is an instance of type. For value = {m1, m2} holding two annotation mirrors, the result has
     * two entries. A single non-mirror element makes the whole result List.of(), as does a member
     * absent from both maps or a value that is not a List.
     */
    private static <T> List<T> getArrayValues(final Map<String, AnnotationValue> explicitValues, final Map<String, AnnotationValue> defaultValues,
                                              final String memberName, final Class<T> type) {
        AnnotationValue av = explicitValues.get(memberName);
        if (av == null) {
            av = defaultValues.get(memberName);
        }

        if (av == null) {
            return List.of();
        }

        if (av.getValue() instanceof List) {
            final List<T> vals = new ArrayList<>();
            for (final AnnotationValue v : getValueAsList(av)) {
                if (type.isInstance(v.getValue())) {
                    vals.add(type.cast(v.getValue()));
                } else {
                    return List.of();
                }
            }
            return vals;
        }
        return List.of();
    }

    /**
     * An array-valued AnnotationValue carries a List of AnnotationValue. The caller's instanceof
     * List check runs before this unchecked cast.
     */
    private static List<AnnotationValue> getValueAsList(final AnnotationValue av) {
        @SuppressWarnings("unchecked")
        final List<AnnotationValue> vals = (List<AnnotationValue>) av.getValue();
        return vals;
    }

}
