package io.github.selnovo.aru.prism.prison;

import java.util.HashMap;
import java.util.Map;

/**
 * see also the Javadoc on {@link com.fasterxml.jackson.annotation.JsonCreator}
 */
@java.lang.SuppressWarnings({"all"})
public final class JsonCreatorPrism {
  // Simple name of the enum constant given for mode, or null when it cannot be resolved.
  private final String _mode;
  public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonCreator";
  // Explicit values only. Values.mode() returns null when mode is left at its default, even though
  // mode() reports that default's name.
  public final Values values;

  /**
   * Returns true if the {@link javax.lang.model.element.AnnotationMirror} represents this annotation i.e. that it is an {@literal @}{@link com.fasterxml.jackson.annotation.JsonCreator}
   */
  public static boolean isInstance(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    return null != getInstance(annotationMirror);
  }
  /**
   * Returns true if the {@link javax.lang.model.element.Element} represents this annotation i.e. that it is annotated with {@literal @}{@link com.fasterxml.jackson.annotation.JsonCreator}
   */
  public static boolean isPresent(final javax.lang.model.element.Element element) {
    return null != getInstanceOn(element);
  }

  /**
   * Return a {@link JsonCreatorPrism} instance for the given {@link javax.lang.model.element.Element}
   */
  public static JsonCreatorPrism getInstanceOn(final javax.lang.model.element.Element element) {
    final javax.lang.model.element.AnnotationMirror annotation = getMirror(element);
    if (null == annotation) {
      return null;
    }
    return getInstance(annotation);
  }
  /**
   * Return an optional {@link JsonCreatorPrism} instance for the given {@link javax.lang.model.element.Element}
   */
  public static java.util.Optional<JsonCreatorPrism> getOptionalOn(final javax.lang.model.element.Element element) {
    final javax.lang.model.element.AnnotationMirror annotation = getMirror(element);
    if (null == annotation) {
      return java.util.Optional.empty();
    }
    return getOptional(annotation);
  }
  /**
   * Return all {@link JsonCreatorPrism} instances determined recursively from the meta annotations of the given {@link javax.lang.model.element.Element}
   */
  public static java.util.List<JsonCreatorPrism> getAllOnMetaAnnotations(final javax.lang.model.element.Element element) {
    // A null element or one without annotations gives an empty list, so the recursion starts only
    // when there is something to walk.
    if (null == element || element.getAnnotationMirrors().isEmpty()) {
      return java.util.List.of();
    }
    // A fresh visited set for each top-level call, shared through the whole walk.
    return getAllOnMetaAnnotations(element, new java.util.HashSet<>())
        .collect(java.util.stream.Collectors.toList());
  }
  // visited holds annotation type names already expanded. Because the set is shared across
  // branches, each annotation type is walked once per call, which stops cycles such as an
  // annotation that is meta-annotated with itself.
  private static java.util.stream.Stream<JsonCreatorPrism> getAllOnMetaAnnotations(final javax.lang.model.element.Element element, final java.util.Set<String> visited) {
    if (null == element || element.getAnnotationMirrors().isEmpty()) {
      return java.util.stream.Stream.of();
    }
    // Streams are lazy. visited is updated as elements are pulled, so the result depends on
    // traversal order.
    return element.getAnnotationMirrors().stream()
        .map(mirror -> mirror.getAnnotationType())
        .filter(type -> visited.add(type.toString()))
        .map(javax.lang.model.type.DeclaredType::asElement)
        .flatMap(innerElement -> {
          // Recurses into the annotation type's own declaration to find its meta-annotations.
          final java.util.stream.Stream<JsonCreatorPrism> recursive = getAllOnMetaAnnotations(innerElement, visited);
          // Collects matching mirrors from the annotation type's own declaration.
          final java.util.stream.Stream<JsonCreatorPrism> directLocal = getMirrors(innerElement)
              .map(JsonCreatorPrism::getInstance);
          return java.util.stream.Stream.concat(recursive, directLocal);
        });
  }
  /**
   * Return a {@link JsonCreatorPrism} instance for the given {@link javax.lang.model.element.AnnotationMirror} and use only that as the source of values
   */
  public static JsonCreatorPrism getInstance(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // A null mirror, or another annotation type, yields null.
    if (null == annotationMirror
      || !PRISM_TYPE.equals(annotationMirror.getAnnotationType().toString())) {
      return null;
    }
    return new JsonCreatorPrism(annotationMirror);
  }
  /**
   * Return an optional {@link JsonCreatorPrism} instance for the given {@link javax.lang.model.element.AnnotationMirror} and use only that as the source of values
   */
  public static java.util.Optional<JsonCreatorPrism> getOptional(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    if (null == annotationMirror
      || !PRISM_TYPE.equals(annotationMirror.getAnnotationType().toString())) {
      return java.util.Optional.empty();
    }
    return java.util.Optional.of(new JsonCreatorPrism(annotationMirror));
  }

