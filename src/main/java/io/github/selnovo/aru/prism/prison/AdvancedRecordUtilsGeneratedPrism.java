/*
 * Reads the values of one annotation, whose type name is held in PRISM_TYPE, from javax.lang.model
 * mirrors during annotation processing. Static entry points find a matching AnnotationMirror on an
 * element, or check a given mirror, and only then call the private constructor. The constructor
 * merges explicit member values with the annotation type's declared defaults. It reads each member
 * into a typed field, turning nested annotation members into their own prism objects. Accessors
 * return those fields, Values exposes the raw explicit AnnotationValues, and isValid records
 * whether the required single-valued members resolved to the expected kinds.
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
 * Holds a single annotation occurrence's values; every field is set once in the constructor.
 */
public final class AdvancedRecordUtilsGeneratedPrism {
    private final TypeMirror _generatedFor;
    private final VersionPrism _version;
    private final AdvancedRecordUtilsPrism _settings;
    private final List<InternalUtilPrism> _internalUtils;
    private final List<TypeMirror> _usedTypeConverters;
    private final List<TypeMirror> _references;
    private final List<SettingsSourcePrism> _settingSources;
    private final List<RootElementInformationPrism> _rootElements;
    private final List<TypeMirror> _knownMetaAnnotations;
    private final AdvancedRecordUtilsPrism _fullyComputedSettings;
    
    /**
     * Matched against the annotation type's string form in getInstance and getOptional, and
     * against its qualified name in getMirror.
     */
    public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtilsGenerated";

    public static boolean isInstance(final AnnotationMirror am) {
        return getInstance(am) != null;
    }

    public static boolean isPresent(final Element element) {
        return getInstanceOn(element) != null;
    }

    /**
     * Looks up the first matching mirror on the element and wraps it, or returns null when the
     * element carries no such annotation.
     */
    public static AdvancedRecordUtilsGeneratedPrism getInstanceOn(final Element element) {
        AnnotationMirror am = getMirror(element); 
        return am == null ? null : getInstance(am);
    }

    public static java.util.Optional<AdvancedRecordUtilsGeneratedPrism> getOptionalOn(final Element element) {
        AnnotationMirror am = getMirror(element);
        return am == null ? java.util.Optional.empty() : getOptional(am);
    }

    /**
     * Rejects a null mirror or one of another annotation type by returning null rather than
     * throwing, so isInstance can test with a null check.
     */
    public static AdvancedRecordUtilsGeneratedPrism getInstance(final AnnotationMirror annotationMirror) {
        if (annotationMirror == null || !PRISM_TYPE.equals(annotationMirror.getAnnotationType().toString())) {
            return null;
        }
        return new AdvancedRecordUtilsGeneratedPrism(annotationMirror);
    }
    
    /**
     * Mirrors getInstance but reports a missing or mismatched mirror as Optional.empty() instead
     * of null.
     */
    public static java.util.Optional<AdvancedRecordUtilsGeneratedPrism> getOptional(final AnnotationMirror annotationMirror) {
        return annotationMirror == null || !PRISM_TYPE.equals(annotationMirror.getAnnotationType().toString())
            ? java.util.Optional.empty()
            : java.util.Optional.of(new AdvancedRecordUtilsGeneratedPrism(annotationMirror));
    }

