package io.github.selnovo.aru.prism.prison;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.util.ElementFilter;

/**
 *
 * Prism for jackson's {@code com.fasterxml.jackson.annotation.JsonProperty} annotation.
 *
 */
public final class JsonPropertyPrism {

  private final String _value;
  private final String _namespace;
  private final Boolean _required;
  private final String _isRequired;
  private final Integer _index;
  private final String _defaultValue;
  private final String _access;
  /** The fully qualified class name */
  public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonProperty";


  /**
   * {@code true} iff an instance of the {@code com.fasterxml.jackson.annotation.JsonProperty} annotation is present on
   * a set of AnnotationValues
   * @param vals the {@code com.fasterxml.jackson.annotation.JsonProperty} annotation values
   * @return {@code true} iff an instance of the {@code com.fasterxml.jackson.annotation.JsonProperty} annotation is present
   */
  public static boolean isInstance(final AnnotationMirror vals) {
    return getInstance(vals) != null;
  }

  /**
   * {@code true} iff an instance of {@code com.fasterxml.jackson.annotation.JsonProperty} is present on an element
   * @param e the element to check
   * @return {@code true} iff an instance of {@code com.fasterxml.jackson.annotation.JsonProperty} is present
   */
  public static boolean isPresent(final Element e) {
    return getInstanceOn(e) != null;
  }

  /**
   * Get an instance of {@code JsonPropertyPrism} for an element, if it is present, else {@code null}
   * @param e the element to check
   * @return {@code null} for "not present" or an instance of {@code JsonPropertyPrism}
   */
  public static JsonPropertyPrism getInstanceOn(final Element e) {
    AnnotationMirror am = getMirror(e);
    if (am == null) {
      return null;
    }
    return getInstance(am);
  }

  /**
   * Get an instance of {@code JsonPropertyPrism} for an element, if it is present, else an empty Optional.
   * @param e the element to check
   * @return {@code Optional.empty()} for "not present" or an instance of {@code JsonPropertyPrism}
   */
  public static Optional<JsonPropertyPrism> getOptionalOn(final Element e) {
    AnnotationMirror am = getMirror(e);
    if (am == null) {
      return Optional.empty();
    }
    return getOptional(am);
  }

  /**
   * Get a List of {@code JsonPropertyPrism}s on the meta annotations of an element.
   * This will return an empty list if there is no value of {@code JsonPropertyPrism}
   * on the element.
   * @param e the element to check
   * @return a List of {@code JsonPropertyPrism}s on the meta annotations of the element
   */
  public static List<JsonPropertyPrism> getAllOnMetaAnnotations(final Element e) {
    if (e == null || e.getAnnotationMirrors().isEmpty()) {
      return List.of();
    }
    return getAllOnMetaAnnotations(e, new HashSet<>()).collect(Collectors.toList());
  }

  /**
   * Recursive walk over the annotations on e and, through the seen set, over the annotations on
   * those annotation types. Results are built lazily and collected by the caller.
   */
  private static Stream<JsonPropertyPrism> getAllOnMetaAnnotations(final Element e, final Set<String> seen) {
    if (e == null || e.getAnnotationMirrors().isEmpty()) {
      return Stream.of();
    }
    return e.getAnnotationMirrors().stream()
        .map(AnnotationMirror::getAnnotationType)
        .filter(dt -> seen.add(dt.toString()))
        .map(DeclaredType::asElement)
        .flatMap(ce -> Stream.concat(getAllOnMetaAnnotations(ce, seen), getMirrors(ce).map(JsonPropertyPrism::getInstance)));
  }

  /**
   * Get an instance of the {@code com.fasterxml.jackson.annotation.JsonProperty} annotation from an annotation value.
   * @param vals the annotation value for the annotation
   * @return {@code null} for null or not an instance of {@code com.fasterxml.jackson.annotation.JsonProperty}, else an instance of {@code JsonPropertyPrism}
   */
  public static JsonPropertyPrism getInstance(final AnnotationMirror vals) {
    // The type is matched by the string form of the DeclaredType, so any type whose toString
    // differs from PRISM_TYPE yields null here.
    if (vals == null || !PRISM_TYPE.equals(vals.getAnnotationType().toString())) {
      return null;
    }
    return new JsonPropertyPrism(vals);
  }

