/*
 * Wraps a BuilderExtension annotation mirror and exposes its single class-valued member,
 * fromInterface, as a TypeMirror. Element lookups find the first annotation whose type's qualified
 * name matches PRISM_TYPE, then build the prism from that mirror. The constructor gathers written
 * values and declared defaults, then resolves fromInterface with the written value taking
 * precedence. It sets isValid false if that resolution yields null.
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
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

public final class BuilderExtensionPrism {
  /**
   * A class-literal member read as a TypeMirror; null when it is absent with no default, or when
   * it holds a value of another kind.
   */
  private final TypeMirror _fromInterface;
  public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderExtension";

  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  public static BuilderExtensionPrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) return null;
    return getInstance(mirror);
  }

  public static Optional<BuilderExtensionPrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) return Optional.empty();
    return getOptional(mirror);
  }

  /**
   * Returns null for a null mirror or a mirror of another annotation type, so isInstance can rely
   * on the null check.
   */
  public static BuilderExtensionPrism getInstance(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    }
    return new BuilderExtensionPrism(mirror);
  }

  public static Optional<BuilderExtensionPrism> getOptional(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new BuilderExtensionPrism(mirror));
  }
  /**
   * Raw written values only; its fromInterface accessor is null when the source relied on the
   * default.
   */
  public final Values values;

  private BuilderExtensionPrism(AnnotationMirror mirror) {
    for (ExecutableElement element : mirror.getElementValues().keySet()) {
      memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }
    for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }

    // Runs after both maps are filled: the field initializers ran before this body, and the loops
    // above populated the maps.
    _fromInterface = getValue("fromInterface", TypeMirror.class);
    this.values = new Values(memberValues);
    this.mirror = mirror;
    isValid = valid;
  }

  /**
   * A null result means the member could not be resolved, and isValid is false in that case.
   */
  public TypeMirror fromInterface() {
    return this._fromInterface;
  }

  public static final class Values {
    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    private final Map<String, AnnotationValue> values;

    public AnnotationValue fromInterface() {
      return values.get("fromInterface");
    }
  }

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

  public final AnnotationMirror mirror;

  public final boolean isValid;

  private boolean valid = true;

  /**
   * Routes to the static resolver below and records a null result as invalid.
   */
  private <T> T getValue(String name, Class<T> clazz) {
    var result = getValue(memberValues, defaults, name, clazz);
    if (result == null) valid = false;
    return result;
  }

  private static AnnotationMirror getMirror(Element element) {
    for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
      if (PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
        return mirror;
      }
    }
    return null;
  }

  /**
   * Takes the written value first, then the annotation's declared default. Returns null when
   * neither exists or when the value is not an instance of clazz, for example a TypeMirror
   * requested from a string member.
   */
  private static <T> T getValue(Map<String, AnnotationValue> memberValues,
      Map<String, AnnotationValue> defaults, String name, Class<T> clazz) {
    AnnotationValue consideredValue = memberValues.get(name);
    if (consideredValue == null) {
      consideredValue = defaults.get(name);
    }
    if (consideredValue == null) return null;
    if (clazz.isInstance(consideredValue.getValue())) {
      return clazz.cast(consideredValue.getValue());
    }
    return null;
  }
}