  /**
   * Reads the explicit member values and the defaults of com.fasterxml.jackson.annotation.JsonCreator from the given mirror
   */
  private JsonCreatorPrism(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // Explicit values are recorded first, so they override defaults in getValue.
    for (javax.lang.model.element.ExecutableElement k : annotationMirror.getElementValues().keySet()) {
      memberValues.put(k.getSimpleName().toString(), annotationMirror.getElementValues().get(k));
    }
    // Members without a default are stored with a null value.
    for (javax.lang.model.element.ExecutableElement k : javax.lang.model.util.ElementFilter.methodsIn(annotationMirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(k.getSimpleName().toString(), k.getDefaultValue());
    }
    // An enum member value is modelled as the VariableElement of the constant, so any other kind
    // of value reads as null.
    javax.lang.model.element.VariableElement __mode = getValue("mode", javax.lang.model.element.VariableElement.class);
    // getValue already clears valid on null. This line keeps the same rule explicit for the
    // derived mode.
    this.valid = this.valid && __mode != null;
    // Only the constant's simple name is kept. For example, a mode set to the PROPERTIES constant
    // gives "PROPERTIES".
    this._mode = __mode == null ? null : __mode.getSimpleName().toString();
    this.values = new Values(memberValues);
    this.mirror = annotationMirror;
    // Snapshot taken after the mode read, the only member this prism extracts.
    this.isValid = this.valid;
  }
  /**
   * The logical representation of the value of {@link com.fasterxml.jackson.annotation.JsonCreator#mode()}
   */
  public String mode() {
    return this._mode;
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
     * The {@link javax.lang.model.element.AnnotationValue AnnotationValue} representation of the value of {@link com.fasterxml.jackson.annotation.JsonCreator#mode()}
     */
    public javax.lang.model.element.AnnotationValue mode() {
      return this.values.get("mode");
    }
  }

  private final Map<String, javax.lang.model.element.AnnotationValue> defaults = new HashMap<>(10);;
  private final Map<String, javax.lang.model.element.AnnotationValue> memberValues = new HashMap<>(10);;
  private boolean valid = true;

  // Any null result marks the prism invalid, whether the member was absent or had the wrong type.
  private <T> T getValue(final String key, final Class<T> valueType) {
    final T value = getValue(memberValues, defaults, key, valueType);
    if (value == null) {
      this.valid = false;
    }
    return value;
  }
  // Returns the first mirror whose type's qualified name equals PRISM_TYPE, or null when there is
  // none.
  private static javax.lang.model.element.AnnotationMirror getMirror(final javax.lang.model.element.Element element) {
    for (javax.lang.model.element.AnnotationMirror mirror : element.getAnnotationMirrors()) {
      if (PRISM_TYPE.contentEquals(((javax.lang.model.element.TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
        return mirror;
      }
    }
    return null;
  }
  // Filters the element's direct annotations by qualified name. The stream is lazy and evaluated
  // when consumed.
  private static java.util.stream.Stream<? extends javax.lang.model.element.AnnotationMirror> getMirrors(final javax.lang.model.element.Element element) {
    return element.getAnnotationMirrors().stream()
      .filter(input -> PRISM_TYPE.contentEquals(((javax.lang.model.element.TypeElement) input.getAnnotationType().asElement()).getQualifiedName()));
  }
  // Explicit value, then default, then null. A value that is not an instance of valueType also
  // gives null.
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
