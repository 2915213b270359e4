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

/**
 * Mirror of {@code com.fasterxml.jackson.annotation.JsonTypeName}
 */
public final class JsonTypeNamePrism {
	private final String _value;

	/**
	 * The qualified name of {@code JsonTypeName}
	 */
	public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonTypeName";
	/**
	 * Raw annotation values in the Prism
	 */
	public final Values values;
	/**
	 * True only if every value, defaulted or not, is parsed successfully.
	 */
	public final boolean isValid;
	/**
	 * Direct access to the mirror.
	 */
	public final AnnotationMirror mirror;
	
	/**
	 * Checks that a given {@link AnnotationMirror} is an instance of this Prism - ie, it has the correct qualified name
	 * @param mirror - Mirror to be checked
	 * @return true if it is, false otherwise
	 */
	public static boolean isInstance(AnnotationMirror mirror) {
		// This builds a full prism only to test it for null, so the check costs as much as
		// extracting every value.
		return getInstance(mirror) != null;
	}
	
	/**
	 * Checks whether the current annotation is present on the Element
	 * @param element - Element to get the annotation from
	 * @return true if it is, false otherwise
	 */
	public static boolean isPresent(Element element) {
		// Only the first matching mirror on the element is considered. Meta-annotations are not
		// searched here.
		return getInstanceOn(element) != null;
	}

	/**
	 * Finds the {@link JsonTypeNamePrism}, if any, on the class
	 * @param element - element to search for - eg, a {@link TypeElement}
	 * @return null if no instance is found
	 */
	public static JsonTypeNamePrism getInstanceOn(Element element) {
		AnnotationMirror mirror = getMirror(element);
		if(mirror == null) {
			return null;
		} else {
			return getInstance(mirror);
		}
	}

	/**
	 * Finds the {@link JsonTypeNamePrism}, if any, on the class
	 * @param element - element to search for - eg, a {@link TypeElement}
	 * @return {@link Optional#empty()} if the annotation is not present
	 */
	public static Optional<JsonTypeNamePrism> getOptionalOn(Element element) {
		AnnotationMirror mirror = getMirror(element);
		if(mirror == null) {
			return Optional.empty();
		} else {
			return getOptional(mirror);
		}
	}

	/**
	 * Useful when scanning through meta-annotations - returns a list of all annotation prisms inferred from the meta-annotations of the element.
	 * 
	 * @param element - Element to enquire
	 * @return all the annotations that we could find
	 */
	public static List<JsonTypeNamePrism> getAllOnMetaAnnotations(Element element) {
		// Returning an immutable empty list here means callers must not add to the result in this
		// case.
		if(element == null || element.getAnnotationMirrors().isEmpty()) {
			return List.of();
		} else {
			return getAllOnMetaAnnotations(element, new HashSet<>())
					.collect(Collectors.toList());
		}
	}
	
	/**
	 * The shared set of visited annotation type names stops repeat visits and ends recursion
	 * through cyclic meta-annotations.
	 */
	private static Stream<JsonTypeNamePrism> getAllOnMetaAnnotations(
			Element element,
			Set<String> foundAnnotationsFlat) {
		if(element == null || element.getAnnotationMirrors().isEmpty()) {
			return Stream.of();
		} else {
			// Results from deeper meta-annotations are placed ahead of matches taken from that
			// annotation type.
			return element.getAnnotationMirrors().stream()
					.map(AnnotationMirror::getAnnotationType)
					.filter(at -> foundAnnotationsFlat.add(at.toString()))
					.map(DeclaredType::asElement)
					.flatMap(e -> Stream.concat(
							getAllOnMetaAnnotations(e, foundAnnotationsFlat),
							getMirrors(e)
									.map(JsonTypeNamePrism::getInstance)));
		}
	}

