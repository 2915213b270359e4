/*
 * Exposes the "value" member of a jakarta XmlEnum annotation mirror as a TypeMirror. A mirror is
 * located on an element, or its type is checked, by the static factories. The constructor then
 * records explicit members and declaration defaults, resolves "value" from those maps, and keeps
 * the raw mirror together with a validity flag.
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

/**
 * Generated from {@link jakarta.xml.bind.annotation.XmlEnum}.
 * Do not modify
 */
public final class XmlEnumPrism {


  /**
   * Value for member {@code public abstract Class value()}
   * @see jakarta.xml.bind.annotation.XmlEnum#value()
   */
  private final TypeMirror _value;

  /**
   * Compared with the annotation type's string form in the factories and with its qualified name
   * in getMirror.
   */
  public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlEnum";

  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  /**
   * Returns null when the element carries no XmlEnum annotation.
   */
  public static XmlEnumPrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if(mirror == null) {
      return null;
    }
    return getInstance(mirror);
  }

  public static Optional<XmlEnumPrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if(mirror == null) {
      return Optional.empty();
    }
    return getOptional(mirror);
  }

  public static XmlEnumPrism getInstance(AnnotationMirror mirror) {
    if(mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    }
    return new XmlEnumPrism(mirror);
  }

  public static Optional<XmlEnumPrism> getOptional(AnnotationMirror mirror) {
    if(mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new XmlEnumPrism(mirror));
  }

  private XmlEnumPrism(AnnotationMirror mirror) {
    // We load ALL the values, but only set what we can (and allow the values getter to query)
    for(ExecutableElement element : mirror.getElementValues().keySet()) {
        // Only members written at the use site land here.
        memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }

    // There might be some member functions without values, so lets pull them and resolve
    for(ExecutableElement element: ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
        // Each annotation method's default goes here, with null stored when it has none.
        defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }

    // A Class-valued member's AnnotationValue yields a TypeMirror, so this cast succeeds whether
    // the type was written or taken from the default; if neither map holds a value, the field is
    // null and valid becomes false.
    this._value = getValue("value", TypeMirror.class);

    // The raw values cover explicit members only: value() returns null when the source omitted it,
    // even though _value may be filled from the default.
    this.values = new Values(memberValues);

    this.mirror = mirror;
    // Reflects the single resolver call above.
    this.isValid = valid;
  }

  /**
   * May be null, which is the case exactly when isValid is false.
   */
  public TypeMirror value() {
    return _value;
  }

  public final Values values;

  public static final class Values {
    private final Map<String, AnnotationValue> values;

    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    /**
     * Gets the value out of the annotation mirror for member <em>{@code public abstract Class value()}</em>.
     */
    public AnnotationValue value() {
      return values.get("value");
    }
  }

  public final AnnotationMirror mirror;

  public final boolean isValid;

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
  private boolean valid = true;

  /**
   * A null result, from a missing value or a type mismatch, turns valid off.
   */
  private <T> T getValue(String name, Class<T> clazz) {
    var result = getValue(memberValues, defaults, name, clazz);
    if(result == null) {
      valid = false;
    }
    return result;
  }

  /**
   * Scans the element's annotations in order and returns the first whose qualified name matches,
   * or null.
   */
  private static AnnotationMirror getMirror(Element element) {
    for(AnnotationMirror mirror : element.getAnnotationMirrors()) {
      if(PRISM_TYPE.contentEquals(((TypeElement)mirror.getAnnotationType().asElement()).getQualifiedName())) {
        return mirror;
      }
    }
    return null;
  }

  /**
   * For example "value" explicitly set to a type yields that TypeMirror; if it is absent from both
   * maps, or the map entry is null, the result is null.
   */
  private static <T> T getValue(Map<String, AnnotationValue> members, Map<String, AnnotationValue> defaultMembers, String name, Class<T> clazz) {
    var ann = members.get(name);
    if(ann == null) {
      ann = defaultMembers.get(name);
    }
    if (ann == null) {
      return null;
    }
    if(clazz.isInstance(ann.getValue())) {
      return clazz.cast(ann.getValue());
    } else {
      return null;
    }
  }
}
