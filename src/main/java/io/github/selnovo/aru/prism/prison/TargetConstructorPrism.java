/*
 * Detects the TargetConstructor annotation on an element and wraps its mirror. The annotation's
 * members, if any, are indexed by simple name, but none are read into typed accessors. The static
 * lookups find a matching mirror and build the prism through the private constructor, which fills
 * the explicit-value and default maps. Nothing here ever sets valid to false, so isValid is true
 * for every instance that gets built.
 */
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

public final class TargetConstructorPrism {
  /**
   * getInstance compares this with the string form of a mirror's type, and getMirror compares it
   * with the annotation's qualified name.
   */
  public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.TargetConstructor";

  public final Values values;

  public final boolean isValid;

  public final AnnotationMirror mirror;

  /**
   * Constructs a complete prism only to test the result against null.
   */
  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  /**
   * Returns null when the element carries no annotation named PRISM_TYPE; otherwise getInstance
   * checks the type again before constructing.
   */
  public static TargetConstructorPrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) {
      return null;
    }
    return getInstance(mirror);
  }

  public static Optional<TargetConstructorPrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) {
      return Optional.empty();
    }
    return getOptional(mirror);
  }

  public static TargetConstructorPrism getInstance(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    }
    return new TargetConstructorPrism(mirror);
  }

  public static Optional<TargetConstructorPrism> getOptional(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new TargetConstructorPrism(mirror));
  }

  private TargetConstructorPrism(AnnotationMirror mirror) {
    // Only members written in the source appear in getElementValues. The map exists here because
    // field initializers run before the constructor body.
    for (ExecutableElement element : mirror.getElementValues().keySet()) {
      memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }
    // Records each member's declared default, using null for a member that has none.
    for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }
    this.values = new Values(memberValues);
    // No member lookup runs, so valid still holds its initial true.
    this.isValid = valid;
    this.mirror = mirror;
  }

  /**
   * Wraps the explicit member values but offers no accessor for any of them.
   */
  public static final class Values {
    private final Map<String, AnnotationValue> values;

    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }
  }

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

  private boolean valid = true;

  /**
   * Returns the first mirror, in getAnnotationMirrors order, whose TypeElement's qualified name
   * equals PRISM_TYPE, or null.
   */
  private static AnnotationMirror getMirror(Element element) {
    TypeElement typeElement;
    for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
      typeElement = (TypeElement) mirror.getAnnotationType().asElement();
      if (PRISM_TYPE.contentEquals(typeElement.getQualifiedName())) {
        return mirror;
      }
    }
    return null;
  }
}
