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

/**
 * Prismatic view of {@code @io.avaje.jsonb.Json.Property}
 */
public final class JsonBPropertyPrism {
    /**
     * Simple view of the instance values on the prism
     */
	public static final class Values {
		/**
		 * Explicit value only. It is null when the default applies.
		 */
		public AnnotationValue value() {
			return values.get("value");
		}

		private final Map<String, AnnotationValue> values;

		private Values(final Map<String, AnnotationValue> values) {
			this.values = values;
		}

	}

	/**
	 * Dotted qualified name of the nested annotation type. Both lookup paths compare against it.
	 */
	public static final String PRISM_TYPE = "io.avaje.jsonb.Json.Property";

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
	public static JsonBPropertyPrism getInstanceOn(final Element e) {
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
	public static Optional<JsonBPropertyPrism> getOptionalOn(final Element e) {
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
	public static JsonBPropertyPrism getInstance(final AnnotationMirror anno) {
		// A null mirror or a mirror of another type gives null instead of throwing.
		if (anno == null || !PRISM_TYPE.equals(anno.getAnnotationType().toString())) {
			return null;
		}
		return new JsonBPropertyPrism(anno);
	}

    /**
     * Get an instance of this prism for the given {@code anno}, wrapped in {@code Optional}. {@link Optional#empty()} if not applicable
     *
     * @param anno An arbitrary {@code AnnotationMirror}
     * @return A prism instance for this type, representing {@code anno}, wrapped in {@code Optional}. {@link Optional#empty()} if not applicable
     */
	public static Optional<JsonBPropertyPrism> getOptional(final AnnotationMirror anno) {
		if (anno == null || !PRISM_TYPE.equals(anno.getAnnotationType().toString())) {
			return Optional.empty();
		}
		return Optional.of(new JsonBPropertyPrism(anno));
	}


//----------------------------------------------------------
	// elements
//----------------------------------------------------------
	
	public String value() {
		// Resolved value with the default applied. It is null when the value is missing or not a
		// String.
		return _value;
	}

	private final String _value;

	public final Values values;

	public final AnnotationMirror mirror;
	public final boolean isValid;

	// Default values of the annotation's members
	private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

	// member values may be incomplete, in which case we need to use defaults
	private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
	
	private boolean valid = true;
	
	/**
	 * Both maps must be filled before getValue reads them.
	 */
	private JsonBPropertyPrism(final AnnotationMirror delegate) {
		for (ExecutableElement element : delegate.getElementValues().keySet()) {
			memberValues.put(element.getSimpleName().toString(), delegate.getElementValues().get(element));
		}
		for (final ExecutableElement element : ElementFilter.methodsIn(delegate.getAnnotationType().asElement().getEnclosedElements())) {
			defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
		}
		// If this lookup fails it clears valid, so it must run before isValid is assigned.
		_value = getValue("value", String.class);

		this.values = new Values(this.memberValues);
		this.mirror = delegate;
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
