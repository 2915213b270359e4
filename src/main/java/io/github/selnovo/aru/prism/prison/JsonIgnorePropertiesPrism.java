package io.github.selnovo.aru.prism.prison;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.util.ElementFilter;

/** Annotation prism for JsonIgnoreProperties. */
public final class JsonIgnorePropertiesPrism {
    /**
     * Property names in source order. Empty, never null, when the member is absent or malformed.
     */
    private final List<String> _value;

    /**
     * These flags are boxed so that a failed read is visible as null and also shows in isValid.
     */
    private final Boolean _ignoreUnknown;

    private final Boolean _allowGetters;

    private final Boolean _allowSetters;

    /** The qualified name for JsonIgnoreProperties */
    public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonIgnoreProperties";

    /** The values explicitly set on the annotation */
    public final Values values;

    /** Whether this prism is valid */
    public final boolean isValid;

    /**
     * The source mirror, kept for reporting.
     */
    public final AnnotationMirror mirror;

    /** 
     * Whether the supplied {@link AnnotationMirror} is an instance of this class 
     * @param mirror
     * @return true if the mirror is a JsonIgnoreProperties annotation
     */
    public static boolean isInstance(AnnotationMirror mirror) {
        // This constructs a full prism just to answer the type test.
        return getInstance(mirror) != null;
    }

    /** 
     * Whether JsonIgnoreProperties is present on the supplied element 
     * @param element
     * @return true if the element carries JsonIgnoreProperties
     */
    public static boolean isPresent(Element element) {
        // Only direct annotations are considered, not meta-annotations.
        return getInstanceOn(element) != null;
    }

    /**
     * Get an instance from the element
     * @param element The Element
     * @return The Annotation Prism for the specified annotation on the element
     */
    public static JsonIgnorePropertiesPrism getInstanceOn(Element element) {
        // Returns the first matching mirror only.
        AnnotationMirror mirror = getMirror(element);
        if (mirror == null) return null;
        return getInstance(mirror);
    }

