/*
 * Gives typed access to a jakarta XmlElements annotation mirror during annotation processing. A
 * caller finds or checks the mirror through the static factories, and the private constructor then
 * fills the maps of explicit and default members. From those maps it resolves the "value" array
 * into XmlElementPrism wrappers. The raw AnnotationValue stays reachable through the values field,
 * and isValid reports whether every resolver call found a value of the expected type.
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
 * Generated from {@link jakarta.xml.bind.annotation.XmlElements}.
 * Do not modify
 */
public final class XmlElementsPrism {

  /**
   * Holds the wrapped nested annotations in declaration order; it is empty, not null, when the
   * array cannot be read as annotation mirrors.
   */
  private final List<XmlElementPrism> _value;

  public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlElements";

  /**
   * Builds and discards a full prism just to answer the type question.
   */
  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  public static XmlElementsPrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if(mirror == null) {
      return null;
    }
    return getInstance(mirror);
  }

  /**
   * Returns Optional.empty when the element has no matching annotation, and otherwise defers to
   * getOptional.
   */
  public static Optional<XmlElementsPrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if(mirror == null) {
      return Optional.empty();
    }
    return getOptional(mirror);
  }

  public static XmlElementsPrism getInstance(AnnotationMirror mirror) {
    // Mirrors that are null or of another annotation type are rejected here before the constructor
    // touches them.
    if(mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    }
    return new XmlElementsPrism(mirror);
  }

  public static Optional<XmlElementsPrism> getOptional(AnnotationMirror mirror) {
    if(mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new XmlElementsPrism(mirror));
  }

  private XmlElementsPrism(AnnotationMirror mirror) {
    // We load ALL the values, but only set what we can (and allow the values getter to query)
    for(ExecutableElement element : mirror.getElementValues().keySet()) {
        // Fills memberValues with only the members written in source; omitted members get no key.
        memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }

    // There might be some member functions without values, so lets pull them and resolve
    for(ExecutableElement element: ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
        // Adds every annotation method with its default, or null when the declaration gives none;
        // this must happen before resolving, which reads this map as the fallback.
        defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }

    // Resolves from the filled maps: three XmlElement entries in the source give three mirrors
    // here, and a single mixed entry gives none.
    final var unmappedValue = getArrayValues("value", AnnotationMirror.class);
    this._value = new ArrayList<>(unmappedValue.size());
    for(AnnotationMirror mirror2 : unmappedValue) {
      _value.add(XmlElementPrism.getInstance(mirror2));
    }

    // The Values wrapper shares memberValues, so it exposes only members present at the use site.
    this.values = new Values(memberValues);

    this.mirror = mirror;
    // Reads valid after the resolution above, so it records the result of that extraction.
    this.isValid = valid;
  }

  public List<XmlElementPrism> value() {
    return _value;
  }

  public final Values values;

  public static final class Values {
    private final Map<String, AnnotationValue> values;

    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    /**
     * Gets the value out of the annotation mirror for member <em>{@code public abstract XmlElement[] value()}</em>.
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
   * Marks the prism invalid on a null result.
   */
  private <T> T getValue(String name, Class<T> clazz) {
    var result = getValue(memberValues, defaults, name, clazz);
    if(result == null) {
      valid = false;
    }
    return result;
  }

  /**
   * Marks the prism invalid on a null result.
   */
  private <T> List<T> getArrayValues(String name, Class<T> clazz) {
    var result = getArrayValues(memberValues, defaults, name, clazz);
    if(result == null) {
      valid = false;
    }
    return result;
  }

  private static AnnotationMirror getMirror(Element element) {
    // Matches on the qualified name of the annotation's type element, and the first hit wins.
    for(AnnotationMirror mirror : element.getAnnotationMirrors()) {
      if(PRISM_TYPE.contentEquals(((TypeElement)mirror.getAnnotationType().asElement()).getQualifiedName())) {
        return mirror;
      }
    }
    return null;
  }

  /**
   * Looks in the explicit members, then the defaults; it returns null if neither has the name or
   * if the value fails the clazz instance test.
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
   * A member written as a single non-array value, or one with any element of the wrong type,
   * returns an empty list; the partial result built so far is dropped.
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

  @SuppressWarnings("unchecked")
  private static List<AnnotationValue> getValueAsList(AnnotationValue value) {
    // Safe only after the caller has confirmed the value is a List, as an array member's value is
    // a list of AnnotationValue.
    return (List<AnnotationValue>) value.getValue();
  }
}
