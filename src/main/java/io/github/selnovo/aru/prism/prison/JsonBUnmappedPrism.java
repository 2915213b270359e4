package io.github.selnovo.aru.prism.prison;

import java.util.HashMap;
import java.util.Map;

/**
 * see also the Javadoc on {@link io.avaje.jsonb.Json.Unmapped}
 */
@java.lang.SuppressWarnings({"all"})
public final class JsonBUnmappedPrism {
  // The dotted form of the nested annotation's name, used by both the toString and qualified-name
  // comparisons.
  public static final String PRISM_TYPE = "io.avaje.jsonb.Json.Unmapped";
  // Wraps the explicit member values, but Values exposes no accessors for this annotation.
  public final Values values;

  /**
   * Returns true if the {@link javax.lang.model.element.AnnotationMirror} represents this annotation i.e. that it is an {@literal @}{@link io.avaje.jsonb.Json.Unmapped}
   */
  public static boolean isInstance(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // True only when the mirror is non-null and of this annotation type.
    return null != getInstance(annotationMirror);
  }
  /**
   * Returns true if the {@link javax.lang.model.element.Element} represents this annotation i.e. that it is annotated with {@literal @}{@link io.avaje.jsonb.Json.Unmapped}
   */
  public static boolean isPresent(final javax.lang.model.element.Element element) {
    // Looks only for a direct annotation on the element. Meta-annotations are not searched.
    return null != getInstanceOn(element);
  }

  /**
   * Return a {@link JsonBUnmappedPrism} instance for the given {@link javax.lang.model.element.Element}
   */
  public static JsonBUnmappedPrism getInstanceOn(final javax.lang.model.element.Element element) {
    // Only the first matching mirror is considered.
    final javax.lang.model.element.AnnotationMirror annotation = getMirror(element);
    if (null == annotation) {
      return null;
    }
    return getInstance(annotation);
  }
  /**
   * Return an optional {@link JsonBUnmappedPrism} instance for the given {@link javax.lang.model.element.Element}
   */
  public static java.util.Optional<JsonBUnmappedPrism> getOptionalOn(final javax.lang.model.element.Element element) {
    final javax.lang.model.element.AnnotationMirror annotation = getMirror(element);
    if (null == annotation) {
      return java.util.Optional.empty();
    }
    return getOptional(annotation);
  }
  /**
   * Return a {@link JsonBUnmappedPrism} instance for the given {@link javax.lang.model.element.AnnotationMirror} and use only that as the source of values
   */
  public static JsonBUnmappedPrism getInstance(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // A null mirror gives null rather than an exception.
    if (null == annotationMirror
      || !PRISM_TYPE.equals(annotationMirror.getAnnotationType().toString())) {
      return null;
    }
    return new JsonBUnmappedPrism(annotationMirror);
  }
  /**
   * Return an optional {@link JsonBUnmappedPrism} instance for the given {@link javax.lang.model.element.AnnotationMirror} and use only that as the source of values
   */
  public static java.util.Optional<JsonBUnmappedPrism> getOptional(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    if (null == annotationMirror
      || !PRISM_TYPE.equals(annotationMirror.getAnnotationType().toString())) {
      return java.util.Optional.empty();
    }
    return java.util.Optional.of(new JsonBUnmappedPrism(annotationMirror));
  }

  /**
   * Reads the explicit member values and the defaults of io.avaje.jsonb.Json.Unmapped from the given mirror
   */
  private JsonBUnmappedPrism(final javax.lang.model.element.AnnotationMirror annotationMirror) {
    // Explicit and default values are still collected, although no member is read from them.
    for (javax.lang.model.element.ExecutableElement k : annotationMirror.getElementValues().keySet()) {
      memberValues.put(k.getSimpleName().toString(), annotationMirror.getElementValues().get(k));
    }
    for (javax.lang.model.element.ExecutableElement k : javax.lang.model.util.ElementFilter.methodsIn(annotationMirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(k.getSimpleName().toString(), k.getDefaultValue());
    }
    // No getValue call happens before this point, so valid stays true and isValid is always true.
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
}
