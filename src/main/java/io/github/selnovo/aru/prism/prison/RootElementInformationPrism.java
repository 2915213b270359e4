/*
 * Reads the RootElementInformation annotation from an element's annotation mirrors and exposes its
 * four members as typed values. The static lookups find the matching AnnotationMirror and pass it
 * to the private constructor. The constructor indexes the explicitly written members and the
 * annotation type's declared defaults by simple name, then resolves each member from those two
 * maps, preferring the explicit value. A member that cannot be resolved to the expected Java type
 * comes back null and makes isValid false. The Values view returns the raw AnnotationValue only
 * for members written explicitly.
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

public final class RootElementInformationPrism {
  private final TypeMirror _rootType;

  private final String _rootPackage;

  private final TypeMirror _utilsClass;

  private final Boolean _referencesCurrentItem;

  public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtilsGenerated.RootElementInformation";

  public final Values values;

  /**
   * Taken from valid at the end of construction, so it is false when any of the four members
   * resolved to null.
   */
  public final boolean isValid;

  public final AnnotationMirror mirror;

  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  /**
   * Builds a complete prism only to test it against null, so it costs as much as getInstanceOn.
   */
  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  /**
   * getMirror finds the annotation by qualified name, then getInstance checks the type again by
   * its string form before constructing.
   */
  public static RootElementInformationPrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) {
      return null;
    }
    return getInstance(mirror);
  }

  public static Optional<RootElementInformationPrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) {
      return Optional.empty();
    }
    return getOptional(mirror);
  }

  /**
   * Returns null for a null mirror or for any other annotation type, compared through the
   * DeclaredType's toString.
   */
  public static RootElementInformationPrism getInstance(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    }
    return new RootElementInformationPrism(mirror);
  }

  public static Optional<RootElementInformationPrism> getOptional(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new RootElementInformationPrism(mirror));
  }

  private RootElementInformationPrism(AnnotationMirror mirror) {
    // getElementValues holds only members written in the source, so memberValues lacks any member
    // left at its default. The maps already exist here because field initializers run before the
    // constructor body.
    for (ExecutableElement element : mirror.getElementValues().keySet()) {
      memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }
    // Records every member method of the annotation type, storing null for a member that declares
    // no default; the static getValue treats that null as missing.
    for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }
    // Each call clears valid on a null result, so all four must run before isValid is assigned.
    this._rootType = getValue("rootType", TypeMirror.class);
    this._rootPackage = getValue("rootPackage", String.class);
    this._utilsClass = getValue("utilsClass", TypeMirror.class);
    this._referencesCurrentItem = getValue("referencesCurrentItem", Boolean.class);
    // Values keeps the memberValues map itself, so it never shows defaults: values.rootType() is
    // null when rootType was omitted, even though rootType() returns the default.
    this.values = new Values(memberValues);
    this.isValid = valid;
    this.mirror = mirror;
  }

  public TypeMirror rootType() {
    return _rootType;
  }

  public String rootPackage() {
    return _rootPackage;
  }

  public TypeMirror utilsClass() {
    return _utilsClass;
  }

  public Boolean referencesCurrentItem() {
    return _referencesCurrentItem;
  }

  public static final class Values {
    private final Map<String, AnnotationValue> values;

    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    public AnnotationValue rootType() {
      return values.get("rootType");
    }

    public AnnotationValue rootPackage() {
      return values.get("rootPackage");
    }

    public AnnotationValue utilsClass() {
      return values.get("utilsClass");
    }

    public AnnotationValue referencesCurrentItem() {
      return values.get("referencesCurrentItem");
    }
  }

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

  /**
   * Starts true and only the instance getValue ever sets it, always to false.
   */
  private boolean valid = true;

  private <T> T getValue(String name, Class<T> type) {
    T result = getValue(memberValues, defaults, name, type);
    if (result == null) {
      valid = false;
    }
    return result;
  }

  /**
   * Returns the first mirror, in getAnnotationMirrors order, whose TypeElement's qualified name
   * equals PRISM_TYPE, or null when there is none.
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
   * Uses the explicit value first, then the default, then null. A value is cast only if it is
   * already an instance of type. For example, a boolean member arrives as a Boolean, so asking for
   * String yields null rather than throwing ClassCastException.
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
