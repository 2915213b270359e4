package io.github.selnovo.aru.prism.prison;

import java.util.HashMap;
import java.util.Map;

/**
 * see also the Javadoc on {@link io.avaje.jsonb.Json.SubTypes}
 */
@java.lang.SuppressWarnings({"all"})
public final class JsonBSubTypesPrism {
  // One entry per nested SubType mirror, in source order. The list is mutable and is returned
  // as-is by value().
  private final java.util.List<JsonBSubTypePrism> _value;
  public static final String PRISM_TYPE = "io.avaje.jsonb.Json.SubTypes";
  // Holds only explicitly written members, so value() here returns null when the annotation relies
  // on a default.
  public final Values values;

  /**
   * Returns true if the {@link javax.lang.model.element.AnnotationMirror} represents this annotation i.e. that it is an {@literal @}{@link io.avaje.jsonb.Json.SubTypes}
   */
  public static boolean isInstance(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // True only for a SubTypes mirror. A bare SubType mirror gives false.
    return null != getInstance(annotationMirror);
  }
  /**
   * Returns true if the {@link javax.lang.model.element.Element} represents this annotation i.e. that it is annotated with {@literal @}{@link io.avaje.jsonb.Json.SubTypes}
   */
  public static boolean isPresent(final javax.lang.model.element.Element element) {
    return null != getInstanceOn(element);
  }

  /**
   * Return a {@link JsonBSubTypesPrism} instance for the given {@link javax.lang.model.element.Element}
   */
  public static JsonBSubTypesPrism getInstanceOn(final javax.lang.model.element.Element element) {
    // The first SubTypes mirror on the element wins.
    final javax.lang.model.element.AnnotationMirror annotation = getMirror(element);
    if (null == annotation) {
      return null;
    }
    return getInstance(annotation);
  }
  /**
   * Return an optional {@link JsonBSubTypesPrism} instance for the given {@link javax.lang.model.element.Element}
   */
  public static java.util.Optional<JsonBSubTypesPrism> getOptionalOn(final javax.lang.model.element.Element element) {
    final javax.lang.model.element.AnnotationMirror annotation = getMirror(element);
    if (null == annotation) {
      return java.util.Optional.empty();
    }
    return getOptional(annotation);
  }
  /**
   * Return a {@link JsonBSubTypesPrism} instance for the given {@link javax.lang.model.element.AnnotationMirror} and use only that as the source of values
   */
  public static JsonBSubTypesPrism getInstance(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // A null mirror, or a mirror of any other annotation type, gives null.
    if (null == annotationMirror
      || !PRISM_TYPE.equals(annotationMirror.getAnnotationType().toString())) {
      return null;
    }
    return new JsonBSubTypesPrism(annotationMirror);
  }
  /**
   * Return an optional {@link JsonBSubTypesPrism} instance for the given {@link javax.lang.model.element.AnnotationMirror} and use only that as the source of values
   */
  public static java.util.Optional<JsonBSubTypesPrism> getOptional(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    if (null == annotationMirror
      || !PRISM_TYPE.equals(annotationMirror.getAnnotationType().toString())) {
      return java.util.Optional.empty();
    }
    return java.util.Optional.of(new JsonBSubTypesPrism(annotationMirror));
  }

