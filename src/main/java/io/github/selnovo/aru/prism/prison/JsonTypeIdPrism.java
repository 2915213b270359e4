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
 *
 * Prism for jackson's {@code com.fasterxml.jackson.annotation.JsonTypeId} annotation.
 *
 */
public final class JsonTypeIdPrism {

  /** The fully qualified class name */
  public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonTypeId";


  /**
   * {@code true} iff an instance of the {@code com.fasterxml.jackson.annotation.JsonTypeId} annotation is present on
   * a set of AnnotationValues
   * @param vals the {@code com.fasterxml.jackson.annotation.JsonTypeId} annotation values
   * @return {@code true} iff an instance of the {@code com.fasterxml.jackson.annotation.JsonTypeId} annotation is present
   */
  public static boolean isInstance(final AnnotationMirror vals) {
    return getInstance(vals) != null;
  }

  /**
   * {@code true} iff an instance of {@code com.fasterxml.jackson.annotation.JsonTypeId} is present on an element
   * @param e the element to check
   * @return {@code true} iff an instance of {@code com.fasterxml.jackson.annotation.JsonTypeId} is present
   */
  public static boolean isPresent(final Element e) {
    return getInstanceOn(e) != null;
  }

  /**
   * Get an instance of {@code JsonTypeIdPrism} for an element, if it is present, else {@code null}
   * @param e the element to check
   * @return {@code null} for "not present" or an instance of {@code JsonTypeIdPrism}
   */
  public static JsonTypeIdPrism getInstanceOn(final Element e) {
    AnnotationMirror am = getMirror(e);
    if (am == null) {
      return null;
    }
    return getInstance(am);
  }

  /**
   * Get an instance of {@code JsonTypeIdPrism} for an element, if it is present, else an empty Optional.
   * @param e the element to check
   * @return {@code Optional.empty()} for "not present" or an instance of {@code JsonTypeIdPrism}
   */
  public static Optional<JsonTypeIdPrism> getOptionalOn(final Element e) {
    AnnotationMirror am = getMirror(e);
    if (am == null) {
      return Optional.empty();
    }
    return getOptional(am);
  }

  /**
   * Get a List of {@code JsonTypeIdPrism}s on the meta annotations of an element.
   * This will return an empty list if there is no value of {@code JsonTypeIdPrism}
   * on the element.
   * @param e the element to check
   * @return a List of {@code JsonTypeIdPrism}s on the meta annotations of the element
   */
  public static List<JsonTypeIdPrism> getAllOnMetaAnnotations(final Element e) {
    if (e == null || e.getAnnotationMirrors().isEmpty()) {
      return List.of();
    }
    return getAllOnMetaAnnotations(e, new HashSet<>()).collect(Collectors.toList());
  }

  /**
   * Walks the annotation types reachable from e, using the seen set of type names to expand each
   * one once and to stop on cycles.
   */
  private static Stream<JsonTypeIdPrism> getAllOnMetaAnnotations(final Element e, final Set<String> seen) {
    if (e == null || e.getAnnotationMirrors().isEmpty()) {
      return Stream.of();
    }
    return e.getAnnotationMirrors().stream()
        .map(AnnotationMirror::getAnnotationType)
        .filter(dt -> seen.add(dt.toString()))
        .map(DeclaredType::asElement)
        .flatMap(ce -> Stream.concat(getAllOnMetaAnnotations(ce, seen), getMirrors(ce).map(JsonTypeIdPrism::getInstance)));
  }

  /**
   * Get an instance of the {@code com.fasterxml.jackson.annotation.JsonTypeId} annotation from an annotation value.
   * @param vals the annotation value for the annotation
   * @return {@code null} for null or not an instance of {@code com.fasterxml.jackson.annotation.JsonTypeId}, else an instance of {@code JsonTypeIdPrism}
   */
  public static JsonTypeIdPrism getInstance(final AnnotationMirror vals) {
    // Recognition is by the exact string form of the annotation type compared with PRISM_TYPE.
    if (vals == null || !PRISM_TYPE.equals(vals.getAnnotationType().toString())) {
      return null;
    }
    return new JsonTypeIdPrism(vals);
  }

  /**
   * Get an instance of the {@code com.fasterxml.jackson.annotation.JsonTypeId} annotation from an annotation value.
   * @param vals the annotation value for the annotation
   * @return {@code Optional.empty()} for null or not an instance of {@code com.fasterxml.jackson.annotation.JsonTypeId}, else an instance of {@code JsonTypeIdPrism}
   */
  public static Optional<JsonTypeIdPrism> getOptional(final AnnotationMirror vals) {
    if (vals == null || !PRISM_TYPE.equals(vals.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new JsonTypeIdPrism(vals));
  }

  /**
   * Annotation Members for {@code com.fasterxml.jackson.annotation.JsonTypeId}
   */
  public static final class Values {

    /**
     * JsonTypeId has no members to expose, so this holder only carries the explicitly written
     * values map.
     */
    private final Map<String, AnnotationValue> values;
    private Values(final Map<String, AnnotationValue> values) {
      this.values = values;
    }
  }

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
  /**
   * Annotation Members for {@code com.fasterxml.jackson.annotation.JsonTypeId}
   */
  public final Values values;
  /** {@code true} iff the AnnotationValue used to create this instance was valid, where valid means no unresolved elements and the types match */
  public final boolean isValid;
  /** The AnnotationMirror used to construct this instance */
  public final AnnotationMirror mirror;

  private boolean valid = true;

  /**
   * Private constructor for Jackson's {@code com.fasterxml.jackson.annotation.JsonTypeId} annotation
   * @param mirror the annotation mirror
   */
  private JsonTypeIdPrism(final AnnotationMirror mirror) {
    // The maps are still filled although no member is read. valid is never cleared, so isValid is
    // always true for this prism.
    for (ExecutableElement el : mirror.getElementValues().keySet()) {
      memberValues.put(el.getSimpleName().toString(), mirror.getElementValues().get(el));
    }
    for (ExecutableElement el : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(el.getSimpleName().toString(), el.getDefaultValue());
    }
    this.values = new Values(memberValues);
    this.mirror = mirror;
    this.isValid = valid;
  }

  private static AnnotationMirror getMirror(final Element e) {
    for (final AnnotationMirror m : e.getAnnotationMirrors()) {
      // Returns the first JsonTypeId mirror on the element, matched by qualified name, or null if
      // there is none.
      if (PRISM_TYPE.contentEquals(((TypeElement) m.getAnnotationType().asElement()).getQualifiedName())) {
        return m;
      }
    }
    return null;
  }

  private static Stream<? extends AnnotationMirror> getMirrors(final Element e) {
    return e.getAnnotationMirrors().stream()
        .filter(m -> PRISM_TYPE.contentEquals(((TypeElement) m.getAnnotationType().asElement()).getQualifiedName()));
  }
}
