/*
 * Reads the Jackson JsonAlias annotation, matched by the qualified name in PRISM_TYPE, from
 * annotation-processing mirrors and exposes its value member as a list of strings. Lookups find
 * the first matching mirror on an element, or collect matches found on the annotation types that
 * annotate it, and build a prism through the private constructor. The constructor gathers explicit
 * members and annotation-type defaults into two maps and resolves value from them, explicit entry
 * first.
 */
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
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

public final class JsonAliasPrism {

  /**
   * Holds the alias strings, or an empty list when value is absent, not an array, or has any
   * non-String entry.
   */
  private final List<String> _value;
  public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonAlias";

  public final JsonAliasPrism.Values values;

  /**
   * Taken from valid after the constructor's lookups, so it records whether any of them returned
   * null.
   */
  public final boolean isValid;

  public final AnnotationMirror mirror;

  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  /**
   * Returns null when no annotation on the element has PRISM_TYPE as its qualified name; otherwise
   * it wraps the first such mirror.
   */
  public static JsonAliasPrism getInstanceOn(Element element) {
    var mirror = getMirror(element);
    if (mirror == null) {
      return null;
    } else {
      return getInstance(mirror);
    }
  }

  public static Optional<JsonAliasPrism> getOptionalOn(Element element) {
    var mirror = getMirror(element);
    if (mirror == null) {
      return Optional.empty();
    } else {
      return getOptional(mirror);
    }
  }

  /**
   * Collects JsonAlias prisms from the element's annotations that carry it as a
   * meta-annotation; returns an empty list for null or unannotated elements.
   */
  public static List<JsonAliasPrism> getAllOnMetaAnnotations(Element element) {
    // Only JsonAlias mirrors placed on annotation type declarations are returned. For example,
    // with field f annotated @Names and Names annotated @JsonAlias({"a"}), the result holds one
    // prism whose value is [a], while a JsonAlias written directly on f is not included.
    if (element == null || element.getAnnotationMirrors().isEmpty()) {
      return List.of();
    }
    return getAllOnMetaAnnotations(element, new HashSet<>()).collect(Collectors.toList());
  }

  /**
   * One seen set is threaded through all recursive calls, keyed by each annotation type's string
   * form, so no annotation type is expanded twice. Self-referencing annotation types, such as
   * Documented, therefore end the recursion.
   */
  private static Stream<JsonAliasPrism> getAllOnMetaAnnotations(Element element, Set<String> seen) {
    if (element == null || element.getAnnotationMirrors().isEmpty()) {
      return Stream.of();
    }
    // Recursion results come before the mirrors on each newly seen annotation type.
    return element.getAnnotationMirrors().stream()
      .map(am -> am.getAnnotationType())
      .filter(type -> seen.add(type.toString()))
      .map(type -> type.asElement())
      .flatMap(e -> Stream.concat(getAllOnMetaAnnotations(e, seen), getMirrors(e).map(JsonAliasPrism::getInstance)));
  }

  public static JsonAliasPrism getInstance(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    } else {
      return new JsonAliasPrism(mirror);
    }
  }

  public static Optional<JsonAliasPrism> getOptional(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    } else {
      return Optional.of(new JsonAliasPrism(mirror));
    }
  }

  /**
   * Member and default maps are filled before value is read, and isValid is assigned last so it
   * captures the final valid flag.
   */
  private JsonAliasPrism(AnnotationMirror mirror) {
    // Only source-written members appear in getElementValues, so memberValues never contains a
    // defaulted member.
    mirror.getElementValues().keySet().forEach(executable -> {
      this.memberValues.put(executable.getSimpleName().toString(), mirror.getElementValues().get(executable));
    });
    // Every method of the annotation type is recorded, with a null value for members that lack a
    // default.
    ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements()).forEach(executable -> {
      this.defaults.put(executable.getSimpleName().toString(), executable.getDefaultValue());
    });

    this._value = this.<String>getArrayValues("value", String.class);

    this.values = new JsonAliasPrism.Values(memberValues);
    this.mirror = mirror;
    this.isValid = this.valid;
  }

  public List<String> value() {
    return this._value;
  }

  /**
   * Hands out raw AnnotationValue objects from the shared memberValues map; a member left at its
   * default returns null here.
   */
  public static final class Values {

    private final Map<String, AnnotationValue> values;

    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    public AnnotationValue value() {
      return this.values.get("value");
    }
  }

  /** A map containing default values if they exist. */
  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

  /**
   * A working map of the values set explicitly on the annotation.
   */
  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

  private boolean valid = true;

  private <T> T getValue(String name, Class<T> valueType) {
    var val = getValue(this.memberValues, defaults, name, valueType);
    if (val == null) {
      valid = false;
    }
    return val;
  }

  private <T> List<T> getArrayValues(String name, Class<T> valueType) {
    var val = getArrayValues(this.memberValues, defaults, name, valueType);
    if (val == null) {
      valid = false;
    }
    return val;
  }

  private static AnnotationMirror getMirror(Element element) {
    for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
      TypeElement te = (TypeElement) mirror.getAnnotationType().asElement();
      if (PRISM_TYPE.contentEquals(te.getQualifiedName())) {
        return mirror;
      }
    }
    return null;
  }

  /**
   * Keeps every matching mirror on the element, not just the first, for use by the meta-annotation
   * walk.
   */
  private static Stream<? extends AnnotationMirror> getMirrors(Element element) {
    return element.getAnnotationMirrors().stream()
      .filter((mirror) -> PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName()));
  }

  /**
   * The explicit entry takes priority over the default. A missing member, or a stored object that
   * is not an instance of type, gives null.
   */
  private static <T> T getValue(Map<String, AnnotationValue> members, Map<String, AnnotationValue> defaults, String name,
      Class<T> type) {
    var annotationVal = members.get(name);
    if (annotationVal == null) {
      annotationVal = defaults.get(name);
    }

    if (annotationVal == null) {
      return null;
    }

    var objectVal = annotationVal.getValue();
    if (type.isInstance(objectVal)) {
      return type.cast(objectVal);
    }
    return null;
  }

  /**
   * A single mismatched entry discards the whole array. For example, {"a","b"} read as String
   * gives [a, b], but the same member read as TypeMirror gives an empty list.
   */
  private static <T> List<T> getArrayValues(Map<String, AnnotationValue> members, Map<String, AnnotationValue> defaults, String name,
      Class<T> type) {
    var annotationVal = members.get(name);
    if (annotationVal == null) {
      annotationVal = defaults.get(name);
    }

    if (annotationVal == null) {
      return List.of();
    }

    var objectVal = annotationVal.getValue();

    // Array members carry a List of AnnotationValue as their value in javax.lang.model, which
    // makes the cast in getValueAsList valid.
    if (objectVal instanceof List) {
      List<? extends AnnotationValue> annotationValues = getValueAsList(annotationVal);
      List<T> objects = new ArrayList<>();
      for (AnnotationValue av : annotationValues) {
        var val = av.getValue();

        if (type.isInstance(val)) {
          objects.add(type.cast(val));
        } else {
          return List.of();
        }
      }

      return objects;
    }
    return List.of();
  }

  @SuppressWarnings("unchecked")
  private static List<? extends AnnotationValue> getValueAsList(AnnotationValue annotationVal) {
    return (List<? extends AnnotationValue>) annotationVal.getValue();
  }
}
