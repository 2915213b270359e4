/*
 * Turns an @AdvancedRecordUtils annotation mirror, as seen during annotation processing, into
 * typed Java values, so processor code can ask for booleans, type mirrors, nested option objects
 * and enum names without walking AnnotationValue trees itself. Static lookups find the matching
 * mirror on an element, either directly or through meta-annotations, and hand it to the private
 * constructor. The constructor copies the explicitly written members and the declared defaults
 * into two maps. It then resolves each member through getValue or getArrayValues, which prefer the
 * written value and fall back to the default. A scalar member that cannot be resolved to its
 * expected kind clears the valid flag, which is published as isValid.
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
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

public final class AdvancedRecordUtilsPrism {
  /**
   * Class literals in array members arrive as TypeMirror, so these lists hold types rather than
   * Class objects; they are empty, not null, when the member is absent or holds an item of another
   * kind.
   */
  private final List<TypeMirror> _recursiveExcluded;
  private final List<TypeMirror> _importTargets;
  private final Boolean _applyToAllInPackage;
  private final Boolean _attemptToFindExistingUtils;
  private final TypeMirror _useInterface;
  private final Boolean _wither;
  private final Boolean _merger;
  private final Boolean _xmlable;
  private final Boolean _diffable;
  /**
   * Holds only the simple name of the chosen enum constant, taken from the VariableElement the
   * compiler reports for enum-valued members.
   */
  private final String _logGeneration;
  private final Boolean _createAllInterface;
  private final Boolean _addJsonbImportAnnotation;
  private final Boolean _addHigherKindedJImportAnnotation;
  /**
   * Nested option prisms; each is null when its member is missing or its mirror is of another
   * annotation type.
   */
  private final TypeNameOptionsPrism _typeNameOptions;
  private final BuilderOptionsPrism _builderOptions;
  private final WitherOptionsPrism _witherOptions;
  private final MergerOptionsPrism _mergerOptions;
  private final XmlOptionsPrism _xmlOptions;
  private final DiffOptionsPrism _diffOptions;
  /**
   * getInstance matches this name against the annotation type's string form, and getMirror matches
   * it against the type element's qualified name.
   */
  public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils";

  /**
   * True only for a mirror of exactly this annotation type; a null mirror gives false.
   */
  public static boolean isInstance(AnnotationMirror mirror) {
    return getInstance(mirror) != null;
  }

  /**
   * Checks only annotations written directly on the element; getAllOnMetaAnnotations covers
   * meta-annotations.
   */
  public static boolean isPresent(Element element) {
    return getInstanceOn(element) != null;
  }

  /**
   * Uses the first matching mirror only, and returns null when the element carries none.
   */
  public static AdvancedRecordUtilsPrism getInstanceOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) return null;
    return getInstance(mirror);
  }

  public static Optional<AdvancedRecordUtilsPrism> getOptionalOn(Element element) {
    AnnotationMirror mirror = getMirror(element);
    if (mirror == null) return Optional.empty();
    return getOptional(mirror);
  }

  public static List<AdvancedRecordUtilsPrism> getAllOnMetaAnnotations(Element elementOfInterest) {
    if (elementOfInterest == null || elementOfInterest.getAnnotationMirrors().isEmpty()) {
      return List.of();
    }
    // A fresh set per call records the annotation type names already visited, and the same set is
    // shared through the whole recursion.
    return getAllOnMetaAnnotations(elementOfInterest, new HashSet<>()).collect(Collectors.toList());
  }

  private static Stream<AdvancedRecordUtilsPrism> getAllOnMetaAnnotations(Element elementOfInterest, Set<String> metaAnnotations) {
    if (elementOfInterest == null || elementOfInterest.getAnnotationMirrors().isEmpty()) {
      return Stream.of();
    }
    return elementOfInterest.getAnnotationMirrors()
      .stream()
      .map(AnnotationMirror::getAnnotationType)
      .filter(dt -> metaAnnotations.add(dt.toString()))
      .map(DeclaredType::asElement)
      .flatMap(el -> Stream.concat(getAllOnMetaAnnotations(el, metaAnnotations), getMirrors(el).map(AdvancedRecordUtilsPrism::getInstance)));
  }

  /**
   * A null or foreign mirror yields null instead of throwing, so callers can test the result
   * directly.
   */
  public static AdvancedRecordUtilsPrism getInstance(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return null;
    }
    return new AdvancedRecordUtilsPrism(mirror);
  }

  public static Optional<AdvancedRecordUtilsPrism> getOptional(AnnotationMirror mirror) {
    if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
      return Optional.empty();
    }
    return Optional.of(new AdvancedRecordUtilsPrism(mirror));
  }
  /**
   * Raw written values keyed by member name. Defaults are not included, so an unset member returns
   * null here even though its typed accessor gives the default.
   */
  public final Values values;

  /**
   * The field initializers for defaults, memberValues and valid run before this body, even though
   * they are declared further down, so the maps already exist when the loops fill them.
   */
  private AdvancedRecordUtilsPrism(AnnotationMirror mirror) {
    // Members the source wrote explicitly; getElementValues leaves out members that rely on their
    // default.
    for (ExecutableElement element : mirror.getElementValues().keySet()) {
      memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
    }
    // The declared default of each annotation method, or null for a member without one; getValue
    // consults this only when no written value exists.
    for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
      defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
    }

    // Array members never clear valid, because getArrayValues answers with an empty list rather
    // than null.
    _recursiveExcluded = getArrayValues("recursiveExcluded", TypeMirror.class);
    _importTargets = getArrayValues("importTargets", TypeMirror.class);
    _applyToAllInPackage = getValue("applyToAllInPackage", Boolean.class);
    _attemptToFindExistingUtils = getValue("attemptToFindExistingUtils", Boolean.class);
    // A class-valued member, which the compiler exposes as a TypeMirror.
    _useInterface = getValue("useInterface", TypeMirror.class);
    _wither = getValue("wither", Boolean.class);
    _merger = getValue("merger", Boolean.class);
    _xmlable = getValue("xmlable", Boolean.class);
    _diffable = getValue("diffable", Boolean.class);
    // Enum constants arrive as VariableElement; a value of any other kind gives null and marks the
    // prism invalid.
    VariableElement _logGeneration_ent = getValue("logGeneration", VariableElement.class);
    valid = valid && _logGeneration_ent != null;
    _logGeneration = _logGeneration_ent == null ? null : _logGeneration_ent.getSimpleName().toString();
    _createAllInterface = getValue("createAllInterface", Boolean.class);
    _addJsonbImportAnnotation = getValue("addJsonbImportAnnotation", Boolean.class);
    _addHigherKindedJImportAnnotation = getValue("addHigherKindedJImportAnnotation", Boolean.class);
    // Nested annotation values arrive as AnnotationMirror and are wrapped in their own prism. If
    // the mirror's type differs from TypeNameOptionsPrism.PRISM_TYPE, the field becomes null
    // without touching valid.
    AnnotationMirror _typeNameOptions_ent = getValue("typeNameOptions", AnnotationMirror.class);
    valid = valid && _typeNameOptions_ent != null;
    _typeNameOptions = _typeNameOptions_ent == null ? null : TypeNameOptionsPrism.getInstance(_typeNameOptions_ent);
    AnnotationMirror _builderOptions_ent = getValue("builderOptions", AnnotationMirror.class);
    valid = valid && _builderOptions_ent != null;
    _builderOptions = _builderOptions_ent == null ? null : BuilderOptionsPrism.getInstance(_builderOptions_ent);
    AnnotationMirror _witherOptions_ent = getValue("witherOptions", AnnotationMirror.class);
    valid = valid && _witherOptions_ent != null;
    _witherOptions = _witherOptions_ent == null ? null : WitherOptionsPrism.getInstance(_witherOptions_ent);
    AnnotationMirror _mergerOptions_ent = getValue("mergerOptions", AnnotationMirror.class);
    valid = valid && _mergerOptions_ent != null;
    _mergerOptions = _mergerOptions_ent == null ? null : MergerOptionsPrism.getInstance(_mergerOptions_ent);
    AnnotationMirror _xmlOptions_ent = getValue("xmlOptions", AnnotationMirror.class);
    valid = valid && _xmlOptions_ent != null;
    _xmlOptions = _xmlOptions_ent == null ? null : XmlOptionsPrism.getInstance(_xmlOptions_ent);
    AnnotationMirror _diffOptions_ent = getValue("diffOptions", AnnotationMirror.class);
    valid = valid && _diffOptions_ent != null;
    _diffOptions = _diffOptions_ent == null ? null : DiffOptionsPrism.getInstance(_diffOptions_ent);
    // values shares the memberValues map itself, so it sees exactly what the constructor
    // collected.
    this.values = new Values(memberValues);
    this.mirror = mirror;
    // Copied last, after every read has had its chance to clear valid.
    isValid = valid;
  }

  public List<TypeMirror> recursiveExcluded() {
    return this._recursiveExcluded;
  }

  public List<TypeMirror> importTargets() {
    return this._importTargets;
  }

  /**
   * Boolean wrapper: null means the member could not be read as a boolean, and isValid is then
   * false.
   */
  public Boolean applyToAllInPackage() {
    return this._applyToAllInPackage;
  }

  public Boolean attemptToFindExistingUtils() {
    return this._attemptToFindExistingUtils;
  }

  public TypeMirror useInterface() {
    return this._useInterface;
  }

  public Boolean wither() {
    return this._wither;
  }

  public Boolean merger() {
    return this._merger;
  }

  public Boolean xmlable() {
    return this._xmlable;
  }

  public Boolean diffable() {
    return this._diffable;
  }

  public String logGeneration() {
    return this._logGeneration;
  }

  public Boolean createAllInterface() {
    return this._createAllInterface;
  }

  public Boolean addJsonbImportAnnotation() {
    return this._addJsonbImportAnnotation;
  }

  public Boolean addHigherKindedJImportAnnotation() {
    return this._addHigherKindedJImportAnnotation;
  }

  /**
   * Null when typeNameOptions was absent or was not a TypeNameOptions mirror; only the absent case
   * is reflected in isValid.
   */
  public TypeNameOptionsPrism typeNameOptions() {
    return this._typeNameOptions;
  }

  public BuilderOptionsPrism builderOptions() {
    return this._builderOptions;
  }

  public WitherOptionsPrism witherOptions() {
    return this._witherOptions;
  }

  public MergerOptionsPrism mergerOptions() {
    return this._mergerOptions;
  }

  public XmlOptionsPrism xmlOptions() {
    return this._xmlOptions;
  }

  public DiffOptionsPrism diffOptions() {
    return this._diffOptions;
  }

  /**
   * Raw accessors over the explicitly written members; each returns null for a member left at its
   * default.
   */
  public static final class Values {
    private Values(Map<String, AnnotationValue> values) {
      this.values = values;
    }

    private final Map<String, AnnotationValue> values;

    public AnnotationValue recursiveExcluded() {
      return values.get("recursiveExcluded");
    }

    public AnnotationValue importTargets() {
      return values.get("importTargets");
    }

    public AnnotationValue applyToAllInPackage() {
      return values.get("applyToAllInPackage");
    }

    public AnnotationValue attemptToFindExistingUtils() {
      return values.get("attemptToFindExistingUtils");
    }

    public AnnotationValue useInterface() {
      return values.get("useInterface");
    }

    public AnnotationValue wither() {
      return values.get("wither");
    }

    public AnnotationValue merger() {
      return values.get("merger");
    }

    public AnnotationValue xmlable() {
      return values.get("xmlable");
    }

    public AnnotationValue diffable() {
      return values.get("diffable");
    }

    public AnnotationValue logGeneration() {
      return values.get("logGeneration");
    }

    public AnnotationValue createAllInterface() {
      return values.get("createAllInterface");
    }

    public AnnotationValue addJsonbImportAnnotation() {
      return values.get("addJsonbImportAnnotation");
    }

    public AnnotationValue addHigherKindedJImportAnnotation() {
      return values.get("addHigherKindedJImportAnnotation");
    }

    public AnnotationValue typeNameOptions() {
      return values.get("typeNameOptions");
    }

    public AnnotationValue builderOptions() {
      return values.get("builderOptions");
    }

    public AnnotationValue witherOptions() {
      return values.get("witherOptions");
    }

    public AnnotationValue mergerOptions() {
      return values.get("mergerOptions");
    }

    public AnnotationValue xmlOptions() {
      return values.get("xmlOptions");
    }

    public AnnotationValue diffOptions() {
      return values.get("diffOptions");
    }
  }

  /**
   * The declared default for each annotation method, filled once in the constructor and read only
   * as a fallback.
   */
  private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

  private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

  public final AnnotationMirror mirror;

  /**
   * True only if every scalar and nested-option member resolved to a non-null value of its
   * expected kind.
   */
  public final boolean isValid;

  private boolean valid = true;

  /**
   * Instance wrapper that routes to the static resolver and records a failed lookup in valid.
   */
  private <T> T getValue(String name, Class<T> clazz) {
    var result = getValue(memberValues, defaults, name, clazz);
    if (result == null) valid = false;
    return result;
  }

  /**
   * Records a null result in valid, but the static resolver below returns empty lists rather than
   * null.
   */
  private <T> List<T> getArrayValues(String name, Class<T> itemType) {
    var result = getArrayValues(memberValues, defaults, name, itemType);
    if (result == null) valid = false;
    return result;
  }

  /**
   * Reads the nested TypeNameOptions annotation the same way: two string members, each taken from
   * the written value or its default, with its own valid flag.
   */
  public static class TypeNameOptionsPrism {
    private final String _utilsImplementationSuffix;
    private final String _utilsImplementationPrefix;
    public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.TypeNameOptions";

    /**
     * Private, so only the enclosing prism creates instances, from its typeNameOptions member.
     */
    private static TypeNameOptionsPrism getInstance(AnnotationMirror mirror) {
      if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
        return null;
      }
      return new TypeNameOptionsPrism(mirror);
    }

    private static Optional<TypeNameOptionsPrism> getOptional(AnnotationMirror mirror) {
      if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
        return Optional.empty();
      }
      return Optional.of(new TypeNameOptionsPrism(mirror));
    }

    private TypeNameOptionsPrism(AnnotationMirror mirror) {
      for (ExecutableElement element : mirror.getElementValues().keySet()) {
        memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
      }
      for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
        defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
      }

      _utilsImplementationSuffix = getValue("utilsImplementationSuffix", String.class);
      _utilsImplementationPrefix = getValue("utilsImplementationPrefix", String.class);
      this.values = new Values(memberValues);
      this.mirror = mirror;
      isValid = valid;
    }

    public String utilsImplementationSuffix() {
      return this._utilsImplementationSuffix;
    }

    public String utilsImplementationPrefix() {
      return this._utilsImplementationPrefix;
    }

    public static final class Values {
      private Values(Map<String, AnnotationValue> values) {
        this.values = values;
      }

      private final Map<String, AnnotationValue> values;

      public AnnotationValue utilsImplementationSuffix() {
        return values.get("utilsImplementationSuffix");
      }

      public AnnotationValue utilsImplementationPrefix() {
        return values.get("utilsImplementationPrefix");
      }
    }

    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

    public final AnnotationMirror mirror;

    public final boolean isValid;

    public final Values values;

    private boolean valid = true;

    /**
     * Calls the outer static resolver by class name, because this class's own getValue method
     * shadows every outer method of that name.
     */
    private <T> T getValue(String name, Class<T> clazz) {
      var result = AdvancedRecordUtilsPrism.getValue(memberValues, defaults, name, clazz);
      if (result == null) valid = false;
      return result;
    }
  }

  /**
   * Returns the first annotation whose type element's qualified name equals PRISM_TYPE. The cast
   * holds because an annotation type always resolves to a TypeElement.
   */
  private static AnnotationMirror getMirror(Element element) {
    for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
      if (PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
        return mirror;
      }
    }
    return null;
  }

  /**
   * Stream form used by the meta-annotation search; it keeps every match rather than only the
   * first.
   */
  private static Stream<? extends AnnotationMirror> getMirrors(Element element) {
    return element.getAnnotationMirrors().stream().filter(mirror -> PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName()));
  }

  /**
   * The written value wins over the default: wither written as false gives false even if the
   * default is true. Returns null when neither exists or when the value is not an instance of
   * clazz, such as asking for Boolean on an enum member.
   */
  private static <T> T getValue(Map<String, AnnotationValue> memberValues,
      Map<String, AnnotationValue> defaults, String name, Class<T> clazz) {
    AnnotationValue consideredValue = memberValues.get(name);
    if (consideredValue == null) {
      consideredValue = defaults.get(name);
    }
    if (consideredValue == null) return null;
    if (clazz.isInstance(consideredValue.getValue())) {
      return clazz.cast(consideredValue.getValue());
    }
    return null;
  }

  /**
   * Item-wise variant for array members: importTargets = {A.class, B.class} gives two TypeMirrors.
   * An absent member, a non-list value, or any item of another kind all give an empty list, so a
   * partly matching array is dropped as a whole.
   */
  private static <T> List<T> getArrayValues(Map<String, AnnotationValue> memberValues,
      Map<String, AnnotationValue> defaults, String name, Class<T> itemType) {
    AnnotationValue consideredValue = memberValues.get(name);
    if (consideredValue == null) {
      consideredValue = defaults.get(name);
    }
    if (consideredValue == null) return List.of();
    // Array-valued members are exposed as a List of AnnotationValue, one per element.
    if (!(consideredValue.getValue() instanceof List)) return List.of();
    List<T> result = new ArrayList<>();
     for (AnnotationValue av : getValueAsList(consideredValue)) {
      if (itemType.isInstance(av.getValue())) {
        result.add(itemType.cast(av.getValue()));
      } else {
        return List.of();
      }
     }
    return result;
  }

  /**
   * The cast is unchecked because the list's element type is erased; getArrayValues checks
   * instanceof List before calling this.
   */
  @SuppressWarnings("unchecked")
  private static List<AnnotationValue> getValueAsList(AnnotationValue v) {
    return (List<AnnotationValue>)v.getValue();
  }
}