    /**
     * The defaults and memberValues maps and the valid flag are initialised by their field
     * declarations, which run before this body even though they appear later in the class.
     */
    private AdvancedRecordUtilsGeneratedPrism(final AnnotationMirror annotationMirror) {
        // getElementValues holds only members written out at the use site, so members left at
        // their default are absent here.
        for (final ExecutableElement ex : annotationMirror.getElementValues().keySet()) {
            memberValues.put(ex.getSimpleName().toString(), annotationMirror.getElementValues().get(ex));
        }
        // Every method of the annotation type is a member; getDefaultValue is null for members
        // without a default, so a missing required value stays unresolved in the lookup.
        for (final ExecutableElement ex : javax.lang.model.util.ElementFilter.methodsIn(annotationMirror.getAnnotationType().asElement().getEnclosedElements())) {
            defaults.put(ex.getSimpleName().toString(), ex.getDefaultValue());
        }

            // getValue has already cleared valid if this member is missing or not a TypeMirror.
            this._generatedFor = getValue("generatedFor", TypeMirror.class);
            final AnnotationMirror am_version = getValue("version", AnnotationMirror.class);
            // For example, if the version member resolves to null, valid becomes false and
            // _version is left null instead of being wrapped.
            this.valid = this.valid && am_version != null;
            this._version = am_version == null ? null : VersionPrism.getInstance(am_version);
            final AnnotationMirror am_settings = getValue("settings", AnnotationMirror.class);
            this.valid = this.valid && am_settings != null;
            this._settings = am_settings == null ? null : AdvancedRecordUtilsPrism.getInstance(am_settings);
            // Array members never clear valid, because getArrayValues returns an empty list rather
            // than null when the member is absent or malformed.
            final List<AnnotationMirror> am_internalUtils = getArrayValues("internalUtils", AnnotationMirror.class);
            this._internalUtils = new ArrayList<>(am_internalUtils.size());
            for (final AnnotationMirror am : am_internalUtils) {
                this._internalUtils.add(InternalUtilPrism.getInstance(am));
            }
            this._usedTypeConverters = getArrayValues("usedTypeConverters", TypeMirror.class);
            this._references = getArrayValues("references", TypeMirror.class);
            final List<AnnotationMirror> am_settingSources = getArrayValues("settingSources", AnnotationMirror.class);
            this._settingSources = new ArrayList<>(am_settingSources.size());
            for (final AnnotationMirror am : am_settingSources) {
                this._settingSources.add(SettingsSourcePrism.getInstance(am));
            }
            final List<AnnotationMirror> am_rootElements = getArrayValues("rootElements", AnnotationMirror.class);
            this._rootElements = new ArrayList<>(am_rootElements.size());
            for (final AnnotationMirror am : am_rootElements) {
                this._rootElements.add(RootElementInformationPrism.getInstance(am));
            }
            this._knownMetaAnnotations = getArrayValues("knownMetaAnnotations", TypeMirror.class);
            final AnnotationMirror am_fullyComputedSettings = getValue("fullyComputedSettings", AnnotationMirror.class);
            this.valid = this.valid && am_fullyComputedSettings != null;
            this._fullyComputedSettings = am_fullyComputedSettings == null ? null : AdvancedRecordUtilsPrism.getInstance(am_fullyComputedSettings);

        // Values shares this map instance, so it sees explicit values only, never defaults.
        this.values = new Values(memberValues);

        this.mirror = annotationMirror;
        // isValid is false when generatedFor, version, settings or fullyComputedSettings failed to
        // resolve to their expected kind.
        this.isValid = valid;
    }

    public TypeMirror generatedFor() {
        return this._generatedFor;
    }
    public VersionPrism version() {
        return this._version;
    }
    public AdvancedRecordUtilsPrism settings() {
        return this._settings;
    }
    public List<InternalUtilPrism> internalUtils() {
        return this._internalUtils;
    }
    public List<TypeMirror> usedTypeConverters() {
        return this._usedTypeConverters;
    }
    public List<TypeMirror> references() {
        return this._references;
    }
    public List<SettingsSourcePrism> settingSources() {
        return this._settingSources;
    }
    public List<RootElementInformationPrism> rootElements() {
        return this._rootElements;
    }
    public List<TypeMirror> knownMetaAnnotations() {
        return this._knownMetaAnnotations;
    }
    public AdvancedRecordUtilsPrism fullyComputedSettings() {
        return this._fullyComputedSettings;
    }

    /**
     * Raw access to the written member values, for callers that need the AnnotationValue itself;
     * each method returns null for a member that was left at its default.
     */
    public static final class Values {
        private final Map<String, AnnotationValue> values;

