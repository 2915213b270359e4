/*
 * Wraps an InternalUtil annotation mirror, matched by the qualified name in PRISM_TYPE, and
 * exposes its type member as a String and its implementation member as a TypeMirror. A static
 * lookup finds the first matching mirror on an element and hands it to the private constructor.
 * The constructor fills an explicit-value map and a default-value map from the mirror and its
 * annotation type, then reads both members, explicit value first. If either read finds nothing of
 * the expected kind, isValid ends up false.
 */
package io.github.selnovo.aru.prism.prison;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

public final class InternalUtilPrism {

  /**
   * Null when the type member is missing or does not hold a String.
   */
  private final String _type;

  private final TypeMirror _implementation;
  public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtilsGenerated.InternalUtil";

  public final InternalUtilPrism.Values values;

  public final boolean isValid;

  public final AnnotationMirror mirror;

  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  public static InternalUtilPrism getInstanceOn(Element element) {
    var mirror = getMirror(element);
    if (mirror == null) {
      return null;
    } else {
      return getInstance(mirror);
    }
  }

  public static Optional<InternalUtilPrism> getOptionalOn(Element element) {
    var mirror = getMirror(element);
    if (mirror == null) {
      return Optional.empty();
    } else {
      return getOptional(mirror);
    }
  }

  public static InternalUtilPrism getInstance(AnnotationMirror mirror) {
    // Matching uses the annotation type's string form; any other annotation, or a null mirror,
    // gives null.
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    } else {
      return new InternalUtilPrism(mirror);
    }
  }

  public static Optional<InternalUtilPrism> getOptional(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    } else {
      return Optional.of(new InternalUtilPrism(mirror));
    }
  }

  /**
   * The two maps must be filled before the getValue calls, and isValid is copied after both calls
   * so that a failed read of either member shows as false.
   */
  private InternalUtilPrism(AnnotationMirror mirror) {
    mirror.getElementValues().keySet().forEach(executable -> {
      this.memberValues.put(executable.getSimpleName().toString(), mirror.getElementValues().get(executable));
    });
    // Members without a default map to null, because getDefaultValue returns null for them.
    ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements()).forEach(executable -> {
      this.defaults.put(executable.getSimpleName().toString(), executable.getDefaultValue());
    });

    this._type = this.<String>getValue("type", String.class);

    // Requested as TypeMirror, the kind javax.lang.model uses for a class-valued member; any other
    // kind leaves this null and clears valid.
    this._implementation = this.<TypeMirror>getValue("implementation", TypeMirror.class);

    this.values = new InternalUtilPrism.Values(memberValues);
    this.mirror = mirror;
    this.isValid = this.valid;
  }

  public String type() {
    return this._type;
  }

  public TypeMirror implementation() {
    return this._implementation;
  }

  /**
   * Raw AnnotationValue access for explicitly written members only; it shares memberValues, so
   * defaulted members return null here.
   */
  public static final class Values {

    private final Map<String, AnnotationValue> values;

    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    public AnnotationValue type() {
      return this.values.get("type");
    }

    public AnnotationValue implementation() {
      return this.values.get("implementation");
    }
  }

  /** A map containing default values if they exist. */
  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

  /**
   * A working map of the values set explicitly on the annotation.
   */
  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

  private boolean valid = true;

  /**
   * Each null result, whether from a missing member or a wrong kind, clears valid for this
   * instance; nothing sets it back to true.
   */
  private <T> T getValue(String name, Class<T> valueType) {
    var val = getValue(this.memberValues, defaults, name, valueType);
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
   * Checks the explicit value first, then the default. For example, a type member holding "x" read
   * as String returns "x", while reading it as TypeMirror returns null.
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
}
