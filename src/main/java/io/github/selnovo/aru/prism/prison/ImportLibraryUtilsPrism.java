/*
 * Reads an ImportLibraryUtils annotation, matched by the qualified name in PRISM_TYPE, from
 * annotation-processing mirrors and exposes its value member as a list of type mirrors. Static
 * lookups find a matching mirror on an element, either directly or through the annotations on its
 * annotation types, and pass it to the private constructor. The constructor copies the explicitly
 * written members and the annotation type's defaults into two maps, then resolves value from them,
 * taking the explicit entry before the default.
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
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

public final class ImportLibraryUtilsPrism {

  /**
   * Resolved once in the constructor. It holds the value entries as TypeMirror, or an empty list
   * when value is absent, is not an array, or has any entry of another kind.
   */
  private final List<TypeMirror> _value;

  public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.ImportLibraryUtils";

  public final ImportLibraryUtilsPrism.Values values;

  /**
   * Copied from valid at the end of the constructor, so it reflects every member lookup made
   * there.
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
   * Uses the first mirror on the element whose annotation type has PRISM_TYPE as its qualified
   * name, and returns null when none matches.
   */
  public static ImportLibraryUtilsPrism getInstanceOn(Element element) {
    var mirror = getMirror(element);
    if (mirror == null) {
      return null;
    } else {
      return getInstance(mirror);
    }
  }

  public static Optional<ImportLibraryUtilsPrism> getOptionalOn(Element element) {
    var mirror = getMirror(element);
    if (mirror == null) {
      return Optional.empty();
    } else {
      return getOptional(mirror);
    }
  }

  /**
   * Gathers every ImportLibraryUtils found, recursively, on the annotation types that annotate
   * the element; an element with no annotations yields an empty list.
   */
  public static List<ImportLibraryUtilsPrism> getAllOnMetaAnnotations(Element element) {
    // Only mirrors found on annotation type declarations are gathered, so an ImportLibraryUtils
    // written directly on the element itself is not in the result. For example, an element
    // annotated @A, where A is annotated @ImportLibraryUtils, yields a list with one prism.
    if (element == null || element.getAnnotationMirrors().isEmpty()) {
      return List.of();
    }
    return getAllOnMetaAnnotations(element, new HashSet<>()).collect(Collectors.toList());
  }

  /**
   * The seen set is shared by every recursive call and keyed by the annotation type's string form,
   * so each annotation type is expanded at most once. This ends loops such as Documented, which is
   * itself annotated with Documented. Since seen.add runs inside a lazy stream, types are marked
   * as the caller's collect consumes them.
   */
  private static Stream<ImportLibraryUtilsPrism> getAllOnMetaAnnotations(Element element, Set<String> seen) {
    if (element == null || element.getAnnotationMirrors().isEmpty()) {
      return Stream.of();
    }
    // For each newly seen annotation type the recursion runs first, then that type's own mirrors
    // are appended.
    return element.getAnnotationMirrors().stream()
      .map(am -> am.getAnnotationType())
      .filter(type -> seen.add(type.toString()))
      .map(type -> type.asElement())
      .flatMap(e -> Stream.concat(getAllOnMetaAnnotations(e, seen), getMirrors(e).map(ImportLibraryUtilsPrism::getInstance)));
  }

  /**
   * Compares the annotation type's string form with PRISM_TYPE; a null mirror or one of any other
   * type yields null instead of throwing.
   */
  public static ImportLibraryUtilsPrism getInstance(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    } else {
      return new ImportLibraryUtilsPrism(mirror);
    }
  }

  public static Optional<ImportLibraryUtilsPrism> getOptional(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    } else {
      return Optional.of(new ImportLibraryUtilsPrism(mirror));
    }
  }

  /**
   * Both maps must be filled before getArrayValues reads them, and isValid is assigned last so
   * that it sees any lookup that cleared valid.
   */
  private ImportLibraryUtilsPrism(AnnotationMirror mirror) {
    // getElementValues holds only members written in the source, so a member left at its default
    // has no key here.
    mirror.getElementValues().keySet().forEach(executable -> {
      this.memberValues.put(executable.getSimpleName().toString(), mirror.getElementValues().get(executable));
    });
    // getDefaultValue gives null for a member without a default, so that key maps to null and
    // lookups treat it as absent.
    ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements()).forEach(executable -> {
      this.defaults.put(executable.getSimpleName().toString(), executable.getDefaultValue());
    });

    this._value = this.<TypeMirror>getArrayValues("value", TypeMirror.class);

    this.values = new ImportLibraryUtilsPrism.Values(memberValues);
    this.mirror = mirror;
    this.isValid = this.valid;
  }

  public List<TypeMirror> value() {
    return this._value;
  }

  /**
   * Exposes raw AnnotationValue objects and shares the memberValues map, so a member left at its
   * default reads as null here even though value() resolves it.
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

  /**
   * Starts true and is only ever set to false, by the instance lookups when a result is null.
   */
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
   * Unlike getMirror, which stops at the first match, this keeps every matching mirror on the
   * element; the meta-annotation walk uses it.
   */
  private static Stream<? extends AnnotationMirror> getMirrors(Element element) {
    return element.getAnnotationMirrors().stream()
      .filter((mirror) -> PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName()));
  }

  /**
   * An explicit value wins over the default. The result is null when neither exists, or when the
   * stored object is not an instance of type; for example, asking for String on a class-valued
   * member gives null.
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
   * The result is all or nothing. value = {A.class, B.class} read as TypeMirror gives [A, B], but
   * one entry of another kind makes the whole result an empty list. A missing member or a non-list
   * value also gives an empty list.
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

    // Under the javax.lang.model contract, an array member's value is a List of AnnotationValue,
    // one per element; getValueAsList performs the cast after this check.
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
