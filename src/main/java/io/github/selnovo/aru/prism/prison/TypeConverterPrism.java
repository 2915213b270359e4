/*
 * Reads the TypeConverter annotation from an element's annotation mirrors and exposes its single
 * member, permitReturnTypeWhichMayResultInTooManyMethods, as a Boolean. The static lookups find
 * the matching mirror and pass it to the private constructor. The constructor indexes explicit
 * values and declared defaults by simple name and resolves the member, preferring the explicit
 * value. isValid is false exactly when that member resolves to null. The Values view returns the
 * raw AnnotationValue only when the member was written explicitly.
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

public final class TypeConverterPrism {
  /**
   * Null only when the member resolved to nothing or to a non-Boolean value; a boolean member's
   * AnnotationValue holds a Boolean.
   */
  private final Boolean _permitReturnTypeWhichMayResultInTooManyMethods;

  public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.TypeConverter";

  public final Values values;

  public final boolean isValid;

  public final AnnotationMirror mirror;

  /**
   * Builds a full prism only to check it for null.
   */
  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  /**
   * getMirror finds the annotation by qualified name, then getInstance checks the type again
   * through its string form.
   */
  public static TypeConverterPrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) {
      return null;
    }
    return getInstance(mirror);
  }

  public static Optional<TypeConverterPrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) {
      return Optional.empty();
    }
    return getOptional(mirror);
  }

  /**
   * Returns null for a null mirror or for a mirror of any other annotation type, compared through
   * the DeclaredType's toString.
   */
  public static TypeConverterPrism getInstance(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    }
    return new TypeConverterPrism(mirror);
  }

  public static Optional<TypeConverterPrism> getOptional(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new TypeConverterPrism(mirror));
  }

  private TypeConverterPrism(AnnotationMirror mirror) {
    // getElementValues lists only members written in the source, keyed here by simple name. The
    // map exists already because field initializers run before the constructor body.
    for (ExecutableElement element : mirror.getElementValues().keySet()) {
      memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }
    // Stores every member's declared default, or null for a member that has none; the lookup
    // treats that null as missing.
    for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }
    // If the source omits the member, its declared default is used, so isValid stays true whenever
    // the annotation declares a Boolean default.
    this._permitReturnTypeWhichMayResultInTooManyMethods = getValue("permitReturnTypeWhichMayResultInTooManyMethods", Boolean.class);
    // Values keeps the memberValues map itself, so its accessor returns null when the member was
    // omitted, even while the typed accessor returns the default.
    this.values = new Values(memberValues);
    this.isValid = valid;
    this.mirror = mirror;
  }

  public Boolean permitReturnTypeWhichMayResultInTooManyMethods() {
    return _permitReturnTypeWhichMayResultInTooManyMethods;
  }

  public static final class Values {
    private final Map<String, AnnotationValue> values;

    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    public AnnotationValue permitReturnTypeWhichMayResultInTooManyMethods() {
      return values.get("permitReturnTypeWhichMayResultInTooManyMethods");
    }
  }

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

  /**
   * Starts true and only the instance getValue ever sets it, always to false.
   */
  private boolean valid = true;

  /**
   * Records a failed lookup so the constructor can copy it into isValid.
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
   * Uses the explicit value first, then the default, then null. The value is cast only if it
   * already has the requested class, so a mismatched type yields null rather than a
   * ClassCastException.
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
