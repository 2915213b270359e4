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
 * Generated from {@link jakarta.xml.bind.annotation.XmlElementWrapper}.
 * Do not modify
 */
public final class XmlElementWrapperPrism {


  /**
   * Value for the member {@code public abstract String name()}
   * @see jakarta.xml.bind.annotation.XmlElementWrapper#name()
   */
  private final String _name;

  /**
   * Value for the member {@code public abstract String namespace()}
   * @see jakarta.xml.bind.annotation.XmlElementWrapper#namespace()
   */
  private final String _namespace;

  /**
   * Value for the member {@code public abstract boolean nillable()}
   * @see jakarta.xml.bind.annotation.XmlElementWrapper#nillable()
   */
  private final Boolean _nillable;

  /**
   * Value for the member {@code public abstract boolean required()}
   * @see jakarta.xml.bind.annotation.XmlElementWrapper#required()
   */
  private final Boolean _required;

  /**
   * Fully qualified annotation name that getMirror and getInstance match mirrors against.
   */
  public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlElementWrapper";

  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  public static XmlElementWrapperPrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if(mirror == null) {
      return null;
    }
    return getInstance(mirror);
  }

  public static Optional<XmlElementWrapperPrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if(mirror == null) {
      return Optional.empty();
    }
    return getOptional(mirror);
  }

  public static XmlElementWrapperPrism getInstance(AnnotationMirror mirror) {
    if(mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      // A null mirror or one of another annotation type gives null, so isInstance is false for
      // both.
      return null;
    }
    return new XmlElementWrapperPrism(mirror);
  }

  public static Optional<XmlElementWrapperPrism> getOptional(AnnotationMirror mirror) {
    if(mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new XmlElementWrapperPrism(mirror));
  }

  private XmlElementWrapperPrism(AnnotationMirror mirror) {
    // We load ALL the values, but only set what we can (and allow the values getter to query)
    for(ExecutableElement element : mirror.getElementValues().keySet()) {
        // Holds only the members written at the use site; Values reads from this map, so its
        // getters return null for defaulted members.
        memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }

    // There might be some member functions without values, so lets pull them and resolve
    for(ExecutableElement element: ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
        // Members with no default store null, which makes getValue return null for them when
        // unset.
        defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }

    // Each member read that finds nothing or a value of the wrong type returns null and clears
    // valid, so isValid is false if any of the four failed.
    this._name = getValue("name", String.class);

    this._namespace = getValue("namespace", String.class);

    // The boolean member arrives as a boxed Boolean from the annotation model, hence the Boolean
    // field and getter.
    this._nillable = getValue("nillable", Boolean.class);

    this._required = getValue("required", Boolean.class);

    this.values = new Values(memberValues);

    this.mirror = mirror;
    // Assigned last so it reflects every getValue call made above; moving it earlier would hide
    // failed reads.
    this.isValid = valid;
  }

  public String name() {
    return _name;
  }

  public String namespace() {
    return _namespace;
  }

  public Boolean nillable() {
    return _nillable;
  }

  public Boolean required() {
    return _required;
  }

  /**
   * Raw AnnotationValue access for explicitly set members, e.g. for reporting errors against the
   * exact value.
   */
  public final Values values;

  public static final class Values {
    private final Map<String, AnnotationValue> values;

    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    /**
     * Gets the value out of the annotation mirror for member <em>{@code public abstract String name()}</em>.
     */
    public AnnotationValue name() {
      return values.get("name");
    }

    /**
     * Gets the value out of the annotation mirror for member <em>{@code public abstract String namespace()}</em>.
     */
    public AnnotationValue namespace() {
      return values.get("namespace");
    }

    /**
     * Gets the value out of the annotation mirror for member <em>{@code public abstract boolean nillable()}</em>.
     */
    public AnnotationValue nillable() {
      return values.get("nillable");
    }

    /**
     * Gets the value out of the annotation mirror for member <em>{@code public abstract boolean required()}</em>.
     */
    public AnnotationValue required() {
      return values.get("required");
    }
  }

  public final AnnotationMirror mirror;

  public final boolean isValid;

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
  private boolean valid = true;

  /**
   * Any null result marks the whole prism invalid; a null here never throws.
   */
  private <T> T getValue(String name, Class<T> clazz) {
    var result = getValue(memberValues, defaults, name, clazz);
    if(result == null) {
      valid = false;
    }
    return result;
  }

  /**
   * Returns the first mirror whose qualified name matches, or null when the element has none.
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
   * Looks up explicit values first, then defaults; a missing name or a value not an instance of
   * clazz gives null.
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
