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
 * Prismatic view of {@code @io.avaje.jsonb.Json.Creator}
 */
public final class JsonBCreatorPrism {
    /**
     * Simple view of the instance values on the prism
     */
	public static final class Values {

		/**
		 * Holds only the members written explicitly on the annotation, because it is given the
		 * prism's memberValues map. A member left at its default has no entry here.
		 */
		private final Map<String, AnnotationValue> values;

		/**
		 * Keeps the map it is given by reference, so this view and the prism share one map.
		 */
		private Values(final Map<String, AnnotationValue> values) {
			this.values = values;
		}

	}

	/**
	 * Dotted qualified name of the nested annotation type. Both getMirror and getInstance compare
	 * against it.
	 */
	public static final String PRISM_TYPE = "io.avaje.jsonb.Json.Creator";

    /**
     * Is this an instance of this prism type?
     *
     * @param anno An arbitrary {@code AnnotationMirror}
     * @return {@code true} if {@code anno} is of this type
     */
	public static boolean isInstance(final AnnotationMirror anno) {
		// Builds a full prism just to test the type; callers that need the values should call
		// getInstance once instead.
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
	public static JsonBCreatorPrism getInstanceOn(final Element e) {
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
	public static Optional<JsonBCreatorPrism> getOptionalOn(final Element e) {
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
	public static JsonBCreatorPrism getInstance(final AnnotationMirror anno) {
		// A null mirror gives null rather than an exception, so a lookup result can be passed
		// straight in.
		if (anno == null || !PRISM_TYPE.equals(anno.getAnnotationType().toString())) {
			return null;
		}
		return new JsonBCreatorPrism(anno);
	}

    /**
     * Get an instance of this prism for the given {@code anno}, wrapped in {@code Optional}. {@link Optional#empty()} if not applicable
     *
     * @param anno An arbitrary {@code AnnotationMirror}
     * @return A prism instance for this type, representing {@code anno}, wrapped in {@code Optional}. {@link Optional#empty()} if not applicable
     */
	public static Optional<JsonBCreatorPrism> getOptional(final AnnotationMirror anno) {
		if (anno == null || !PRISM_TYPE.equals(anno.getAnnotationType().toString())) {
			return Optional.empty();
		}
		return Optional.of(new JsonBCreatorPrism(anno));
	}


//----------------------------------------------------------
	// elements
//----------------------------------------------------------

	public final Values values;

	public final AnnotationMirror mirror;
	public final boolean isValid;

	// Default values of the annotation's members
	private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

	// member values may be incomplete, in which case we need to use defaults
	private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
	
	private boolean valid = true;
	
	/**
	 * Copies the explicit member values, then records the declared defaults of every annotation
	 * method. This type reads no members, so valid stays true.
	 */
	private JsonBCreatorPrism(final AnnotationMirror delegate) {
		for (ExecutableElement element : delegate.getElementValues().keySet()) {
			memberValues.put(element.getSimpleName().toString(), delegate.getElementValues().get(element));
		}
		for (final ExecutableElement element : ElementFilter.methodsIn(delegate.getAnnotationType().asElement().getEnclosedElements())) {
			defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
		}
		this.values = new Values(this.memberValues);
		this.mirror = delegate;
		// Captures the validity flag once. It never changes after construction.
		this.isValid = valid;
	}

}
