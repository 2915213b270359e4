package io.github.selnovo.aru.prism.prison;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;

/**
 * Prismatic view of {@code @io.avaje.jsonb.Json}
 */
public final class JsonBPrism {
    /**
     * Simple view of the instance values on the prism
     */
	public static final class Values {
		/**
		 * Raw explicit value, holding the enum constant rather than its name. It is null when the
		 * default applies.
		 */
		public AnnotationValue naming() {
			return values.get("naming");
		}

		public AnnotationValue typeProperty() {
			return values.get("typeProperty");
		}

		public AnnotationValue caseInsensitiveKeys() {
			return values.get("caseInsensitiveKeys");
		}

		private final Map<String, AnnotationValue> values;

		private Values(final Map<String, AnnotationValue> values) {
			this.values = values;
		}

	}

	/**
	 * Qualified name of the top-level annotation. The nested-type prisms use this name followed by
	 * a dot and their own name.
	 */
	public static final String PRISM_TYPE = "io.avaje.jsonb.Json";

    /**
     * Is this an instance of this prism type?
     *
     * @param anno An arbitrary {@code AnnotationMirror}
     * @return {@code true} if {@code anno} is of this type
     */
	public static boolean isInstance(final AnnotationMirror anno) {
		// Builds a full prism just to test the type.
		return getInstance(anno) != null;
	}

    /**
     * Is this annotation present on the given {@code e}
     *
     * @param e An arbitrary {@code Element}
     * @return {@code true} if {@code e} is annotated with this type
     */
	public static boolean isPresent(final Element e) {
		return getInstanceOn(e) != null;
	}

    /**
     * Get an instance of this prism for the given {@code e}. {@code null} if not present
     *
     * @param e An arbitrary {@code Element}
     * @return A prism instance for this type, representing the annotation on {@code e}. {@code null} if not present
     */
	public static JsonBPrism getInstanceOn(final Element e) {
		// Returns null both when the element lacks the annotation and when getInstance rejects the
		// mirror.
		final AnnotationMirror mirror = getMirror(e);
		if (mirror == null) {
			return null;
		}
		return getInstance(mirror);
	}

    /**
     * Get an instance of this prism for the given {@code e}. {@link Optional#empty()} if not present
     *
     * @param e An arbitrary {@code Element}
     * @return A prism instance for this type, representing the annotation on {@code e}, wrapped in {@code Optional}. {@link Optional#empty()} if not present
     */
	public static Optional<JsonBPrism> getOptionalOn(final Element e) {
		final AnnotationMirror mirror = getMirror(e);
		if (mirror == null) {
			return Optional.empty();
		}
		return getOptional(mirror);
	}

	/**
	 * Returns the first annotation mirror on the element whose qualified type name matches.
	 * Returns null if none matches.
	 */
	private static AnnotationMirror getMirror(final Element e) {
		for (AnnotationMirror mirror : e.getAnnotationMirrors()) {
			if (PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
				return mirror;
			}
		}
		return null;
	}

    /**
     * Get an instance of this prism for the given {@code anno}. {@code null} if not applicable
     *
     * @param anno An arbitrary {@code AnnotationMirror}
     * @return A prism instance for this type, representing {@code anno}. {@code null} if not applicable
     */
	public static JsonBPrism getInstance(final AnnotationMirror anno) {
		// A null mirror or a mirror of another type gives null instead of throwing.
		if (anno == null || !PRISM_TYPE.equals(anno.getAnnotationType().toString())) {
			return null;
		}
		return new JsonBPrism(anno);
	}

    /**
     * Get an instance of this prism for the given {@code anno}, wrapped in {@code Optional}. {@link Optional#empty()} if not applicable
     *
     * @param anno An arbitrary {@code AnnotationMirror}
     * @return A prism instance for this type, representing {@code anno}, wrapped in {@code Optional}. {@link Optional#empty()} if not applicable
     */
	public static Optional<JsonBPrism> getOptional(final AnnotationMirror anno) {
		if (anno == null || !PRISM_TYPE.equals(anno.getAnnotationType().toString())) {
			return Optional.empty();
		}
		return Optional.of(new JsonBPrism(anno));
	}


//----------------------------------------------------------
	// elements
//----------------------------------------------------------
	
	public String naming() {
		// Simple name of the chosen enum constant, not its type. A constant written as Outer.NAME
		// gives "NAME".
		return _naming;
	}

	private final String _naming;
	public String typeProperty() {
		return _typeProperty;
	}

	private final String _typeProperty;
	public Boolean caseInsensitiveKeys() {
		return _caseInsensitiveKeys;
	}

	private final Boolean _caseInsensitiveKeys;

	public final Values values;

	public final AnnotationMirror mirror;
	public final boolean isValid;

	// Default values of the annotation's members
	private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

	// member values may be incomplete, in which case we need to use defaults
	private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
	
	private boolean valid = true;
	
	/**
	 * Both maps must be filled before any getValue call, because the lookup falls back to
	 * defaults.
	 */
	private JsonBPrism(final AnnotationMirror delegate) {
		for (ExecutableElement element : delegate.getElementValues().keySet()) {
			memberValues.put(element.getSimpleName().toString(), delegate.getElementValues().get(element));
		}
		for (final ExecutableElement element : ElementFilter.methodsIn(delegate.getAnnotationType().asElement().getEnclosedElements())) {
			defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
		}
		// An enum member value is exposed as a VariableElement for the constant, so it is read
		// that way and not as a String.
		final VariableElement _namingEnumConstant = getValue("naming", VariableElement.class);
		valid = valid && _namingEnumConstant != null;
		// Keeps null when the constant could not be read, so naming() returns null rather than
		// throwing.
		_naming = _namingEnumConstant == null ? null : _namingEnumConstant.getSimpleName().toString();
		_typeProperty = getValue("typeProperty", String.class);
		_caseInsensitiveKeys = getValue("caseInsensitiveKeys", Boolean.class);

		this.values = new Values(this.memberValues);
		this.mirror = delegate;
		// Captures the flag after all three members have been read.
		this.isValid = valid;
	}
	
	 /** 
     * Extract the value of the given member, checking against the actual type
     */
    @SuppressWarnings("unchecked")
    private <T> T getValue(final String key, final Class<T> expectedType) {
    	// Either a missing value or a wrong type yields null and marks the prism invalid.
    	final Object o = getValue(memberValues, defaults, key, expectedType);
    	if (o == null) {
    		valid = false;
    	}
    	return (T) o;
    }

	
	/**
	 * Looks up a value in the map, or applies the default if no value
	 */
    private static <T> T getValue(final Map<String, AnnotationValue> valueMap, final Map<String, AnnotationValue> defaultMap, final String key, final Class<T> expectedType) {
    	// An explicit value wins. The declared default is used only when the member is absent.
    	AnnotationValue annotationValue = valueMap.get(key);
    	if (annotationValue == null) {
    		annotationValue = defaultMap.get(key);
    	}
    	if (annotationValue == null) {
    		return null;
    	}
    	final Object asObj = annotationValue.getValue();

    	// Returns null instead of throwing on a type mismatch.
    	if (expectedType.isInstance(asObj)) {
			return expectedType.cast(asObj);
		} else {
			return null;
		}
    }


}
