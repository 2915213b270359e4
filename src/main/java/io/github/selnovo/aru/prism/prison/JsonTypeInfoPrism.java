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
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

/**
 * Mirror of {@code com.fasterxml.jackson.annotation.JsonTypeInfo}
 */
public final class JsonTypeInfoPrism {
	/**
	 * Enum members such as this one are kept as the simple name of the enum constant, not as the
	 * constant itself.
	 */
	private final String _use;
	private final String _include;
	private final String _property;
	/**
	 * A Class-valued member is read as a TypeMirror, because the class may not be loadable while
	 * the processor runs.
	 */
	private final TypeMirror _defaultImpl;
	/**
	 * Boxed so that a missing or mistyped value can be held as null instead of a false default.
	 */
	private final Boolean _visible;
	private final String _requireTypeIdForSubtypes;
	
	/**
	 * The qualified name of {@code JsonTypeInfo}
	 */
	public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonTypeInfo";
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
	 * Finds the {@link JsonTypeInfoPrism}, if any, on the class
	 * @param element - element to search for - eg, a {@link TypeElement}
	 * @return null if no instance is found
	 */
	public static JsonTypeInfoPrism getInstanceOn(Element element) {
		AnnotationMirror mirror = getMirror(element);
		if(mirror == null) {
			return null;
		} else {
			return getInstance(mirror);
		}
	}

	/**
	 * Finds the {@link JsonTypeInfoPrism}, if any, on the class
	 * @param element - element to search for - eg, a {@link TypeElement}
	 * @return {@link Optional#empty()} if the annotation is not present
	 */
	public static Optional<JsonTypeInfoPrism> getOptionalOn(Element element) {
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
	public static List<JsonTypeInfoPrism> getAllOnMetaAnnotations(Element element) {
		// Returning an immutable empty list here means callers must not add to the result in this
		// case. The non-empty path returns a list built by Collectors.toList.
		if(element == null || element.getAnnotationMirrors().isEmpty()) {
			return List.of();
		} else {
			return getAllOnMetaAnnotations(element, new HashSet<>())
					.collect(Collectors.toList());
		}
	}
	
	/**
	 * The set holds the string form of every annotation type already visited. Adding a type a
	 * second time returns false and filters it out, which stops the recursion when annotations
	 * annotate each other in a cycle.
	 */
	private static Stream<JsonTypeInfoPrism> getAllOnMetaAnnotations(
			Element element,
			Set<String> foundAnnotationsFlat) {
		if(element == null || element.getAnnotationMirrors().isEmpty()) {
			return Stream.of();
		} else {
			// For each new annotation type, results from deeper meta-annotations come before
			// matches taken from that annotation type. The filter on the shared set gives each
			// annotation type a single visit per call.
			return element.getAnnotationMirrors().stream()
					.map(AnnotationMirror::getAnnotationType)
					.filter(at -> foundAnnotationsFlat.add(at.toString()))
					.map(DeclaredType::asElement)
					.flatMap(e -> Stream.concat(
							getAllOnMetaAnnotations(e, foundAnnotationsFlat),
							getMirrors(e)
									.map(JsonTypeInfoPrism::getInstance)));
		}
	}

	/**
	 * Extract values and provide a type-safe way of working with them
	 * @param mirror - mirror to get annotation values from
	 * @return the {@link JsonTypeInfoPrism}, null if the mirror is null or of another annotation type
	 */
	public static JsonTypeInfoPrism getInstance(AnnotationMirror mirror) {
		// The match is on the annotation type's string form, while getMirror compares the
		// qualified name. A parameterised or otherwise decorated type string would fail this check
		// even where getMirror had matched.
		if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
			return new JsonTypeInfoPrism(mirror);
		} else {
			return null;
		}
	}

