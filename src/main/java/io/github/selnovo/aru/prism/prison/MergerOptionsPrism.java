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
 * Mirror of {@code AdvancedRecordUtils.MergerOptions}
 */
public final class MergerOptionsPrism {
	private final String _mergerName;
	private final String _mergerMethodName;
	private final Boolean _staticMethodsAddedToUtils;

	/**
	 * The qualified name of {@code MergerOptions}
	 */
	public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.MergerOptions";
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
		// This builds a full prism only to test it for null.
		return getInstance(mirror) != null;
	}
	
	/**
	 * Checks whether the current annotation is present on the Element
	 * @param element - Element to get the annotation from
	 * @return true if it is, false otherwise
	 */
	public static boolean isPresent(Element element) {
		// Only the first matching mirror on the element is considered. This class has no
		// meta-annotation search.
		return getInstanceOn(element) != null;
	}

	/**
	 * Finds the {@link MergerOptionsPrism}, if any, on the class
	 * @param element - element to search for - eg, a {@link TypeElement}
	 * @return null if no instance is found
	 */
	public static MergerOptionsPrism getInstanceOn(Element element) {
		AnnotationMirror mirror = getMirror(element);
		if(mirror == null) {
			return null;
		} else {
			return getInstance(mirror);
		}
	}

	/**
	 * Finds the {@link MergerOptionsPrism}, if any, on the class
	 * @param element - element to search for - eg, a {@link TypeElement}
	 * @return {@link Optional#empty()} if the annotation is not present
	 */
	public static Optional<MergerOptionsPrism> getOptionalOn(Element element) {
		AnnotationMirror mirror = getMirror(element);
		if(mirror == null) {
			return Optional.empty();
		} else {
			return getOptional(mirror);
		}
	}
	/**
	 * Extract values and provide a type-safe way of working with them
	 * @param mirror - mirror to get annotation values from
	 * @return the {@link MergerOptionsPrism}, null if the mirror is null or of another annotation type
	 */
	public static MergerOptionsPrism getInstance(AnnotationMirror mirror) {
		// The match is on the annotation type's string form, while getMirror compares the
		// qualified name. For a nested annotation both use dots.
		if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
			return new MergerOptionsPrism(mirror);
		} else {
			return null;
		}
	}

	/**
	 * Extract values and provide a type-safe way of working with them
	 * @param mirror - mirror to get annotation values from
	 * @return the {@link MergerOptionsPrism}, {@link Optional#empty()} if the mirror is null or of another annotation type
	 */
	public static Optional<MergerOptionsPrism> getOptional(AnnotationMirror mirror) {
		if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
			return Optional.of(new MergerOptionsPrism(mirror));
		} else {
			return Optional.empty();
		}
	}
	
	private MergerOptionsPrism(AnnotationMirror mirror) {
		// Only explicitly written members are listed here. Defaults come from the declaration
		// below.
		for (ExecutableElement key : mirror.getElementValues().keySet()) {
			this.memberValues.put(key.getSimpleName().toString(), mirror.getElementValues().get(key));
		}
		// A member declared without a default stores null and is therefore treated as absent.
		for (ExecutableElement ee : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
			defaults.put(ee.getSimpleName().toString(), ee.getDefaultValue());
		}
		{
			// A missing or non-String value leaves null here and marks the prism invalid.
			this._mergerName = getValue("mergerName", String.class);
		}
		{
			this._mergerMethodName = getValue("mergerMethodName", String.class);
		}
		{
			// A primitive boolean arrives boxed as a Boolean.
			this._staticMethodsAddedToUtils = getValue("staticMethodsAddedToUtils", Boolean.class);
		}
		
		// Values sees only explicit members, so its accessors return null for any defaulted
		// member.
		this.values = new Values(this.memberValues);
		this.mirror = mirror;
		// Copied only after every member has been read, so that it reflects all failures.
		this.isValid = this.valid;

	}

	/**
	 * Annotation member: {@code String mergerName()}
	 * 
	 * @return the value of the annotation
	 */
	public String mergerName() {
		return this._mergerName;
	}

	/**
	 * Annotation member: {@code String mergerMethodName()}
	 * 
	 * @return the value of the annotation
	 */
	public String mergerMethodName() {
		return this._mergerMethodName;
	}

	/**
	 * Annotation member: {@code boolean staticMethodsAddedToUtils()}
	 * 
	 * @return the value of the annotation
	 */
		public Boolean staticMethodsAddedToUtils() {
		return this._staticMethodsAddedToUtils;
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
		 * Annotation member: {@code String mergerName()}
		 * 
		 * @return the value of the annotation
		 */
		public AnnotationValue mergerName() {
			return this.values.get("mergerName");
		}

		/**
		 * Annotation member: {@code String mergerMethodName()}
		 * 
		 * @return the value of the annotation
		 */
		public AnnotationValue mergerMethodName() {
			return this.values.get("mergerMethodName");
		}

		/**
		 * Annotation member: {@code boolean staticMethodsAddedToUtils()}
		 * 
		 * @return the value of the annotation
		 */
		public AnnotationValue staticMethodsAddedToUtils() {
			return this.values.get("staticMethodsAddedToUtils");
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