	/**
	 * Extract values and provide a type-safe way of working with them
	 * @param mirror - mirror to get annotation values from
	 * @return the {@link JsonTypeNamePrism}, null if the mirror is null or of another annotation type
	 */
	public static JsonTypeNamePrism getInstance(AnnotationMirror mirror) {
		// The match is on the annotation type's string form, while getMirror compares the
		// qualified name.
		if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
			return new JsonTypeNamePrism(mirror);
		} else {
			return null;
		}
	}

	/**
	 * Extract values and provide a type-safe way of working with them
	 * @param mirror - mirror to get annotation values from
	 * @return the {@link JsonTypeNamePrism}, {@link Optional#empty()} if the mirror is null or of another annotation type
	 */
	public static Optional<JsonTypeNamePrism> getOptional(AnnotationMirror mirror) {
		if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
			return Optional.of(new JsonTypeNamePrism(mirror));
		} else {
			return Optional.empty();
		}
	}
	
	private JsonTypeNamePrism(AnnotationMirror mirror) {
		// Only members written explicitly at the use site are listed, so the declared defaults
		// fill any gaps below.
		for (ExecutableElement key : mirror.getElementValues().keySet()) {
			this.memberValues.put(key.getSimpleName().toString(), mirror.getElementValues().get(key));
		}
		// A member declared without a default stores null and is therefore treated as absent.
		for (ExecutableElement ee : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
			defaults.put(ee.getSimpleName().toString(), ee.getDefaultValue());
		}
		{
			// If value is missing, or is anything other than a String, it stays null and the prism
			// is marked invalid.
			this._value = getValue("value", String.class);
		}
		
		// Values sees only explicit members, so its value accessor returns null when the declared
		// default is in use.
		this.values = new Values(this.memberValues);
		this.mirror = mirror;
		// Copied only after every member has been read, so that it reflects all failures.
		this.isValid = this.valid;

	}

	/**
	 * Annotation member: {@code String value()}
	 * 
	 * @return the value of the annotation
	 */
	public String value() {
		return this._value;
	}

	/**
	 * Provides access to the Raw, unsafe {@link AnnotationValue}s
	 */
	public static final class Values {

		private final Map<String, AnnotationValue> values;

		private Values(Map<String, AnnotationValue> values) {
			this.values = values;
		}

		/**
		 * Annotation member: {@code String value()}
		 * 
		 * @return the value of the annotation
		 */
		public AnnotationValue value() {
			return this.values.get("value");
		}

	}

	private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
	private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
	private boolean valid = true;
	
	/**
	 * A failure clears the valid flag but does not stop construction.
	 */
	private <T> T getValue(String name, Class<T> type) {
		final T val = getValue(memberValues, defaults, name, type);
		if(val == null) {
			this.valid = false;
		}
		return val;
	}
	
	private static AnnotationMirror  getMirror(Element e) {
		for(AnnotationMirror am : e.getAnnotationMirrors()) {
			// The cast assumes an annotation type always resolves to a TypeElement.
			final TypeElement ae = (TypeElement) am.getAnnotationType().asElement();
			if(PRISM_TYPE.contentEquals(ae.getQualifiedName())) {
				return am;
			}
		}
		return null;
	}
	
	private static Stream<? extends AnnotationMirror> getMirrors(Element e) {
		return e.getAnnotationMirrors().stream()
				.filter(am -> PRISM_TYPE.contentEquals(((TypeElement) am.getAnnotationType().asElement()).getQualifiedName()));
	}
	
	/**
	 * An explicit value beats the declared default. A wrong type counts as missing and returns
	 * null.
	 */
	private static <T> T getValue(Map<String, AnnotationValue> primary, Map<String, AnnotationValue> second, String name, Class<T> clazz)  {
		AnnotationValue val = primary.get(name);
		if(val == null) {
			val = second.get(name);
		}
		if(val == null) {
			return null;
		}
		// Checking the type first avoids a ClassCastException on a mismatched value.
		if(clazz.isInstance(val.getValue())) {
			return clazz.cast(val.getValue());
		}
		
		return null;
	}
}
