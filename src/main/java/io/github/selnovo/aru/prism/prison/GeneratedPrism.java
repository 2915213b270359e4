/*
 * Wraps an AnnotationMirror for the Generated annotation so an annotation processor can read its
 * members as plain Java values. A factory method first checks that the mirror's type matches, then
 * the constructor merges explicitly written members with the annotation's declared defaults,
 * explicit ones taking precedence. Each typed accessor returns the resolved value. The raw
 * explicit AnnotationValues stay reachable through the values field. A failed scalar lookup clears
 * isValid.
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

/**
 * Prism for the {@code io.github.selnovo.aru.annotations.Generated} annotation, used to mark generated classes.
 */
public final class GeneratedPrism {

    private final List<String> _value;
    private final String _comments;

    /**
     * Builds a full prism just to test the type, so this costs as much as getInstance.
     */
    public static boolean isInstance(AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }


    public static boolean isPresent(Element element) {
        return getInstanceOn(element) != null;
    }


    public static GeneratedPrism getInstanceOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        return mirror == null ? null : getInstance(mirror);
    }


    public static Optional<GeneratedPrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        return mirror == null ? Optional.empty() : getOptional(mirror);
    }


    /**
     * Matches on the annotation type's string form; any other annotation yields null rather than
     * an exception.
     */
    public static GeneratedPrism getInstance(AnnotationMirror mirror) {
        if (mirror != null && io.github.selnovo.aru.annotations.Generated.class.getName().equals(mirror.getAnnotationType().toString())) {
            return new GeneratedPrism(mirror);
        }
        return null;
    }


    public static Optional<GeneratedPrism> getOptional(AnnotationMirror mirror) {
        if (mirror != null && io.github.selnovo.aru.annotations.Generated.class.getName().equals(mirror.getAnnotationType().toString())) {
            return Optional.of(new GeneratedPrism(mirror));
        }
        return Optional.empty();
    }

    /**
     * Both maps must be filled before the getValue and getArrayValues calls below, because those
     * calls read them.
     */
    private GeneratedPrism(AnnotationMirror mirror) {
        for (ExecutableElement element : mirror.getElementValues().keySet())
            memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
        // Members without a default store null here, so a lookup falls through to null when the
        // member was also not written.
        for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements()))
            defaults.put(element.getSimpleName().toString(), element.getDefaultValue());

        this._value = getArrayValues("value", String.class);
        this._comments = getValue("comments", String.class);
        this.values = new Values(memberValues);
        this.mirror = mirror;
        // Copies the flag only after every lookup has had the chance to clear it.
        this.isValid = valid;
    }

    public List<String> value() {
        return _value;
    }

    public String comments() {
        return _comments;
    }

    public static final class Values {
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue value() {
            return values.get("value");
        }
        public AnnotationValue comments() {
            return values.get("comments");
        }
    }

    public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.Generated";
    /**
     * Holds only explicitly written members, so an accessor returns null for a member left at its
     * default.
     */
    public final Values values;
    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
    /**
     * Working flag that the instance getValue clears whenever a lookup comes back null.
     */
    private boolean valid = true;
    public final boolean isValid;
    public final AnnotationMirror mirror;

    /**
     * The unchecked cast is sound because the static overload only returns values that passed
     * type.isInstance.
     */
    private <T> T getValue(String name, Class<T> type) {
        final Object o = getValue(memberValues, defaults, name, type);
        if (o == null) {
            this.valid = false;
        }
        return (T) o;
    }

    private <T> List<T> getArrayValues(String name, Class<T> type) {
        final List<T> l = getArrayValues(memberValues, defaults, name, type);
        if (l == null) {
            this.valid = false;
        }
        return l;
    }

    /**
     * Returns the first mirror whose qualified name equals PRISM_TYPE, or null if the element
     * carries none.
     */
    private static AnnotationMirror getMirror(Element element) {
        for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
            if (PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
                return mirror;
            }
        }
        return null;
    }

    /**
     * Falls back to the default only when the member was not written. A value of the wrong class
     * yields null rather than a ClassCastException.
     */
    private static <T> T getValue(Map<String, AnnotationValue> explicitValues, Map<String, AnnotationValue> defaultValues, String name, Class<T> type) {
        AnnotationValue annotationValue = explicitValues.get(name);
        if (annotationValue == null) {
            annotationValue = defaultValues.get(name);
        }

        if (annotationValue == null) {
            return null;
        }

        if (type.isInstance(annotationValue.getValue())) {
            return type.cast(annotationValue.getValue());
        }

        return null;
    }

    /**
     * An absent member, a non-list value, or any single element of the wrong class all give an
     * empty list. For example, elements "a" and 5 with type String return List.of(), discarding
     * "a".
     */
    private static <T> List<T> getArrayValues(Map<String, AnnotationValue> explicitValues, Map<String, AnnotationValue> defaultValues, String name, Class<T> type) {
        AnnotationValue annotationValue = explicitValues.get(name);
        if (annotationValue == null) {
            annotationValue = defaultValues.get(name);
        }

        if (annotationValue == null) {
            return List.of();
        }

        if (annotationValue.getValue() instanceof List) {
            final List<T> l = new ArrayList<>();
            for (AnnotationValue av : getValueAsList(annotationValue)) {
                if (type.isInstance(av.getValue())) {
                    l.add(type.cast(av.getValue()));
                } else {
                    return List.of();
                }
            }
            return l;
        } else {
            return List.of();
        }
    }

    /**
     * The unchecked cast relies on the caller having already checked that the value is a List.
     */
    private static List<? extends AnnotationValue> getValueAsList(AnnotationValue value) {
        return (List<? extends AnnotationValue>) value.getValue();
    }
}
