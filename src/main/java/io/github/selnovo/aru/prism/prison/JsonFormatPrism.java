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
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.util.ElementFilter;

/** Annotation prism for JsonFormat. */
public final class JsonFormatPrism {
    /**
     * Raw pattern string, taken from the usage site or, failing that, from the annotation's
     * declared default.
     */
    private final String _pattern;

    /**
     * Stored as the enum constant's simple name only, so callers compare against names rather than
     * enum types.
     */
    private final String _shape;

    private final String _locale;

    private final String _timezone;

    private final String _lenient;

    /**
     * Boxed so that a missing or mistyped value can be held as null rather than a misleading zero.
     */
    private final Integer _radix;

    /**
     * Each entry is an enum constant name, kept in source order. An absent member gives an empty
     * list, never null.
     */
    private final List<String> _with;

    private final List<String> _without;

    /** The qualified name for JsonFormat */
    public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonFormat";

    /** The values explicitly set on the annotation */
    public final Values values;

    /** Whether this prism is valid */
    public final boolean isValid;

    /**
     * The mirror this prism was built from, kept so callers can report diagnostics against the
     * exact annotation.
     */
    public final AnnotationMirror mirror;

    /** 
     * Whether the supplied {@link AnnotationMirror} is an instance of this class 
     * @param mirror
     * @return true if the mirror is a JsonFormat annotation
     */
    public static boolean isInstance(AnnotationMirror mirror) {
        // This builds a full prism just to test the type, so it costs as much as getInstance.
        return getInstance(mirror) != null;
    }

    /** 
     * Whether JsonFormat is present on the supplied element 
     * @param element
     * @return true if the element carries JsonFormat
     */
    public static boolean isPresent(Element element) {
        // Only direct annotations count here; meta-annotations are not searched.
        return getInstanceOn(element) != null;
    }

    /**
     * Get an instance from the element
     * @param element The Element
     * @return The Annotation Prism for the specified annotation on the element
     */
    public static JsonFormatPrism getInstanceOn(Element element) {
        // Takes the first matching mirror. JsonFormat is not repeatable, so at most one is
        // expected.
        AnnotationMirror mirror = getMirror(element);
        if (mirror == null) return null;
        return getInstance(mirror);
    }

