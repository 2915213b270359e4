/*
 * Wraps a jakarta XmlElementRefs annotation mirror seen during annotation processing in a typed
 * view. The static lookups either find the mirror on an element or check the type of a given
 * mirror, then hand it to the private constructor. The constructor copies the explicitly written
 * members and the declaration defaults into two maps. It then turns the "value" array into a list
 * of XmlElementRefPrism objects and records whether extraction succeeded. Both maps must be filled
 * before any lookup, because the resolvers read the explicit value first and fall back to the
 * default.
 */
package io.github.selnovo.aru.prism.prison;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

/**
 * Generated from {@link jakarta.xml.bind.annotation.XmlElementRefs}.
 * Do not modify
 */
public final class XmlElementRefsPrism {

  /**
   * One entry per nested mirror in the "value" array, in source order; the list is empty when the
   * array is missing or when any entry is not an annotation mirror.
   */
  private final List<XmlElementRefPrism> _value;

  public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlElementRefs";

  /**
   * Builds a complete prism only to test the type, so it costs as much as getInstance.
   */
  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  /**
   * Returns null when no matching annotation is on the element, and also when the type check in
   * getInstance fails.
   */
  public static XmlElementRefsPrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if(mirror == null) {
      return null;
    }
    return getInstance(mirror);
  }

  public static Optional<XmlElementRefsPrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if(mirror == null) {
      return Optional.empty();
    }
    return getOptional(mirror);
  }

  /**
   * The type match compares the annotation type's string form with PRISM_TYPE; a null mirror or
   * any other annotation yields null, not an exception.
   */
  public static XmlElementRefsPrism getInstance(AnnotationMirror mirror) {
    if(mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    }
    return new XmlElementRefsPrism(mirror);
  }

  public static Optional<XmlElementRefsPrism> getOptional(AnnotationMirror mirror) {
    if(mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new XmlElementRefsPrism(mirror));
  }

  private XmlElementRefsPrism(AnnotationMirror mirror) {
    // We load ALL the values, but only set what we can (and allow the values getter to query)
    for(ExecutableElement element : mirror.getElementValues().keySet()) {
        // getElementValues holds only the members written at the use site, so omitted members are
        // absent from memberValues.
        memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }

    // There might be some member functions without values, so lets pull them and resolve
    for(ExecutableElement element: ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
        // getDefaultValue gives null for a member without a default; HashMap stores that null
        // entry, and the resolvers treat it like a missing key.
        defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }

    // Runs only after both maps are filled; for an annotation written with two nested refs this
    // yields a two-element list, and each element is wrapped below.
    final var unmappedValue = getArrayValues("value", AnnotationMirror.class);
    this._value = new ArrayList<>(unmappedValue.size());
    for(AnnotationMirror mirror2 : unmappedValue) {
      _value.add(XmlElementRefPrism.getInstance(mirror2));
    }

    // Values sees only the explicitly written members, so its getter returns null when "value" was
    // left to its default.
    this.values = new Values(memberValues);

    this.mirror = mirror;
    // Copies the flag after every resolver call above, so later changes to valid do not reach this
    // field.
    this.isValid = valid;
  }

  public List<XmlElementRefPrism> value() {
    return _value;
  }

  public final Values values;

  public static final class Values {
    private final Map<String, AnnotationValue> values;

    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    /**
     * Gets the value out of the annotation mirror for member <em>{@code public abstract XmlElementRef[] value()}</em>.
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
   * Clears valid when the member is absent or when its value is not an instance of clazz.
   */
  private <T> T getValue(String name, Class<T> clazz) {
    var result = getValue(memberValues, defaults, name, clazz);
    if(result == null) {
      valid = false;
    }
    return result;
  }

  private <T> List<T> getArrayValues(String name, Class<T> clazz) {
    var result = getArrayValues(memberValues, defaults, name, clazz);
    if(result == null) {
      valid = false;
    }
    return result;
  }

  /**
   * Returns the first annotation on the element whose qualified type name equals PRISM_TYPE, or
   * null when none does.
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
   * An explicit value wins over the default; the result is null when neither exists or when the
   * stored value is not of clazz, for example asking for String.class when the member holds a
   * Boolean.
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

  /**
   * All or nothing: for {A, B} where both values are annotation mirrors the result is [A, B], but
   * if B's value is not of clazz the result is an empty list. A missing member or a non-array
   * value also gives an empty list, never null.
   */
  private static <T> List<T> getArrayValues(Map<String, AnnotationValue> members, Map<String, AnnotationValue> defaultMembers, String name, Class<T> clazz) {
    var ann = members.get(name);
    if(ann == null) {
      ann = defaultMembers.get(name);
    }
    if (ann == null) {
      return List.of();
    }
    if(ann.getValue() instanceof List) {
      var result = new ArrayList<T>();
      for(var value : getValueAsList(ann)) {
        if(clazz.isInstance(value.getValue())) {
          result.add(clazz.cast(value.getValue()));
        } else {
          // Either all values, or none
          return List.of();
        }
      }
      return result;
    } else {
      return List.of();
    }
  }

  /**
   * The cast is unchecked; the caller makes it only after its instanceof List test passes, since
   * an array member's value is a list of AnnotationValue.
   */
  @SuppressWarnings("unchecked")
  private static List<AnnotationValue> getValueAsList(AnnotationValue value) {
    return (List<AnnotationValue>) value.getValue();
  }
}