        private Values(final Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue generatedFor() {
            return values.get("generatedFor");
        }
        public AnnotationValue version() {
            return values.get("version");
        }
        public AnnotationValue settings() {
            return values.get("settings");
        }
        public AnnotationValue internalUtils() {
            return values.get("internalUtils");
        }
        public AnnotationValue usedTypeConverters() {
            return values.get("usedTypeConverters");
        }
        public AnnotationValue references() {
            return values.get("references");
        }
        public AnnotationValue settingSources() {
            return values.get("settingSources");
        }
        public AnnotationValue rootElements() {
            return values.get("rootElements");
        }
        public AnnotationValue knownMetaAnnotations() {
            return values.get("knownMetaAnnotations");
        }
        public AnnotationValue fullyComputedSettings() {
            return values.get("fullyComputedSettings");
        }
    }

    /**
     * Raw explicit values.
     */
    public final Values values;
    /**
     * Result of the valid flag once all members have been read.
     */
    public final boolean isValid;
    public final AnnotationMirror mirror;

    /**
     * Sized for the ten members this annotation declares.
     */
    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
    /**
     * Starts true and is only ever ANDed, so one failed lookup keeps it false.
     */
    private boolean valid = true;

    /**
     * Instance wrapper that looks up a member and also records failure in the valid flag.
     */
    private <T> T getValue(final String key, final Class<T> asType) {
        final var rtn = getValue(memberValues, defaults, key, asType);
        this.valid = this.valid && rtn != null;
        return rtn;
    }

    /**
     * The null check never fails here, since the static overload always returns a list.
     */
    private <T> List<T> getArrayValues(final String key, final Class<T> asCoreType) {
        final var rtn = getArrayValues(memberValues, defaults, key, asCoreType);
        this.valid = this.valid && rtn != null;
        return rtn;
    }

    /**
     * Compares the qualified name of each annotation's type element and returns the first match,
     * or null when none matches.
     */
    private static AnnotationMirror getMirror(final Element element) {
        for (final AnnotationMirror am : element.getAnnotationMirrors()) {
            if (PRISM_TYPE.contentEquals(((javax.lang.model.element.TypeElement) am.getAnnotationType().asElement()).getQualifiedName())) {
                return am;
            }
        }
        return null;
    }

    /**
     * Prefers the explicit value and falls back to the default. It returns null when both are
     * missing or when the stored object is not an instance of asType; for example, asking for
     * version as a TypeMirror yields null because that member holds an AnnotationMirror.
     */
    private static <T> T getValue(final Map<String, AnnotationValue> memberValues, final Map<String, AnnotationValue> annotationDefaults, final String key, final Class<T> asType) {
        AnnotationValue val = memberValues.get(key);
        if (val == null) {
            val = annotationDefaults.get(key);
        }
        if (val == null) {
            return null;
        }
        if (asType.isInstance(val.getValue())) {
            return asType.cast(val.getValue());
        }
        return null;
    }

    /**
     * Conversion is all-or-nothing: a missing member, a non-list value, or any one element of the
     * wrong type gives an empty List.of(). For example, elements [TypeMirror, String] read with
     * TypeMirror.class produce an empty list, not a one-element list. On success the result is a
     * new mutable ArrayList.
     */
    private static <T> List<T> getArrayValues(final Map<String, AnnotationValue> memberValues, final Map<String, AnnotationValue> annotationDefaults, final String key, final Class<T> asCoreType) {
        AnnotationValue val = memberValues.get(key);
        if (val == null) {
            val = annotationDefaults.get(key);
        }
        if (val == null) {
            return List.of();
        }
        // Array-typed annotation members are represented as a List of AnnotationValue, so anything
        // else is treated as no values.
        if (!(val.getValue() instanceof List)) {
            return List.of();
        }
        final List<T> rtn = new ArrayList<>();
        for (final AnnotationValue element : getValueAsList(val)) {
            if (asCoreType.isInstance(element.getValue())) {
                rtn.add(asCoreType.cast(element.getValue()));
            } else {
                return List.of();
            }
        }
        return rtn;
    }

    @SuppressWarnings("unchecked")
    private static List<AnnotationValue> getValueAsList(final AnnotationValue anno) {
        return (List<AnnotationValue>) anno.getValue();
    }

    
}
