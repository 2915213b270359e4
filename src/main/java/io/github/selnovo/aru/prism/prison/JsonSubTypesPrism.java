package io.github.selnovo.aru.prism.prison;

import java.util.ArrayList;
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
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

/**
 *
 * Prism for jackson's {@code com.fasterxml.jackson.annotation.JsonSubTypes} annotation.
 *
 */
public final class JsonSubTypesPrism {

  private final List<TypePrism> _value;
  private final Boolean _failOnRepeatedNames;
  /** The fully qualified class name */
  public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonSubTypes";


  /**
   * {@code true} iff an instance of the {@code com.fasterxml.jackson.annotation.JsonSubTypes} annotation is present on
   * a set of AnnotationValues
   * @param vals the {@code com.fasterxml.jackson.annotation.JsonSubTypes} annotation values
   * @return {@code true} iff an instance of the {@code com.fasterxml.jackson.annotation.JsonSubTypes} annotation is present
   */
  public static boolean isInstance(final AnnotationMirror vals) {
    return getInstance(vals) != null;
  }

  /**
   * {@code true} iff an instance of {@code com.fasterxml.jackson.annotation.JsonSubTypes} is present on an element
   * @param e the element to check
   * @return {@code true} iff an instance of {@code com.fasterxml.jackson.annotation.JsonSubTypes} is present
   */
  public static boolean isPresent(final Element e) {
    return getInstanceOn(e) != null;
  }

  /**
   * Get an instance of {@code JsonSubTypesPrism} for an element, if it is present, else {@code null}
   * @param e the element to check
   * @return {@code null} for "not present" or an instance of {@code JsonSubTypesPrism}
   */
  public static JsonSubTypesPrism getInstanceOn(final Element e) {
    AnnotationMirror am = getMirror(e);
    if (am == null) {
      return null;
    }
    return getInstance(am);
  }

  /**
   * Get an instance of {@code JsonSubTypesPrism} for an element, if it is present, else an empty Optional.
   * @param e the element to check
   * @return {@code Optional.empty()} for "not present" or an instance of {@code JsonSubTypesPrism}
   */
  public static Optional<JsonSubTypesPrism> getOptionalOn(final Element e) {
    AnnotationMirror am = getMirror(e);
    if (am == null) {
      return Optional.empty();
    }
    return getOptional(am);
  }

  /**
   * Get a List of {@code JsonSubTypesPrism}s on the meta annotations of an element.
   * This will return an empty list if there is no value of {@code JsonSubTypesPrism}
   * on the element.
   * @param e the element to check
   * @return a List of {@code JsonSubTypesPrism}s on the meta annotations of the element
   */
  public static List<JsonSubTypesPrism> getAllOnMetaAnnotations(final Element e) {
    if (e == null || e.getAnnotationMirrors().isEmpty()) {
      return List.of();
    }
    return getAllOnMetaAnnotations(e, new HashSet<>()).collect(Collectors.toList());
  }

  /**
   * Recursive walk over the annotation types reachable from e. The seen set, keyed by the type's
   * string form, ensures each type is expanded once and prevents cycles between annotations from
   * looping.
   */
  private static Stream<JsonSubTypesPrism> getAllOnMetaAnnotations(final Element e, final Set<String> seen) {
    if (e == null || e.getAnnotationMirrors().isEmpty()) {
      return Stream.of();
    }
    return e.getAnnotationMirrors().stream()
        .map(AnnotationMirror::getAnnotationType)
        .filter(dt -> seen.add(dt.toString()))
        .map(DeclaredType::asElement)
        .flatMap(ce -> Stream.concat(getAllOnMetaAnnotations(ce, seen), getMirrors(ce).map(JsonSubTypesPrism::getInstance)));
  }

