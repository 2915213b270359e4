/*
 * Reads the SettingsSource annotation from an element's annotation mirrors and exposes its five
 * members as typed values. One of those members is itself an annotation, wrapped through
 * AdvancedRecordUtilsPrism. The static lookups locate the matching mirror and hand it to the
 * private constructor, which indexes explicit member values and declared defaults by simple name.
 * Each member is then resolved with the explicit value taking precedence. Any member that resolves
 * to null leaves isValid false, and the Values view returns raw AnnotationValue objects only for
 * members written in the source.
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

public final class SettingsSourcePrism {
  /**
   * Null when settings could not be read as an AnnotationMirror; otherwise whatever
   * AdvancedRecordUtilsPrism.getInstance returns for that mirror.
   */
  private final AdvancedRecordUtilsPrism _settings;

  private final TypeMirror _annotatedType;

  private final String _annotatedPackage;

  private final String _annotatedModule;

  /**
   * Null when distance did not resolve to an Integer, which is the form an int member's
   * AnnotationValue holds.
   */
  private final Integer _distance;

  public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtilsGenerated.SettingsSource";

  public final Values values;

  public final boolean isValid;

  public final AnnotationMirror mirror;

  /**
   * Constructs a full prism only to compare it with null.
   */
  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  /**
   * Null when no annotation on the element has the qualified name PRISM_TYPE; otherwise
   * getInstance repeats the type check on the string form.
   */
  public static SettingsSourcePrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) {
      return null;
    }
    return getInstance(mirror);
  }

  public static Optional<SettingsSourcePrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) {
      return Optional.empty();
    }
    return getOptional(mirror);
  }

  /**
   * Returns null for a null mirror or a mirror of another annotation type, using the
   * DeclaredType's toString for the comparison.
   */
  public static SettingsSourcePrism getInstance(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    }
    return new SettingsSourcePrism(mirror);
  }

  public static Optional<SettingsSourcePrism> getOptional(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new SettingsSourcePrism(mirror));
  }

  private SettingsSourcePrism(AnnotationMirror mirror) {
    // Only members written in the source appear in getElementValues. The maps are ready here
    // because field initializers run before the constructor body, despite being declared later.
    for (ExecutableElement element : mirror.getElementValues().keySet()) {
      memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }
    // Stores each member's declared default, or null for a member without one, which getValue
    // treats as absent.
    for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }

    // A nested annotation member's value is an AnnotationMirror. isValid only reflects whether
    // that mirror was read; it does not consult the isValid of the prism built from it.
    AnnotationMirror settings = getValue("settings", AnnotationMirror.class);
    valid = valid && settings != null;
    this._settings = settings == null ? null : AdvancedRecordUtilsPrism.getInstance(settings);
    this._annotatedType = getValue("annotatedType", TypeMirror.class);
    this._annotatedPackage = getValue("annotatedPackage", String.class);
    this._annotatedModule = getValue("annotatedModule", String.class);
    this._distance = getValue("distance", Integer.class);
    // Values keeps the same map as memberValues, so values.distance() is null when distance was
    // left at its default while distance() still returns that default.
    this.values = new Values(memberValues);
    this.isValid = valid;
    this.mirror = mirror;
  }

  public AdvancedRecordUtilsPrism settings() {
    return _settings;
  }

  public TypeMirror annotatedType() {
    return _annotatedType;
  }

  public String annotatedPackage() {
    return _annotatedPackage;
  }

  public String annotatedModule() {
    return _annotatedModule;
  }

  public Integer distance() {
    return _distance;
  }

  public static final class Values {
    private final Map<String, AnnotationValue> values;

    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    public AnnotationValue settings() {
      return values.get("settings");
    }

    public AnnotationValue annotatedType() {
      return values.get("annotatedType");
    }

    public AnnotationValue annotatedPackage() {
      return values.get("annotatedPackage");
    }

    public AnnotationValue annotatedModule() {
      return values.get("annotatedModule");
    }

    public AnnotationValue distance() {
      return values.get("distance");
    }
  }

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

  /**
   * Starts true and is only ever lowered to false during construction.
   */
  private boolean valid = true;

  /**
   * Records a failed lookup in valid so the constructor can publish it through isValid.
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
   * Consider a member that has a default and was not written: explicitValues misses and
   * defaultValues supplies the value. When neither map has the member, or its value is not an
   * instance of type, the result is null rather than a ClassCastException.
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
