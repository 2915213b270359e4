/*
 * Recognizes the BeforeBuild annotation on an element or a mirror and wraps the matching mirror.
 * Lookups by element take the first annotation whose type's qualified name matches PRISM_TYPE,
 * while lookups by mirror compare the annotation type's string form. The constructor still
 * collects written values and defaults into maps, as the other prisms do, but it reads no members,
 * so isValid is always true.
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

public final class BeforeBuildPrism {
  public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.BeforeBuild";

  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  /**
   * Only annotations written directly on the element count; no meta-annotation search is offered
   * here.
   */
  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  public static BeforeBuildPrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) return null;
    return getInstance(mirror);
  }

  public static Optional<BeforeBuildPrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) return Optional.empty();
    return getOptional(mirror);
  }

  /**
   * Returns null for a null mirror or for any other annotation type, rather than throwing.
   */
  public static BeforeBuildPrism getInstance(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    }
    return new BeforeBuildPrism(mirror);
  }

  public static Optional<BeforeBuildPrism> getOptional(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new BeforeBuildPrism(mirror));
  }
  /**
   * Wraps memberValues but exposes no accessors, since no annotation members are read.
   */
  public final Values values;

  /**
   * The field initializers for the maps and for valid run before this body, so valid is still true
   * when it is copied.
   */
  private BeforeBuildPrism(AnnotationMirror mirror) {
    for (ExecutableElement element : mirror.getElementValues().keySet()) {
      memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }
    for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }

    this.values = new Values(memberValues);
    this.mirror = mirror;
    isValid = valid;
  }

  public static final class Values {
    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    private final Map<String, AnnotationValue> values;
  }

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

  public final AnnotationMirror mirror;

  public final boolean isValid;

  private boolean valid = true;

  /**
   * The TypeElement cast holds for any annotation type; the first match wins, and null means the
   * annotation is absent.
   */
  private static AnnotationMirror getMirror(Element element) {
    for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
      if (PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
        return mirror;
      }
    }
    return null;
  }
}
