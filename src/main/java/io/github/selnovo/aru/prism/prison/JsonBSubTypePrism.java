package io.github.selnovo.aru.prism.prison;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.lang.model.type.TypeMirror;

/**
 * see also the Javadoc on {@link io.avaje.jsonb.Json.SubType}
 */
@java.lang.SuppressWarnings({"all"})
public final class JsonBSubTypePrism {
  // Resolved value of the type member, or null when it is missing or not a TypeMirror; in that
  // case isValid is false.
  private final TypeMirror _type;
  private final String _name;
  // Binary-style dotted name of the nested annotation. getMirror matches it against the qualified
  // name and getInstance against the type's toString, so both forms must render it this way.
  public static final String PRISM_TYPE = "io.avaje.jsonb.Json.SubType";
  // Wraps only the explicitly written member values. Members left at their default are absent
  // here, even though type() and name() fall back to defaults.
  public final Values values;

  /**
   * Returns true if the {@link javax.lang.model.element.AnnotationMirror} represents this annotation i.e. that it is an {@literal @}{@link io.avaje.jsonb.Json.SubType}
   */
  public static boolean isInstance(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // Builds a full prism just to test the type. The null check covers both a null mirror and a
    // mirror of another annotation.
    return null != getInstance(annotationMirror);
  }
  /**
   * Returns true if the {@link javax.lang.model.element.Element} represents this annotation i.e. that it is annotated with {@literal @}{@link io.avaje.jsonb.Json.SubType}
   */
  public static boolean isPresent(final javax.lang.model.element.Element element) {
    return null != getInstanceOn(element);
  }