  /**
   * Get an instance of the {@code com.fasterxml.jackson.annotation.JsonSubTypes} annotation from an annotation value.
   * @param vals the annotation value for the annotation
   * @return {@code null} for null or not an instance of {@code com.fasterxml.jackson.annotation.JsonSubTypes}, else an instance of {@code JsonSubTypesPrism}
   */
  public static JsonSubTypesPrism getInstance(final AnnotationMirror vals) {
    // Type identity is checked through DeclaredType.toString, which must equal PRISM_TYPE exactly.
    if (vals == null || !PRISM_TYPE.equals(vals.getAnnotationType().toString())) {
      return null;
    }
    return new JsonSubTypesPrism(vals);
  }

  /**
   * Get an instance of the {@code com.fasterxml.jackson.annotation.JsonSubTypes} annotation from an annotation value.
   * @param vals the annotation value for the annotation
   * @return {@code Optional.empty()} for null or not an instance of {@code com.fasterxml.jackson.annotation.JsonSubTypes}, else an instance of {@code JsonSubTypesPrism}
   */
  public static Optional<JsonSubTypesPrism> getOptional(final AnnotationMirror vals) {
    if (vals == null || !PRISM_TYPE.equals(vals.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new JsonSubTypesPrism(vals));
  }

  /**
   * Annotation Members for {@code com.fasterxml.jackson.annotation.JsonSubTypes}
   */
  public static final class Values {

    private final Map<String, AnnotationValue> values;
    private Values(final Map<String, AnnotationValue> values) {
      this.values = values;
    }

    /**
     * Getter for {@code value} member property.
     * <p>
     * <code>public abstract com.fasterxml.jackson.annotation.JsonSubTypes.Type[] value()</code>
     * @return the annotationvalue
     */
    public AnnotationValue value() {
      return values.get("value");
    }
    /**
     * Getter for {@code failOnRepeatedNames} member property.
     * <p>
     * <code>public abstract boolean failOnRepeatedNames() default false</code>
     * @return the annotationvalue
     */
    public AnnotationValue failOnRepeatedNames() {
      return values.get("failOnRepeatedNames");
    }
  }

  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
  /**
   * Annotation Members for {@code com.fasterxml.jackson.annotation.JsonSubTypes}
   */
  public final Values values;
  /** {@code true} iff the AnnotationValue used to create this instance was valid, where valid means no unresolved elements and the types match */
  public final boolean isValid;
  /** The AnnotationMirror used to construct this instance */
  public final AnnotationMirror mirror;

  private boolean valid = true;

  /**
   * Private constructor for Jackson's {@code com.fasterxml.jackson.annotation.JsonSubTypes} annotation
   * @param mirror the annotation mirror
   */
  private JsonSubTypesPrism(final AnnotationMirror mirror) {
    // Explicit members are recorded first. The defaults from the annotation type's methods are
    // kept separately so that written values can override them.
    for (ExecutableElement el : mirror.getElementValues().keySet()) {
      memberValues.put(el.getSimpleName().toString(), mirror.getElementValues().get(el));
    }
    for (ExecutableElement el : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
      // A member without a default stores null, and it then reads as missing unless it was
      // written.
      defaults.put(el.getSimpleName().toString(), el.getDefaultValue());
    }
    // The value member is an array of nested Type annotations, and each one arrives as an
    // AnnotationMirror element.
    final var valueList = this.<AnnotationMirror>getArrayValues("value", AnnotationMirror.class);
    this._value = new ArrayList<>(valueList.size());
    for (AnnotationMirror typeAnnotation: valueList) {
      // TypePrism.getInstance returns null for a mirror that is not a JsonSubTypes.Type, so the
      // list can hold nulls in that case. List order follows the order written in the annotation.
      this._value.add(TypePrism.getInstance(typeAnnotation));
    }
    this._failOnRepeatedNames = getValue("failOnRepeatedNames", Boolean.class);
    this.values = new Values(memberValues);
    this.mirror = mirror;
    // isValid is captured last so that every member read above has already had the chance to clear
    // valid.
    this.isValid = valid;
  }

  /**
   * Getter for {@code value} member property.
   * <p>
   * <code>public abstract com.fasterxml.jackson.annotation.JsonSubTypes.Type[] value()</code>
   * @return the com.fasterxml.jackson.annotation.JsonSubTypes.Type[]
   */
  public List<TypePrism> value() {
    return this._value;
  }

  /**
   * Getter for {@code failOnRepeatedNames} member property.
   * <p>
   * <code>public abstract boolean failOnRepeatedNames() default false</code>
   * @return the boolean
   */
  public Boolean failOnRepeatedNames() {
    return this._failOnRepeatedNames;
  }

  private <T>T getValue(final String name, final Class<T> type) {
    final var value = getValue(this.memberValues, this.defaults, name, type);
    if (value == null) {
      this.valid = false;
    }
    return value;
  }

  /**
   * The static overload returns an empty list, not null, when the member is absent or mistyped.
   */
  @SuppressWarnings("unchecked")
  private <T>List<T> getArrayValues(final String name, final Class<T> type) {
    final var value = getArrayValues(this.memberValues, this.defaults, name, type);
    if (value == null) {
      this.valid = false;
    }
    return value;
  }

  /**
   *
   * Prism for jackson's {@code com.fasterxml.jackson.annotation.JsonSubTypes.Type} annotation.
   *
   */
  public static class TypePrism {

    private final TypeMirror _value;
    private final String _name;
    private final List<String> _names;
    /** The fully qualified class name */
    public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonSubTypes.Type";


    /**
     * Get an instance of the {@code com.fasterxml.jackson.annotation.JsonSubTypes.Type} annotation from an annotation value.
     * @param vals the annotation value for the annotation
     * @return {@code null} for null or not an instance of {@code com.fasterxml.jackson.annotation.JsonSubTypes.Type}, else an instance of {@code TypePrism}
     */
    private static TypePrism getInstance(final AnnotationMirror vals) {
      if (vals == null || !PRISM_TYPE.equals(vals.getAnnotationType().toString())) {
        return null;
      }
      return new TypePrism(vals);
    }

    /**
     * Get an instance of the {@code com.fasterxml.jackson.annotation.JsonSubTypes.Type} annotation from an annotation value.
     * @param vals the annotation value for the annotation
     * @return {@code Optional.empty()} for null or not an instance of {@code com.fasterxml.jackson.annotation.JsonSubTypes.Type}, else an instance of {@code TypePrism}
     */
    private static Optional<TypePrism> getOptional(final AnnotationMirror vals) {
      if (vals == null || !PRISM_TYPE.equals(vals.getAnnotationType().toString())) {
        return Optional.empty();
      }
      return Optional.of(new TypePrism(vals));
    }

    /**
     * Annotation Members for {@code com.fasterxml.jackson.annotation.JsonSubTypes.Type}
     */
    public static final class Values {

      private final Map<String, AnnotationValue> values;
      private Values(final Map<String, AnnotationValue> values) {
        this.values = values;
      }

      /**
       * Getter for {@code value} member property.
       * <p>
       * <code>public abstract java.lang.Class value()</code>
       * @return the annotationvalue
       */
      public AnnotationValue value() {
        return values.get("value");
      }
      /**
       * Getter for {@code name} member property.
       * <p>
       * <code>public abstract java.lang.String name() default ""</code>
       * @return the annotationvalue
       */
      public AnnotationValue name() {
        return values.get("name");
      }
      /**
       * Getter for {@code names} member property.
       * <p>
       * <code>public abstract java.lang.String[] names() default {  }</code>
       * @return the annotationvalue
       */
      public AnnotationValue names() {
        return values.get("names");
      }
    }

    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
    /**
     * Annotation Members for {@code com.fasterxml.jackson.annotation.JsonSubTypes.Type}
     */
    public final Values values;
    /** {@code true} iff the AnnotationValue used to create this instance was valid, where valid means no unresolved elements and the types match */
    public final boolean isValid;
    /** The AnnotationMirror used to construct this instance */
    public final AnnotationMirror mirror;

    private boolean valid = true;

    /**
     * Private constructor for Jackson's {@code com.fasterxml.jackson.annotation.JsonSubTypes.Type} annotation
     * @param mirror the annotation mirror
     */
    private TypePrism(final AnnotationMirror mirror) {
      for (ExecutableElement el : mirror.getElementValues().keySet()) {
        memberValues.put(el.getSimpleName().toString(), mirror.getElementValues().get(el));
      }
      for (ExecutableElement el : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
        defaults.put(el.getSimpleName().toString(), el.getDefaultValue());
      }
      // A Class member is exposed as a TypeMirror, not as a Class object, since the class may not
      // be loadable while processing.
      this._value = getValue("value", TypeMirror.class);
      this._name = getValue("name", String.class);
      // An absent or ill-typed names member gives an empty list, so names never returns null.
      this._names = this.<String>getArrayValues("names", String.class);
      this.values = new Values(memberValues);
      this.mirror = mirror;
      // Assigned after all reads so that a missing value or name is reflected in isValid.
      this.isValid = valid;
    }

    /**
     * Getter for {@code value} member property.
     * <p>
     * <code>public abstract java.lang.Class value()</code>
     * @return the java.lang.Class
     */
    public TypeMirror value() {
      return this._value;
    }

    /**
     * Getter for {@code name} member property.
     * <p>
     * <code>public abstract java.lang.String name() default ""</code>
     * @return the java.lang.String
     */
    public String name() {
      return this._name;
    }

    /**
     * Getter for {@code names} member property.
     * <p>
     * <code>public abstract java.lang.String[] names() default {  }</code>
     * @return the java.lang.String[]
     */
    public List<String> names() {
      return this._names;
    }

    private <T>T getValue(final String name, final Class<T> type) {
      // This delegates to the outer class's static helper, so TypePrism uses the same lookup order
      // of explicit value first, then default.
      final var value = JsonSubTypesPrism.getValue(this.memberValues, this.defaults, name, type);
      if (value == null) {
        this.valid = false;
      }
      return value;
    }

    @SuppressWarnings("unchecked")
    private <T>List<T> getArrayValues(final String name, final Class<T> type) {
      final var value = JsonSubTypesPrism.getArrayValues(this.memberValues, this.defaults, name, type);
      if (value == null) {
        this.valid = false;
      }
      return value;
    }

  }

  private static AnnotationMirror getMirror(final Element e) {
    for (final AnnotationMirror m : e.getAnnotationMirrors()) {
      // Only the first JsonSubTypes mirror on the element is returned.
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
    AnnotationValue value = memberValues.get(name);
    if (value == null) {
      value = defaults.get(name);
    }
    if (value == null) {
      return null;
    }
    if (!type.isInstance(value.getValue())) {
      return null;
    }
    return type.cast(value.getValue());
  }

  @SuppressWarnings("unchecked")
  private static <T>List<T> getArrayValues(
      final Map<String, AnnotationValue> memberValues,
      final Map<String, AnnotationValue> defaults,
      final String name, final Class<T> type) {
    // Explicit value first, then the declared default. If there is neither, the result is an empty
    // list.
    AnnotationValue value = memberValues.get(name);
    if (value == null) {
      value = defaults.get(name);
    }
    if (value == null) {
      return List.of();
    }
    // An array member's value is a List of AnnotationValue. Any other shape is treated as absent
    // and gives an empty list.
    if (!(value.getValue() instanceof List<?>)) {
      return List.of();
    }

    final var result = new ArrayList<T>();

    for (final AnnotationValue av : getValueAsList(value)) {
      // Every element must match the type. A single mismatch discards the whole array, so for
      // example a list of two Strings and one Integer becomes empty.
      if (type.isInstance(av.getValue())) {
        result.add(type.cast(av.getValue()));
      } else {
        return List.of();
      }
    }

    // The list is a new mutable ArrayList, so callers that change it do not affect the annotation
    // mirror.
    return result;

  }

  @SuppressWarnings("unchecked")
  private static List<AnnotationValue> getValueAsList(final AnnotationValue v) {
    // This is unchecked: it relies on the instanceof List check made before the call and on array
    // elements being AnnotationValue.
    return (List<AnnotationValue>) v.getValue();
  }
}