  /**
   * Get an instance of the {@code com.fasterxml.jackson.annotation.JsonProperty} annotation from an annotation value.
   * @param vals the annotation value for the annotation
   * @return {@code Optional.empty()} for null or not an instance of {@code com.fasterxml.jackson.annotation.JsonProperty}, else an instance of {@code JsonPropertyPrism}
   */
  public static Optional<JsonPropertyPrism> getOptional(final AnnotationMirror vals) {
    if (vals == null || !PRISM_TYPE.equals(vals.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new JsonPropertyPrism(vals));
  }

  /**
   * Annotation Members for {@code com.fasterxml.jackson.annotation.JsonProperty}
   */
  public static final class Values {

    private final Map<String, AnnotationValue> values;
    private Values(final Map<String, AnnotationValue> values) {
      this.values = values;
    }

    /**
     * Getter for {@code value} member property.
     * <p>
     * <code>public abstract java.lang.String value() default ""</code>
     * @return the annotationvalue
     */
    public AnnotationValue value() {
      return values.get("value");
    }
    /**
     * Getter for {@code namespace} member property.
     * <p>
     * <code>public abstract java.lang.String namespace() default ""</code>
     * @return the annotationvalue
     */
    public AnnotationValue namespace() {
      return values.get("namespace");
    }
    /**
     * Getter for {@code required} member property.
     * <p>
     * <code>public abstract boolean required() default false</code>
     * @return the annotationvalue
     */
    public AnnotationValue required() {
      return values.get("required");
    }
    /**
     * Getter for {@code isRequired} member property.
     * @return the annotationvalue
     */
    public AnnotationValue isRequired() {
      return values.get("isRequired");
    }
    /**
     * Getter for {@code index} member property.
     * <p>
     * <code>public abstract int index() default -1</code>
     * @return the annotationvalue
     */
    public AnnotationValue index() {
      return values.get("index");
    }
    /**
     * Getter for {@code defaultValue} member property.
     * <p>
     * <code>public abstract java.lang.String defaultValue() default ""</code>
     * @return the annotationvalue
     */
    public AnnotationValue defaultValue() {
      return values.get("defaultValue");
    }
    /**
     * Getter for {@code access} member property.
     * @return the annotationvalue
     */
    public AnnotationValue access() {
      return values.get("access");
    }
  }

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
  /**
   * Annotation Members for {@code com.fasterxml.jackson.annotation.JsonProperty}
   */
  public final Values values;
  /** {@code true} iff the AnnotationValue used to create this instance was valid, where valid means no unresolved elements and the types match */
  public final boolean isValid;
  /** The AnnotationMirror used to construct this instance */
  public final AnnotationMirror mirror;

  private boolean valid = true;

  /**
   * Private constructor for Jackson's {@code com.fasterxml.jackson.annotation.JsonProperty} annotation
   * @param mirror the annotation mirror
   */
  private JsonPropertyPrism(final AnnotationMirror mirror) {
    // Only members written explicitly in the source appear in getElementValues. Members left at
    // their default are filled from the defaults map below.
    for (ExecutableElement el : mirror.getElementValues().keySet()) {
      memberValues.put(el.getSimpleName().toString(), mirror.getElementValues().get(el));
    }
    // getDefaultValue returns null for a member without a default, so such a member maps to null
    // here. If it is also not given explicitly, it later reads as missing.
    for (ExecutableElement el : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(el.getSimpleName().toString(), el.getDefaultValue());
    }
    // Each getValue call below may clear valid. All of them must run before isValid is assigned,
    // or a missing or mistyped member would not be reflected in it.
    this._value = getValue("value", String.class);
    this._namespace = getValue("namespace", String.class);
    this._required = getValue("required", Boolean.class);
    // An enum-typed member is read as the VariableElement of its constant, and only the constant's
    // simple name is kept. A null element marks the prism invalid.
    final var isRequiredElement = getValue("isRequired", VariableElement.class);
    // This is already covered by getValue clearing valid on null. It restates the rule for the
    // enum members that are converted before being stored.
    this.valid = this.valid && isRequiredElement != null;
    this._isRequired = isRequiredElement == null ? null : isRequiredElement.getSimpleName().toString();
    this._index = getValue("index", Integer.class);
    this._defaultValue = getValue("defaultValue", String.class);
    final var accessElement = getValue("access", VariableElement.class);
    this.valid = this.valid && accessElement != null;
    this._access = accessElement == null ? null : accessElement.getSimpleName().toString();
    // Values shares the memberValues map itself, so it exposes only explicitly written members and
    // never the defaults.
    this.values = new Values(memberValues);
    this.mirror = mirror;
    // isValid is final and is taken from valid once all members have been read. Later changes to
    // valid cannot alter it.
    this.isValid = valid;
  }

  /**
   * Getter for {@code value} member property.
   * <p>
   * <code>public abstract java.lang.String value() default ""</code>
   * @return the java.lang.String
   */
  public String value() {
    return this._value;
  }

  /**
   * Getter for {@code namespace} member property.
   * <p>
   * <code>public abstract java.lang.String namespace() default ""</code>
   * @return the java.lang.String
   */
  public String namespace() {
    return this._namespace;
  }

  /**
   * Getter for {@code required} member property.
   * <p>
   * <code>public abstract boolean required() default false</code>
   * @return the boolean
   */
  public Boolean required() {
    return this._required;
  }

  /**
   * Getter for {@code isRequired} member property.
   * @return the name of the enum constant
   */
  public String isRequired() {
    return this._isRequired;
  }

  /**
   * Getter for {@code index} member property.
   * <p>
   * <code>public abstract int index() default -1</code>
   * @return the int
   */
  public Integer index() {
    return this._index;
  }

  /**
   * Getter for {@code defaultValue} member property.
   * <p>
   * <code>public abstract java.lang.String defaultValue() default ""</code>
   * @return the java.lang.String
   */
  public String defaultValue() {
    return this._defaultValue;
  }

  /**
   * Getter for {@code access} member property.
   * @return the name of the enum constant
   */
  public String access() {
    return this._access;
  }

  private <T>T getValue(final String name, final Class<T> type) {
    // A null result from a missing member or a type mismatch makes the whole prism invalid. The
    // null is still returned so that the getter reports it as absent.
    final var value = getValue(this.memberValues, this.defaults, name, type);
    if (value == null) {
      this.valid = false;
    }
    return value;
  }

  private static AnnotationMirror getMirror(final Element e) {
    for (final AnnotationMirror m : e.getAnnotationMirrors()) {
      // This matches on the qualified name of the annotation's TypeElement and returns the first
      // match only. A repeated annotation beyond the first is ignored here.
      if (PRISM_TYPE.contentEquals(((TypeElement) m.getAnnotationType().asElement()).getQualifiedName())) {
        return m;
      }
    }
    return null;
  }

  private static Stream<? extends AnnotationMirror> getMirrors(final Element e) {
    return e.getAnnotationMirrors().stream()
        .filter(m -> PRISM_TYPE.contentEquals(((TypeElement) m.getAnnotationType().asElement()).getQualifiedName()));
  }

  @SuppressWarnings("unchecked")
  private static <T>T getValue(final Map<String, AnnotationValue> memberValues,
      final Map<String, AnnotationValue> defaults,
      final String name, final Class<T> type) {
    // An explicitly written value takes precedence. The declared default is used only when the
    // member was not written.
    AnnotationValue value = memberValues.get(name);
    if (value == null) {
      value = defaults.get(name);
    }
    if (value == null) {
      return null;
    }
    // When the runtime type of the value differs from the requested type, the result is null
    // rather than a ClassCastException. For example, asking for Integer on a String member gives
    // null.
    if (!type.isInstance(value.getValue())) {
      return null;
    }
    return type.cast(value.getValue());
  }

}
