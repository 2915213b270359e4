package io.github.selnovo.aru.prism.prison;

import java.util.HashMap;
import java.util.Map;

/**
 * see also the Javadoc on {@link io.avaje.jsonb.Json.Value}
 */
@java.lang.SuppressWarnings({"all"})
public final class JsonBValuePrism {
  // The dotted form of the nested annotation's name, as produced by both toString and the
  // qualified name.
  public static final String PRISM_TYPE = "io.avaje.jsonb.Json.Value";
  // Holds the explicit values only. This Values type exposes no accessors.
  public final Values values;

  /**
   * Returns true if the {@link javax.lang.model.element.AnnotationMirror} represents this annotation i.e. that it is an {@literal @}{@link io.avaje.jsonb.Json.Value}
   */
  public static boolean isInstance(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // True only for a non-null mirror of this annotation type.
    return null != getInstance(annotationMirror);
  }
  /**
   * Returns true if the {@link javax.lang.model.element.Element} represents this annotation i.e. that it is annotated with {@literal @}{@link io.avaje.jsonb.Json.Value}
   */
  public static boolean isPresent(final javax.lang.model.element.Element element) {
    // Checks direct annotations on the element only.
    return null != getInstanceOn(element);
  }

  /**
   * Return a {@link JsonBValuePrism} instance for the given {@link javax.lang.model.element.Element}
   */
  public static JsonBValuePrism getInstanceOn(final javax.lang.model.element.Element element) {
    // If several matching mirrors exist, only the first is used.
    final javax.lang.model.element.AnnotationMirror annotation = getMirror(element);
    if (null == annotation) {
      return null;
    }
    return getInstance(annotation);
  }
  /**
   * Return an optional {@link JsonBValuePrism} instance for the given {@link javax.lang.model.element.Element}
   */
  public static java.util.Optional<JsonBValuePrism> getOptionalOn(final javax.lang.model.element.Element element) {
    final javax.lang.model.element.AnnotationMirror annotation = getMirror(element);
    if (null == annotation) {
      return java.util.Optional.empty();
    }
    return getOptional(annotation);
  }
  /**
   * Return a {@link JsonBValuePrism} instance for the given {@link javax.lang.model.element.AnnotationMirror} and use only that as the source of values
   */
  public static JsonBValuePrism getInstance(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // A null mirror, or a mirror of a different type, yields null.
    if (null == annotationMirror
      || !PRISM_TYPE.equals(annotationMirror.getAnnotationType().toString())) {
      return null;
    }
    return new JsonBValuePrism(annotationMirror);
  }
  /**
   * Return an optional {@link JsonBValuePrism} instance for the given {@link javax.lang.model.element.AnnotationMirror} and use only that as the source of values
   */
  public static java.util.Optional<JsonBValuePrism> getOptional(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    if (null == annotationMirror
      || !PRISM_TYPE.equals(annotationMirror.getAnnotationType().toString())) {
      return java.util.Optional.empty();
    }
    return java.util.Optional.of(new JsonBValuePrism(annotationMirror));
  }

  /**
   * Reads the explicit member values and the defaults of io.avaje.jsonb.Json.Value from the given mirror
   */
  private JsonBValuePrism(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // Maps are filled for uniformity, but this annotation's members are never read.
    for (javax.lang.model.element.ExecutableElement k : annotationMirror.getElementValues().keySet()) {
      memberValues.put(k.getSimpleName().toString(), annotationMirror.getElementValues().get(k));
    }
    for (javax.lang.model.element.ExecutableElement k : javax.lang.model.util.ElementFilter.methodsIn(annotationMirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(k.getSimpleName().toString(), k.getDefaultValue());
    }
    // No member read can clear valid, so isValid is always true for this prism.
    this.values = new Values(memberValues);
    this.mirror = annotationMirror;
    this.isValid = this.valid;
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
  }

  private final Map<String, javax.lang.model.element.AnnotationValue> defaults = new HashMap<>(10);;
  private final Map<String, javax.lang.model.element.AnnotationValue> memberValues = new HashMap<>(10);;
  private boolean valid = true;

  // Linear scan of the element's direct annotations. Returns null if none matches.
  private static javax.lang.model.element.AnnotationMirror getMirror(final javax.lang.model.element.Element element) {
    for (javax.lang.model.element.AnnotationMirror mirror : element.getAnnotationMirrors()) {
      if (PRISM_TYPE.contentEquals(((javax.lang.model.element.TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
        return mirror;
      }
    }
    return null;
  }
}