  /**
   * Reads the explicit member values and the defaults of io.avaje.jsonb.Json.SubTypes from the given mirror
   */
  private JsonBSubTypesPrism(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // Explicit values go in before defaults are read. getArrayValues checks this map first.
    for (javax.lang.model.element.ExecutableElement k : annotationMirror.getElementValues().keySet()) {
      memberValues.put(k.getSimpleName().toString(), annotationMirror.getElementValues().get(k));
    }
    // A member without a default ends up mapped to null here.
    for (javax.lang.model.element.ExecutableElement k : javax.lang.model.util.ElementFilter.methodsIn(annotationMirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(k.getSimpleName().toString(), k.getDefaultValue());
    }
    // The static getArrayValues returns an empty list rather than null, so this call never clears
    // valid. It also means __value is never null.
    java.util.List<javax.lang.model.element.AnnotationMirror> __value = getArrayValues("value", javax.lang.model.element.AnnotationMirror.class);
    // The list is sized to the element count. For example, three nested SubType mirrors give a
    // list of three prisms.
    this._value = new java.util.ArrayList<>(__value.size());
    for (javax.lang.model.element.AnnotationMirror c : __value) {
      // getInstance yields null for a mirror that is not a SubType, so an entry can be null.
      this._value.add(JsonBSubTypePrism.getInstance(c));
    }
    this.values = new Values(memberValues);
    this.mirror = annotationMirror;
    // Snapshot taken after all reads. Nothing changes valid after this point.
    this.isValid = this.valid;
  }
  /**
   * The logical representation of the value of {@link io.avaje.jsonb.Json.SubTypes#value()}
   */
  public java.util.List<JsonBSubTypePrism> value() {
    return this._value;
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
     * The {@link javax.lang.model.element.AnnotationValue AnnotationValue} representation of the value of {@link io.avaje.jsonb.Json.SubTypes#value()}
     */
    public javax.lang.model.element.AnnotationValue value() {
      return this.values.get("value");
    }
  }

  private final Map<String, javax.lang.model.element.AnnotationValue> defaults = new HashMap<>(10);;
  private final Map<String, javax.lang.model.element.AnnotationValue> memberValues = new HashMap<>(10);;
  private boolean valid = true;

  // This method is not called by the constructor, which reads only the array member.
  private <T> T getValue(final String key, final Class<T> valueType) {
    final T value = getValue(memberValues, defaults, key, valueType);
    if (value == null) {
      this.valid = false;
    }
    return value;
  }
  // The null check cannot fire here, because the static overload always returns a list.
  private <T> java.util.List<T> getArrayValues(final String key, final Class<T> valueType) {
    final java.util.List<T> value = getArrayValues(memberValues, defaults, key, valueType);
    if (value == null) {
      this.valid = false;
    }
    return value;
  }
  private static javax.lang.model.element.AnnotationMirror getMirror(final javax.lang.model.element.Element element) {
    for (javax.lang.model.element.AnnotationMirror mirror : element.getAnnotationMirrors()) {
      if (PRISM_TYPE.contentEquals(((javax.lang.model.element.TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
        return mirror;
      }
    }
    return null;
  }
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
  // An explicit value wins over the default. Every failure path returns an empty list instead of
  // null.
  private static <T> java.util.List<T> getArrayValues(final Map<String, javax.lang.model.element.AnnotationValue> values, final Map<String, javax.lang.model.element.AnnotationValue> defaults, final String key, final Class<T> valueType) {
    javax.lang.model.element.AnnotationValue value = values.get(key);
    if (value == null) {
      value = defaults.get(key);
    }
    if (value == null) {
      // A missing member and a member with no default both yield an empty, immutable list.
      return java.util.List.of();
    }
    // An annotation array member is exposed by the language model as a List of AnnotationValue.
    // Anything else is treated as not an array.
    if (value.getValue() instanceof java.util.List<?>) {
      final java.util.List<T> result = new java.util.ArrayList<>();
      for (javax.lang.model.element.AnnotationValue v : getValueAsList(value)) {
        // All elements must match valueType. A single mismatch discards the whole array. For
        // example, [A, B, x] with x of the wrong type returns an empty list, not [A, B].
        if (valueType.isInstance(v.getValue())) {
          result.add(valueType.cast(v.getValue()));
        } else {
          return java.util.List.of();
        }
      }
      // This list is mutable, unlike the List.of results on the failure paths.
      return result;
    }
    return java.util.List.of();
  }
  private static java.util.List<javax.lang.model.element.AnnotationValue> getValueAsList(javax.lang.model.element.AnnotationValue value) {
    // Unchecked cast. It relies on the instanceof List check in the caller and on array members
    // holding AnnotationValue elements.
    return (java.util.List<javax.lang.model.element.AnnotationValue>) value.getValue();
  }
}