  /**
   * Return a {@link JsonBSubTypePrism} instance for the given {@link javax.lang.model.element.Element}
   */
  public static JsonBSubTypePrism getInstanceOn(final javax.lang.model.element.Element element) {
    // Only the first matching mirror is used. getAllInstancesOn returns every match.
    final javax.lang.model.element.AnnotationMirror annotation = getMirror(element);
    if (null == annotation) {
      return null;
    }
    return getInstance(annotation);
  }
  /**
   * Return an optional {@link JsonBSubTypePrism} instance for the given {@link javax.lang.model.element.Element}
   */
  public static Optional<JsonBSubTypePrism> getOptionalOn(final javax.lang.model.element.Element element) {
    final javax.lang.model.element.AnnotationMirror annotation = getMirror(element);
    if (null == annotation) {
      return Optional.empty();
    }
    return getOptional(annotation);
  }
  /**
   * Return a {@link JsonBSubTypePrism} instance for every matching annotation on the given {@link javax.lang.model.element.Element}
   */
  public static java.util.List<JsonBSubTypePrism> getAllInstancesOn(final javax.lang.model.element.Element element) {
    // Every mirror kept by getMirrors already has this type, so getInstance never yields null
    // here. The list holds one entry per matching mirror, in declaration order.
    return getMirrors(element)
        .map(JsonBSubTypePrism::getInstance)
        .collect(java.util.stream.Collectors.toList());
  }
  /**
   * Return a {@link JsonBSubTypePrism} instance for the given {@link javax.lang.model.element.AnnotationMirror} and use only that as the source of values
   */
  public static JsonBSubTypePrism getInstance(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // A null mirror is accepted and treated as not matching, rather than throwing.
    if (null == annotationMirror
      || !PRISM_TYPE.equals(annotationMirror.getAnnotationType().toString())) {
      return null;
    }
    return new JsonBSubTypePrism(annotationMirror);
  }
  /**
   * Return an optional {@link JsonBSubTypePrism} instance for the given {@link javax.lang.model.element.AnnotationMirror} and use only that as the source of values
   */
  public static Optional<JsonBSubTypePrism> getOptional(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    if (null == annotationMirror
      || !PRISM_TYPE.equals(annotationMirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new JsonBSubTypePrism(annotationMirror));
  }

  /**
   * Reads the explicit member values and the defaults of io.avaje.jsonb.Json.SubType from the given mirror
   */
  private JsonBSubTypePrism(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // Explicit values are collected first. getValue consults this map before the defaults, so a
    // written value always wins over a declared default.
    for (javax.lang.model.element.ExecutableElement k : annotationMirror.getElementValues().keySet()) {
      memberValues.put(k.getSimpleName().toString(), annotationMirror.getElementValues().get(k));
    }
    // For each annotation member, records its default. A member with no default is stored with a
    // null value, and getValue then treats it as missing.
    for (javax.lang.model.element.ExecutableElement k : javax.lang.model.util.ElementFilter.methodsIn(annotationMirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(k.getSimpleName().toString(), k.getDefaultValue());
    }
    // Both maps must be filled before these reads. Each read that fails clears valid.
    this._type = getValue("type", javax.lang.model.type.TypeMirror.class);
    this._name = getValue("name", String.class);
    this.values = new Values(memberValues);
    this.mirror = annotationMirror;
    // This must be the last step: isValid is a snapshot of valid after every member read, and
    // later changes to valid are not seen.
    this.isValid = this.valid;
  }
  /**
   * The logical representation of the value of {@link io.avaje.jsonb.Json.SubType#type()}
   */
  public TypeMirror type() {
    return this._type;
  }
  /**
   * The logical representation of the value of {@link io.avaje.jsonb.Json.SubType#name()}
   */
  public String name() {
    return this._name;
  }
  /**
   * False if a member could not be extracted from the annotation mirror with a suitable value
   */
  public final boolean isValid;
  /**
   * This is the source annotation mirror, as given by the annotation processing framework
   */
  public final javax.lang.model.element.AnnotationMirror mirror;

  /**
   * Accessor to the (potentially incorrect) values and types as represented by the AnnotationValue mirrors
   */
  public static final class Values {
    private final Map<String, javax.lang.model.element.AnnotationValue> values;

    private Values(final Map<String, javax.lang.model.element.AnnotationValue> values) {
      this.values = values;
    }
    /**
     * The {@link javax.lang.model.element.AnnotationValue AnnotationValue} representation of the value of {@link io.avaje.jsonb.Json.SubType#type()}
     */
    public javax.lang.model.element.AnnotationValue type() {
      return this.values.get("type");
    }
    /**
     * The {@link javax.lang.model.element.AnnotationValue AnnotationValue} representation of the value of {@link io.avaje.jsonb.Json.SubType#name()}
     */
    public javax.lang.model.element.AnnotationValue name() {
      return this.values.get("name");
    }
  }

  // Capacity 10 only sizes the map. Any number of members still fits.
  private final Map<String, javax.lang.model.element.AnnotationValue> defaults = new HashMap<>(10);;
  private final Map<String, javax.lang.model.element.AnnotationValue> memberValues = new HashMap<>(10);;
  private boolean valid = true;

  // Same lookup as the static overload, but a null result also marks this prism invalid.
  private <T> T getValue(final String key, final Class<T> valueType) {
    final T value = getValue(memberValues, defaults, key, valueType);
    if (value == null) {
      this.valid = false;
    }
    return value;
  }
  // Matches on the qualified name of the annotation's type element. Returns null when the element
  // has no such annotation.
  private static javax.lang.model.element.AnnotationMirror getMirror(final javax.lang.model.element.Element element) {
    for (javax.lang.model.element.AnnotationMirror mirror : element.getAnnotationMirrors()) {
      if (PRISM_TYPE.contentEquals(((javax.lang.model.element.TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
        return mirror;
      }
    }
    return null;
  }
  private static java.util.stream.Stream<? extends javax.lang.model.element.AnnotationMirror> getMirrors(final javax.lang.model.element.Element element) {
    return element.getAnnotationMirrors().stream()
      .filter(input -> PRISM_TYPE.contentEquals(((javax.lang.model.element.TypeElement) input.getAnnotationType().asElement()).getQualifiedName()));
  }
  // Explicit value first, then the default. Null is returned when neither exists, and also when
  // the stored value is not an instance of valueType, so a type mismatch looks the same as
  // absence.
  private static <T> T getValue(final Map<String, javax.lang.model.element.AnnotationValue> values, final Map<String, javax.lang.model.element.AnnotationValue> defaults, final String key, final Class<T> valueType) {
    javax.lang.model.element.AnnotationValue value = values.get(key);
    if (value == null) {
      value = defaults.get(key);
    }
    if (value == null) {
      return null;
    }
    if (valueType.isInstance(value.getValue())) {
      return valueType.cast(value.getValue());
    }
    return null;
  }
}