    /**
     * Get an instance from the element
     * @param element The Element
     * @return The Annotation Prism for the specified annotation on the element
     */
    public static Optional<JsonIgnorePropertiesPrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        if (mirror == null) return Optional.empty();
        return getOptional(mirror);
    }

    /**
     * Get all possible instances on a meta-annotated element
     * @param element
     * @return All of the available instances, possibly including the non-meta annotated version
     */
    public static List<JsonIgnorePropertiesPrism> getAllOnMetaAnnotations(Element element) {
        // An immutable empty list on this path, a mutable one otherwise.
        if (element == null || element.getAnnotationMirrors().isEmpty()) {
            // Nothing annotated to search
            return List.of();
        }
        return getAllOnMetaAnnotations(element, new HashSet<>()).collect(Collectors.toList());
    }

    /**
     * A shared visited set of type names stops repeated expansion and cycles between mutually
     * meta-annotated types.
     */
    private static Stream<JsonIgnorePropertiesPrism> getAllOnMetaAnnotations(Element element, Set<String> found) {
        if (element == null || element.getAnnotationMirrors().isEmpty()) {
            // Nothing annotated to search
            return Stream.of();
        }
        // Each unseen annotation type is searched recursively, alongside that type's own
        // JsonIgnoreProperties mirrors.
        return element.getAnnotationMirrors()
            .stream()
            .map(AnnotationMirror::getAnnotationType)
            .filter(x -> found.add(x.toString()))
            .map(DeclaredType::asElement)
            .flatMap(x -> Stream.concat(getAllOnMetaAnnotations(x, found),
                getMirrors(x).map(JsonIgnorePropertiesPrism::getInstance)));
    }
 

    /** 
     * Get the instance from the supplied {@link AnnotationMirror}
     * @param mirror
     * @return An instance, if present, or null
     */
    public static JsonIgnorePropertiesPrism getInstance(AnnotationMirror mirror) {
        // Is this of the correct type?
        if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            // Type check by string form, unlike getMirror's qualified-name check.
            return new JsonIgnorePropertiesPrism(mirror);
        }
        // Nope
        return null;
    }

    /** 
     * Optionally get the instance from the supplied {@link AnnotationMirror}
     * @param mirror
     * @return The instance, if present, or empty
     */
    public static Optional<JsonIgnorePropertiesPrism> getOptional(AnnotationMirror mirror) {
        // Is this of the correct type?
        if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.of(new JsonIgnorePropertiesPrism(mirror));
        }
        // Nope
        return Optional.empty();
    }

    /**
     * The map and flag fields are initialized before this constructor body, even though they are
     * declared below it.
     */
    private JsonIgnorePropertiesPrism(AnnotationMirror mirror) {
        // Store the values from the annotation
        for (ExecutableElement executable : mirror.getElementValues().keySet()) {
            // Captures only members written at the usage site; Values relies on this.
            memberValues.put(executable.getSimpleName().toString(), mirror.getElementValues().get(executable));
        }

        // Store the defaults
        for (ExecutableElement executable : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            // Fills in declared defaults for members the usage site omits.
            defaults.put(executable.getSimpleName().toString(), executable.getDefaultValue());
        }

        // A value with any non-String entry becomes an empty list. This path never clears valid,
        // because getArrayValues never returns null.
        this._value = getArrayValues("value", String.class);
        // Explicit value wins over default. A wrong type gives null and clears valid.
        this._ignoreUnknown = getValue("ignoreUnknown", Boolean.class);
        this._allowGetters = getValue("allowGetters", Boolean.class);
        this._allowSetters = getValue("allowSetters", Boolean.class);


        // Shares memberValues directly, without copying it.
        this.values = new Values(this.memberValues);
        this.mirror = mirror;
        // Assigned last so every read above has already updated valid.
        this.isValid = valid;
    }

    /** The property names in the value member. */
    public List<String> value() { return this._value; }

    /** The ignoreUnknown member value. */
    public Boolean ignoreUnknown() { return this._ignoreUnknown; }

    /** The allowGetters member value. */
    public Boolean allowGetters() { return this._allowGetters; }

    /** The allowSetters member value. */
    public Boolean allowSetters() { return this._allowSetters; }

    /** Helper class to access annotation values */
    public static final class Values {
        /**
         * Explicit values only; a member left at its default reads as null here.
         */
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) { this.values = values; }

        /** 
         * The value member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue value(){ return this.values.get("value"); }

        /** 
         * The ignoreUnknown member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue ignoreUnknown(){ return this.values.get("ignoreUnknown"); }

        /** 
         * The allowGetters member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue allowGetters(){ return this.values.get("allowGetters"); }

        /** 
         * The allowSetters member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue allowSetters(){ return this.values.get("allowSetters"); }

    }

    /**
     * Member name to declared default, with null where none is declared.
     */
    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

    /**
     * Starts true and is cleared by any failed scalar read.
     */
    private boolean valid = true;

    /**
     * Clears valid when the member cannot be read as clazz.
     */
    private <T> T getValue(String key, Class<T> clazz) { 
        T res = getValue(memberValues, defaults, key, clazz);

        if (res == null) {
            this.valid = false;
        }

        return res;
    }

    /**
     * The null check cannot fire, because the static overload returns an empty list instead of
     * null.
     */
    private <T> List<T> getArrayValues(String key, Class<T> clazz) {
        List<T> res = getArrayValues(memberValues, defaults, key, clazz);

        if (res == null) {
            this.valid = false;
        }

        return res;
    }

    /**
     * Null when the element lacks this annotation directly.
     */
    private static AnnotationMirror getMirror(Element element) {
        for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
            if ((PRISM_TYPE).contentEquals(((TypeElement)mirror.getAnnotationType().asElement()).getQualifiedName())) {
                return mirror;
            }
        }
        return null;
    }

    private static Stream<? extends AnnotationMirror> getMirrors(Element element) {
        return element.getAnnotationMirrors()
            .stream()
            .filter(m -> (PRISM_TYPE).contentEquals(((TypeElement)m.getAnnotationType().asElement()).getQualifiedName()));
    }

    /**
     * Explicit value, then default, then null. The type must match exactly as an instance of
     * clazz.
     */
    private static <T> T getValue(Map<String, AnnotationValue> explicitValues, Map<String, AnnotationValue> defaultValues, String key, Class<T> clazz) {
        AnnotationValue av = explicitValues.get(key);
        if (av == null) {
            av = defaultValues.get(key);
        }
        if (av == null) return null;

        if (clazz.isInstance(av.getValue())) {
            return clazz.cast(av.getValue());
        }
        return null;
    }

    /**
     * Absent, non-list or any wrong-typed element all give an empty immutable list. One bad entry
     * discards the whole list, not just that entry.
     */
    private static <T> List<T> getArrayValues(Map<String, AnnotationValue> explicitValues, Map<String, AnnotationValue> defaultValues, String key, Class<T> clazz) {
        AnnotationValue av = explicitValues.get(key);
        if (av == null) {
            av = defaultValues.get(key);
        }
        if (av == null) return List.of();

        List<T> res;
        if (av.getValue() instanceof List) {
            res = new ArrayList<>();
            for (AnnotationValue avInner : getValueAsList(av)) {
                if (clazz.isInstance(avInner.getValue())) {
                    res.add(clazz.cast(avInner.getValue()));
                } else {
                    return List.of();
                }
            }
        } else {
            return List.of();
        }
        return res;
    }

    /**
     * Array-valued members hold a List of AnnotationValue, and the caller checks instanceof List
     * before this cast.
     */
    @SuppressWarnings("unchecked") 
    private static List<AnnotationValue> getValueAsList(AnnotationValue av) {
        return (List<AnnotationValue>)av.getValue();
    }

}
