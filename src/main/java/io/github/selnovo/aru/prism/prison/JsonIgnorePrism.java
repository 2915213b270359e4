package io.github.selnovo.aru.prism.prison;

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

/** Annotation prism for JsonIgnore. */
public final class JsonIgnorePrism {
    /**
     * Boxed so that an unreadable value is null and marks the prism invalid rather than defaulting
     * to false.
     */
    private final Boolean _value;

    /** The qualified name for JsonIgnore */
    public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonIgnore";

    /** The values explicitly set on the annotation */
    public final Values values;

    /** Whether this prism is valid */
    public final boolean isValid;

    /**
     * The mirror this prism was built from, useful as the position for messages.
     */
    public final AnnotationMirror mirror;

    /** 
     * Whether the supplied {@link AnnotationMirror} is an instance of this class 
     * @param mirror
     * @return true if the mirror is a JsonIgnore annotation
     */
    public static boolean isInstance(AnnotationMirror mirror) {
        // This builds a whole prism just to test the annotation type.
        return getInstance(mirror) != null;
    }

    /** 
     * Whether JsonIgnore is present on the supplied element 
     * @param element
     * @return true if the element carries JsonIgnore
     */
    public static boolean isPresent(Element element) {
        // Only a direct annotation on the element counts.
        return getInstanceOn(element) != null;
    }

    /**
     * Get an instance from the element
     * @param element The Element
     * @return The Annotation Prism for the specified annotation on the element
     */
    public static JsonIgnorePrism getInstanceOn(Element element) {
        // The first mirror whose qualified name equals PRISM_TYPE wins.
        AnnotationMirror mirror = getMirror(element);
        if (mirror == null) return null;
        return getInstance(mirror);
    }

    /**
     * Get an instance from the element
     * @param element The Element
     * @return The Annotation Prism for the specified annotation on the element
     */
    public static Optional<JsonIgnorePrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        if (mirror == null) return Optional.empty();
        return getOptional(mirror);
    }

    /**
     * Get all possible instances on a meta-annotated element
     * @param element
     * @return All of the available instances, possibly including the non-meta annotated version
     */
    public static List<JsonIgnorePrism> getAllOnMetaAnnotations(Element element) {
        // Returns an immutable empty list here but a mutable collected list otherwise.
        if (element == null || element.getAnnotationMirrors().isEmpty()) {
            // Nothing annotated to search
            return List.of();
        }
        return getAllOnMetaAnnotations(element, new HashSet<>()).collect(Collectors.toList());
    }

    /**
     * found is shared over the recursion so each annotation type is expanded at most once, which
     * also ends cycles of mutually annotating types.
     */
    private static Stream<JsonIgnorePrism> getAllOnMetaAnnotations(Element element, Set<String> found) {
        if (element == null || element.getAnnotationMirrors().isEmpty()) {
            // Nothing annotated to search
            return Stream.of();
        }
        // Recurses into each newly seen annotation type and pairs that with the JsonIgnore mirrors
        // on that type.
        return element.getAnnotationMirrors()
            .stream()
            .map(AnnotationMirror::getAnnotationType)
            .filter(x -> found.add(x.toString()))
            .map(DeclaredType::asElement)
            .flatMap(x -> Stream.concat(getAllOnMetaAnnotations(x, found),
                getMirrors(x).map(JsonIgnorePrism::getInstance)));
    }
 

    /** 
     * Get the instance from the supplied {@link AnnotationMirror}
     * @param mirror
     * @return An instance, if present, or null
     */
    public static JsonIgnorePrism getInstance(AnnotationMirror mirror) {
        // Is this of the correct type?
        if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            // Matches on the type's string form. getMirror uses the element's qualified name
            // instead.
            return new JsonIgnorePrism(mirror);
        }
        // Nope
        return null;
    }

    /** 
     * Optionally get the instance from the supplied {@link AnnotationMirror}
     * @param mirror
     * @return The instance, if present, or empty
     */
    public static Optional<JsonIgnorePrism> getOptional(AnnotationMirror mirror) {
        // Is this of the correct type?
        if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.of(new JsonIgnorePrism(mirror));
        }
        // Nope
        return Optional.empty();
    }

    /**
     * defaults, memberValues and valid are initialized before this body runs, despite being
     * declared later in the file.
     */
    private JsonIgnorePrism(AnnotationMirror mirror) {
        // Store the values from the annotation
        for (ExecutableElement executable : mirror.getElementValues().keySet()) {
            // Only members set at the usage site appear here. This is what Values exposes.
            memberValues.put(executable.getSimpleName().toString(), mirror.getElementValues().get(executable));
        }

        // Store the defaults
        for (ExecutableElement executable : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            // Declared defaults cover members omitted at the usage site.
            defaults.put(executable.getSimpleName().toString(), executable.getDefaultValue());
        }

        // Explicit value beats default. A non-Boolean result gives null and clears valid.
        this._value = getValue("value", Boolean.class);


        // Values shares the explicit map without copying it.
        this.values = new Values(this.memberValues);
        this.mirror = mirror;
        // Set after all reads so that it reflects every getValue failure.
        this.isValid = valid;
    }

    /** The value member value. */
    public Boolean value() { return this._value; }

    /** Helper class to access annotation values */
    public static final class Values {
        /**
         * Holds explicit usage-site values only, so an omitted member reads as null even though it
         * has a default.
         */
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) { this.values = values; }

        /** 
         * The value member. 
         *
         * @return The value of this field at the usage site, or null if not set there
         */
        public AnnotationValue value(){ return this.values.get("value"); }

    }

    /**
     * Maps member name to its declared default, or to null when no default is declared.
     */
    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

    /**
     * Only ever goes from true to false, and only when a read fails.
     */
    private boolean valid = true;

    /**
     * Records a failed or mistyped read by clearing valid.
     */
    private <T> T getValue(String key, Class<T> clazz) { 
        T res = getValue(memberValues, defaults, key, clazz);

        if (res == null) {
            this.valid = false;
        }

        return res;
    }

    /**
     * Null when the element carries no JsonIgnore directly.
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
     * Returns null when the key is absent from both maps or when the stored object is not a clazz
     * instance. No conversion is done.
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

}
