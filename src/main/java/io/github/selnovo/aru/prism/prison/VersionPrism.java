/*
 * Reads the Version annotation from an element's annotation mirrors and exposes its major, minor
 * and patch members as Integer values. The static lookups locate the matching mirror and pass it
 * to the private constructor. The constructor indexes explicit member values and declared defaults
 * by simple name, then resolves each of the three members with the explicit value first. If any
 * one member fails to resolve, isValid becomes false while the other two keep their values. The
 * Values view returns raw AnnotationValue objects for explicitly written members.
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

public final class VersionPrism {
  /**
   * Null when major resolved to nothing or to a non-Integer value; an int member's AnnotationValue
   * holds an Integer.
   */
  private final Integer _major;

  private final Integer _minor;

  private final Integer _patch;

  public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtilsGenerated.Version";

  public final Values values;

  public final boolean isValid;

  public final AnnotationMirror mirror;

  /**
   * Constructs a full prism only to test the result against null.
   */
  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  /**
   * Returns null when no annotation on the element has the qualified name PRISM_TYPE; otherwise
   * getInstance repeats the check on the type's string form.
   */
  public static VersionPrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) {
      return null;
    }
    return getInstance(mirror);
  }

  public static Optional<VersionPrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) {
      return Optional.empty();
    }
    return getOptional(mirror);
  }

  /**
   * Returns null for a null mirror or a mirror of another annotation type, compared through the
   * DeclaredType's toString.
   */
  public static VersionPrism getInstance(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    }
    return new VersionPrism(mirror);
  }

  public static Optional<VersionPrism> getOptional(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new VersionPrism(mirror));
  }

  private VersionPrism(AnnotationMirror mirror) {
    // Only members written in the source appear in getElementValues. The maps are ready here
    // because field initializers run before the constructor body.
    for (ExecutableElement element : mirror.getElementValues().keySet()) {
      memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }
    // Records each member's declared default, or null for a member without one, which getValue
    // treats as absent.
    for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }
    // Example: major = 2 is written, and minor and patch are left at declared defaults. major then
    // comes from memberValues, the other two come from defaults, and isValid stays true.
    this._major = getValue("major", Integer.class);
    this._minor = getValue("minor", Integer.class);
    this._patch = getValue("patch", Integer.class);
    // Values keeps the memberValues map itself, so in that example values.minor() is null while
    // minor() returns the default.
    this.values = new Values(memberValues);
    this.isValid = valid;
    this.mirror = mirror;
  }

  public Integer major() {
    return _major;
  }

  public Integer minor() {
    return _minor;
  }

  public Integer patch() {
    return _patch;
  }

  public static final class Values {
    private final Map<String, AnnotationValue> values;

    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    public AnnotationValue major() {
      return values.get("major");
    }

    public AnnotationValue minor() {
      return values.get("minor");
    }

    public AnnotationValue patch() {
      return values.get("patch");
    }
  }

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

  /**
   * Starts true and is only ever lowered to false, during construction.
   */
  private boolean valid = true;

  /**
   * Records a failed lookup so the constructor can publish it through isValid.
   */
  private <T> T getValue(String name, Class<T> type) {
    T result = getValue(memberValues, defaults, name, type);
    if (result == null) {
      valid = false;
    }
    return result;
  }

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

  /**
   * Prefers the explicit value, then the default. It returns null when neither exists or when the
   * value is not an instance of type, so a non-Integer value never throws here.
   */
  private static <T> T getValue(Map<String, AnnotationValue> explicitValues,
      Map<String, AnnotationValue> defaultValues, String name, Class<T> type) {
    AnnotationValue value = explicitValues.get(name);
    if (value == null) {
      value = defaultValues.get(name);
    }
    if (value == null) {
      return null;
    }
    if (type.isInstance(value.getValue())) {
      return type.cast(value.getValue());
    }
    return null;
  }
}