    /**
     * Get an instance from the element
     * @param element The Element
     * @return The Annotation Prism for the specified annotation on the element
     */
    public static Optional<JsonFormatPrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        if (mirror == null) return Optional.empty();
        return getOptional(mirror);
    }

    /**
     * Get all possible instances on a meta-annotated element
     * @param element
     * @return All of the available instances, possibly including the non-meta annotated version
     */
    public static List<JsonFormatPrism> getAllOnMetaAnnotations(Element element) {
        // An empty result is a fresh immutable list, while a non-empty one is a mutable list from
        // the collector.
        if (element == null || element.getAnnotationMirrors().isEmpty()) {
            // Nothing annotated to search
            return List.of();
        }
        return getAllOnMetaAnnotations(element, new HashSet<>()).collect(Collectors.toList());
    }

    /**
     * The found set holds annotation type names that have already been visited. It is shared
     * across the whole recursion so each type is expanded once, which also stops cycles between
     * annotations that annotate each other.
     */
    private static Stream<JsonFormatPrism> getAllOnMetaAnnotations(Element element, Set<String> found) {
        if (element == null || element.getAnnotationMirrors().isEmpty()) {
            // Nothing annotated to search
            return Stream.of();
        }
        // For each annotation type not yet seen, this recurses into that type's own annotations
        // and adds any JsonFormat mirrors carried directly by that type.
        return element.getAnnotationMirrors()
            .stream()
            .map(AnnotationMirror::getAnnotationType)
            .filter(x -> found.add(x.toString()))
            .map(DeclaredType::asElement)
            .flatMap(x -> Stream.concat(getAllOnMetaAnnotations(x, found),
                getMirrors(x).map(JsonFormatPrism::getInstance)));
    }
 

    /** 
     * Get the instance from the supplied {@link AnnotationMirror}
     * @param mirror
     * @return An instance, if present, or null
     */
    public static JsonFormatPrism getInstance(AnnotationMirror mirror) {
        // Is this of the correct type?
        if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            // The type is matched by the DeclaredType's string form, while getMirror matches on
            // the TypeElement's qualified name.
            return new JsonFormatPrism(mirror);
        }
        // Nope
        return null;
    }

    /** 
     * Optionally get the instance from the supplied {@link AnnotationMirror}
     * @param mirror
     * @return The instance, if present, or empty
     */
    public static Optional<JsonFormatPrism> getOptional(AnnotationMirror mirror) {
        // Is this of the correct type?
        if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.of(new JsonFormatPrism(mirror));
        }
        // Nope
        return Optional.empty();
    }

    /**
     * Field initializers for defaults, memberValues and valid run before this body even though
     * they are declared further down. The loops below rely on that.
     */
    private JsonFormatPrism(AnnotationMirror mirror) {
        // Store the values from the annotation
        for (ExecutableElement executable : mirror.getElementValues().keySet()) {
            // Only members written at the usage site appear in getElementValues, so this map feeds
            // Values and its null-when-unset contract.
            memberValues.put(executable.getSimpleName().toString(), mirror.getElementValues().get(executable));
        }

        // Store the defaults
        for (ExecutableElement executable : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            // Members without a default store null here, which getValue treats as missing.
            defaults.put(executable.getSimpleName().toString(), executable.getDefaultValue());
        }

        // Each read prefers the explicit value and falls back to the default. A wrong runtime type
        // yields null and clears valid.
        this._pattern = getValue("pattern", String.class);
        // Enum-valued members arrive as VariableElement constants, not as the enum objects.
        VariableElement _shape_element = getValue("shape", VariableElement.class);
        this.valid = this.valid && _shape_element != null;
        this._shape = _shape_element == null ? null : _shape_element.getSimpleName().toString();
        this._locale = getValue("locale", String.class);
        this._timezone = getValue("timezone", String.class);
        VariableElement _lenient_element = getValue("lenient", VariableElement.class);
        this.valid = this.valid && _lenient_element != null;
        this._lenient = _lenient_element == null ? null : _lenient_element.getSimpleName().toString();
        // Annotation int members come back boxed as Integer, so Integer.class matches them.
        this._radix = getValue("radix", Integer.class);
        // If any entry is not an enum constant, the whole list comes back empty rather than
        // partial.
        List<VariableElement> _with_value = getArrayValues("with", VariableElement.class);
        this._with = new ArrayList<>(_with_value.size());
        for (VariableElement _with_element : _with_value) {
            this._with.add(_with_element.getSimpleName().toString());
        }
        List<VariableElement> _without_value = getArrayValues("without", VariableElement.class);
        this._without = new ArrayList<>(_without_value.size());
        for (VariableElement _without_element : _without_value) {
            this._without.add(_without_element.getSimpleName().toString());
        }


        // Values shares memberValues rather than copying it, so it reports only explicit settings.
        this.values = new Values(this.memberValues);
        this.mirror = mirror;
        // Copied last, after every getValue call has had a chance to clear valid.
        this.isValid = valid;
    }

    /** The pattern member value. */
    public String pattern() { return this._pattern; }

    /** The name of the shape member's enum constant. */
    public String shape() { return this._shape; }

    /** The locale member value. */
    public String locale() { return this._locale; }

    /** The timezone member value. */
    public String timezone() { return this._timezone; }

    /** The name of the lenient member's enum constant. */
    public String lenient() { return this._lenient; }

    /** The radix member value. */
    public Integer radix() { return this._radix; }

    /** The names of the enum constants in the with member. */
    public List<String> with() { return this._with; }

    /** The names of the enum constants in the without member. */
    public List<String> without() { return this._without; }

    /** Helper class to access annotation values */
    public static final class Values {
        /**
         * Explicit usage-site values only. Defaults are deliberately excluded.
         */
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) { this.values = values; }

        /** 
         * The pattern member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue pattern(){ return this.values.get("pattern"); }

        /** 
         * The shape member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue shape(){ return this.values.get("shape"); }

        /** 
         * The locale member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue locale(){ return this.values.get("locale"); }

        /** 
         * The timezone member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue timezone(){ return this.values.get("timezone"); }

        /** 
         * The lenient member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue lenient(){ return this.values.get("lenient"); }

        /** 
         * The radix member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue radix(){ return this.values.get("radix"); }

        /** 
         * The with member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue with(){ return this.values.get("with"); }

        /** 
         * The without member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue without(){ return this.values.get("without"); }

    }

    /**
     * Keyed by member simple name; for example "radix" maps to that member's default
     * AnnotationValue.
     */
    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

    /**
     * Starts true; any member that cannot be read as its expected type turns it false for good.
     */
    private boolean valid = true;

    /**
     * An instance wrapper that records a failed read in valid before returning the possibly null
     * result.
     */
    private <T> T getValue(String key, Class<T> clazz) { 
        T res = getValue(memberValues, defaults, key, clazz);

        if (res == null) {
            this.valid = false;
        }

        return res;
    }

    private <T> List<T> getArrayValues(String key, Class<T> clazz) {
        List<T> res = getArrayValues(memberValues, defaults, key, clazz);

        if (res == null) {
            this.valid = false;
        }

        return res;
    }

    /**
     * Compares by qualified name, so only this exact annotation type matches, never a
     * meta-annotated one.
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
     * Explicit value first, then the default. Returns null when neither exists or when the stored
     * object is not a clazz instance; no conversion is attempted.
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
     * Missing, non-list and mixed-type values all collapse to an empty immutable list. For
     * example, two Strings and one enum constant read as String give an empty list, not the two
     * Strings.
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
     * Array members hold a List of AnnotationValue per javax.lang.model, which the instanceof List
     * check before the call backs up.
     */
    @SuppressWarnings("unchecked") 
    private static List<AnnotationValue> getValueAsList(AnnotationValue av) {
        return (List<AnnotationValue>)av.getValue();
    }

}
