/*
 * Reads the avaje jsonb Json.Alias annotation, matched by the qualified name in PRISM_TYPE, and
 * exposes its value member as a list of strings. A static lookup locates the first matching mirror
 * on an element and passes it to the private constructor. The constructor copies explicit members
 * and annotation-type defaults into two maps, then reads value, preferring the explicit entry. The
 * value is read once in the constructor and only returned afterwards.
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
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

public final class JsonBAliasPrism {

  /**
   * The alias strings, or an empty list when value is missing, not an array, or holds any entry
   * that is not a String.
   */
  private final List<String> _value;
  public static final String PRISM_TYPE = "io.avaje.jsonb.Json.Alias";

  public final JsonBAliasPrism.Values values;

  public final boolean isValid;

  public final AnnotationMirror mirror;

  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  /**
   * Wraps the first annotation on the element whose qualified name equals PRISM_TYPE, or returns
   * null when there is none.
   */
  public static JsonBAliasPrism getInstanceOn(Element element) {
    var mirror = getMirror(element);
    if (mirror == null) {
      return null;
    } else {
      return getInstance(mirror);
    }
  }

  public static Optional<JsonBAliasPrism> getOptionalOn(Element element) {
    var mirror = getMirror(element);
    if (mirror == null) {
      return Optional.empty();
    } else {
      return getOptional(mirror);
    }
  }

  public static JsonBAliasPrism getInstance(AnnotationMirror mirror) {
    // The annotation type's string form must equal PRISM_TYPE; a null mirror or any other type
    // yields null.
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    } else {
      return new JsonBAliasPrism(mirror);
    }
  }

  public static Optional<JsonBAliasPrism> getOptional(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    } else {
      return Optional.of(new JsonBAliasPrism(mirror));
    }
  }

  /**
   * Both maps are filled before getArrayValues reads them, and isValid is set last from the valid
   * flag.
   */
  private JsonBAliasPrism(AnnotationMirror mirror) {
    // Only members written in the source are present here; defaulted members are resolved through
    // the defaults map.
    mirror.getElementValues().keySet().forEach(executable -> {
      this.memberValues.put(executable.getSimpleName().toString(), mirror.getElementValues().get(executable));
    });
    // getDefaultValue is null for members without a default, so such entries count as absent in
    // lookups.
    ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements()).forEach(executable -> {
      this.defaults.put(executable.getSimpleName().toString(), executable.getDefaultValue());
    });

    this._value = this.<String>getArrayValues("value", String.class);

    this.values = new JsonBAliasPrism.Values(memberValues);
    this.mirror = mirror;
    this.isValid = this.valid;
  }

  public List<String> value() {
    return this._value;
  }

  /**
   * Returns raw AnnotationValue objects from the shared memberValues map, giving null for members
   * left at their default.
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
   * Returns the explicit value, else the default, cast to type; it returns null if both are
   * missing or the object is not an instance of type.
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
   * The array is converted entry by entry, and the first entry that is not an instance of type
   * turns the whole result into an empty list. For example, {"x","y"} read as String gives [x, y].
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

    // In javax.lang.model an array member's value is a List of AnnotationValue; getValueAsList
    // relies on this check before casting.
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
