/*
 * Reads the String "value" member of a jakarta XmlEnumValue annotation mirror. The static
 * factories locate the mirror on an element, or accept one after checking its type. The
 * constructor gathers explicit and default member values into maps, resolves "value" as a String,
 * and keeps the mirror with a flag telling whether that resolution succeeded.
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

/**
 * Generated from {@link jakarta.xml.bind.annotation.XmlEnumValue}.
 * Do not modify
 */
public final class XmlEnumValuePrism {

  /**
   * Value for member {@code public abstract String value()}
   * @see jakarta.xml.bind.annotation.XmlEnumValue#value()
   */
  private final String _value;

  /**
   * Matched by string form in getInstance and getOptional and by qualified name in getMirror.
   */
  public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlEnumValue";

  /**
   * Constructs a whole prism to answer the question.
   */
  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  public static XmlEnumValuePrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if(mirror == null) {
      return null;
    }
    return getInstance(mirror);
  }

  /**
   * Empty when the element lacks the annotation; otherwise the result of getOptional.
   */
  public static Optional<XmlEnumValuePrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if(mirror == null) {
      return Optional.empty();
    }
    return getOptional(mirror);
  }

  /**
   * Null input or another annotation type gives null.
   */
  public static XmlEnumValuePrism getInstance(AnnotationMirror mirror) {
    if(mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    }
    return new XmlEnumValuePrism(mirror);
  }

  public static Optional<XmlEnumValuePrism> getOptional(AnnotationMirror mirror) {
    if(mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new XmlEnumValuePrism(mirror));
  }

  private XmlEnumValuePrism(AnnotationMirror mirror) {
    // We load ALL the values, but only set what we can (and allow the values getter to query)
    for(ExecutableElement element : mirror.getElementValues().keySet()) {
        // Holds only the members that appear in the source annotation.
        memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }

    // There might be some member functions without values, so lets pull them and resolve
    for(ExecutableElement element: ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
        // Records each member's declared default, or null when there is none; resolution below
        // depends on this map already being filled.
        defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }

    // For @XmlEnumValue("A") this is "A"; if no String can be found in either map, it is null and
    // valid turns false.
    this._value = getValue("value", String.class);

    // Wraps only the explicit members, so value() here returns null when the member was not
    // written.
    this.values = new Values(memberValues);

    this.mirror = mirror;
    // Captures valid after the single lookup, so false means _value is null.
    this.isValid = valid;
  }

  /**
   * May be null; check isValid first.
   */
  public String value() {
    return _value;
  }

  public final Values values;

  public static final class Values {
    private final Map<String, AnnotationValue> values;

    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    /**
     * Gets the value out of the annotation mirror for member <em>{@code public abstract String value()}</em>.
     */
    public AnnotationValue value() {
      // Returns the untyped AnnotationValue, or null when the member was not written in the
      // source.
      return values.get("value");
    }
  }

  public final AnnotationMirror mirror;

  public final boolean isValid;

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
  private boolean valid = true;

  /**
   * Sets valid to false whenever the lookup comes back null.
   */
  private <T> T getValue(String name, Class<T> clazz) {
    var result = getValue(memberValues, defaults, name, clazz);
    if(result == null) {
      valid = false;
    }
    return result;
  }

  /**
   * Returns the first annotation whose type element has the qualified name PRISM_TYPE, or null.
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
   * Tries memberValues, then defaultMembers; a missing entry or a value that is not an instance of
   * clazz yields null.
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