	/**
	 * Extract values and provide a type-safe way of working with them
	 * @param mirror - mirror to get annotation values from
	 * @return the {@link JsonTypeInfoPrism}, {@link Optional#empty()} if the mirror is null or of another annotation type
	 */
	public static Optional<JsonTypeInfoPrism> getOptional(AnnotationMirror mirror) {
		if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
			return Optional.of(new JsonTypeInfoPrism(mirror));
		} else {
			return Optional.empty();
		}
	}
	
	private JsonTypeInfoPrism(AnnotationMirror mirror) {
		// Only members written explicitly at the use site appear in getElementValues, so this map
		// is empty for an annotation that relies on defaults alone.
		for (ExecutableElement key : mirror.getElementValues().keySet()) {
			this.memberValues.put(key.getSimpleName().toString(), mirror.getElementValues().get(key));
		}
		// Default values are taken from the annotation declaration. A member without a default
		// stores null here, and lookup then treats it as absent.
		for (ExecutableElement ee : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
			defaults.put(ee.getSimpleName().toString(), ee.getDefaultValue());
		}
		{
			// An enum constant arrives as a VariableElement, so a value of any other kind yields
			// null and marks the prism invalid.
			final VariableElement value = getValue("use", VariableElement.class);
			// getValue has already cleared the flag when the value is null, so this line never
			// changes the result on its own.
			this.valid &= value != null;
			this._use = value == null ? null : value.getSimpleName().toString();
		}
		{
			final VariableElement value = getValue("include", VariableElement.class);
			this.valid &= value != null;
			this._include = value == null ? null : value.getSimpleName().toString();
		}
		// These members rely solely on getValue to clear the valid flag when they are missing or
		// of the wrong type.
		this._property = getValue("property", String.class);
		this._defaultImpl = getValue("defaultImpl", TypeMirror.class);
		// A primitive boolean member is exposed as a Boolean by the annotation API, so the Boolean
		// class test matches it.
		this._visible = getValue("visible", Boolean.class);
		{
			final VariableElement value = getValue("requireTypeIdForSubtypes", VariableElement.class);
			this.valid &= value != null;
			this._requireTypeIdForSubtypes = value == null ? null : value.getSimpleName().toString();
		}
		
		// Values sees only explicit members. Defaults are not visible through it, so its accessors
		// return null for any member left at its default.
		this.values = new Values(this.memberValues);
		this.mirror = mirror;
		// Copied last, after every member has been read, so that it reflects all failures.
		this.isValid = this.valid;

	}

	/**
	 * Annotation member: {@code Id use()}
	 * 
	 * @return the value of the annotation
	 */
	public String use() {
		// Null when the value was missing or was not an enum constant. Otherwise this is the
		// constant's simple name.
		return this._use;
	}

	/**
	 * Annotation member: {@code As include()}
	 * 
	 * @return the value of the annotation
	 */
	public String include() {
		return this._include;
	}

	/**
	 * Annotation member: {@code String property()}
	 * 
	 * @return the value of the annotation
	 */
		public String property() {
		return this._property;
	}

	/**
	 * Annotation member: {@code Class<?> defaultImpl()}
	 * 
	 * @return the value of the annotation
	 */
	public TypeMirror defaultImpl() {
		return this._defaultImpl;
	}

	/**
	 * Annotation member: {@code boolean visible()}
	 * 
	 * @return the value of the annotation
	 */
		public Boolean visible() {
		return this._visible;
	}

	/**
	 * Annotation member: {@code OptBoolean requireTypeIdForSubtypes()}
	 * 
	 * @return the value of the annotation
	 */
	public String requireTypeIdForSubtypes() {
		return this._requireTypeIdForSubtypes;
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
		 * Annotation member: {@code Id use()}
		 * 
		 * @return the value of the annotation
		 */
		public AnnotationValue use() {
			return this.values.get("use");
		}

		/**
		 * Annotation member: {@code As include()}
		 * 
		 * @return the value of the annotation
		 */
		public AnnotationValue include() {
			return this.values.get("include");
		}

		/**
		 * Annotation member: {@code String property()}
		 * 
		 * @return the value of the annotation
		 */
		public AnnotationValue property() {
			return this.values.get("property");
		}

		/**
		 * Annotation member: {@code Class<?> defaultImpl()}
		 * 
		 * @return the value of the annotation
		 */
		public AnnotationValue defaultImpl() {
			return this.values.get("defaultImpl");
		}

		/**
		 * Annotation member: {@code boolean visible()}
		 * 
		 * @return the value of the annotation
		 */
		public AnnotationValue visible() {
			return this.values.get("visible");
		}

		/**
		 * Annotation member: {@code OptBoolean requireTypeIdForSubtypes()}
		 * 
		 * @return the value of the annotation
		 */
		public AnnotationValue requireTypeIdForSubtypes() {
			return this.values.get("requireTypeIdForSubtypes");
		}

	}

	private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
	private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
	private boolean valid = true;
	
	/**
	 * Any missing or mistyped member makes the whole prism invalid, while the remaining members
	 * are still read.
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
	 * An explicitly written value takes priority over the declared default. A value of the wrong
	 * type is treated the same as a missing one.
	 */
	private static <T> T getValue(Map<String, AnnotationValue> primary, Map<String, AnnotationValue> second, String name, Class<T> clazz)  {
		AnnotationValue val = primary.get(name);
		if(val == null) {
			val = second.get(name);
		}
		if(val == null) {
			return null;
		}
		// getValue is checked before casting, so a type mismatch returns null instead of throwing
		// a ClassCastException.
		if(clazz.isInstance(val.getValue())) {
			return clazz.cast(val.getValue());
		}
		
		return null;
	}
}
