package io.github.selnovo.aru.prism.prison;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;

/**
 * Changes to the diff generation methods. With many of these, {@link io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffEvaluationOptions#STRING_REP DiffEvaluationOptions.STRING_REP} can help if you have objects that don't implement a proper {@code equals} method
 * @see io.github.selnovo.aru.annotations.AdvancedRecordUtils#diffOptions()
 */
public final class DiffOptionsPrism {

    private final String _differName;
    private final String _differMethodName;
    private final String _diffResultPrefix;
    private final String _diffResultSuffix;
    private final String _originatingElementName;
    private final String _comparedToElementName;
    private final String _changedAnyMethodName;
    private final String _changedCheckPrefix;
    private final String _changedCheckSuffix;
    private final String _evaluationMode;
    private final Boolean _staticMethodsAddedToUtils;

    public static boolean isInstance(AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }


    public static boolean isPresent(Element element) {
        return getInstanceOn(element) != null;
    }


    /**
     * Null means the annotation is absent; when it is present, check isValid before trusting the
     * values.
     */
    public static DiffOptionsPrism getInstanceOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        return mirror == null ? null : getInstance(mirror);
    }


    public static Optional<DiffOptionsPrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        return mirror == null ? Optional.empty() : getOptional(mirror);
    }


    /**
     * Compares the annotation type's toString with PRISM_TYPE; any other annotation gives null,
     * not an exception.
     */
    public static DiffOptionsPrism getInstance(AnnotationMirror mirror) {
        if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return new DiffOptionsPrism(mirror);
        }
        return null;
    }


    public static Optional<DiffOptionsPrism> getOptional(AnnotationMirror mirror) {
        if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.of(new DiffOptionsPrism(mirror));
        }
        return Optional.empty();
    }

    /**
     * Same two-pass collection as the other prisms: explicit values first, then declared defaults
     * as fallback.
     */
    private DiffOptionsPrism(AnnotationMirror mirror) {
        for (ExecutableElement element : mirror.getElementValues().keySet())
            memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
        for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements()))
            defaults.put(element.getSimpleName().toString(), element.getDefaultValue());

        this._differName = getValue("differName", String.class);
        this._differMethodName = getValue("differMethodName", String.class);
        this._diffResultPrefix = getValue("diffResultPrefix", String.class);
        this._diffResultSuffix = getValue("diffResultSuffix", String.class);
        this._originatingElementName = getValue("originatingElementName", String.class);
        this._comparedToElementName = getValue("comparedToElementName", String.class);
        this._changedAnyMethodName = getValue("changedAnyMethodName", String.class);
        this._changedCheckPrefix = getValue("changedCheckPrefix", String.class);
        this._changedCheckSuffix = getValue("changedCheckSuffix", String.class);
        // An enum member, read as its VariableElement and kept only as the constant's simple name.
        VariableElement evaluationMode = getValue("evaluationMode", VariableElement.class);
        valid = valid && evaluationMode != null;
        this._evaluationMode = evaluationMode == null ? null : evaluationMode.getSimpleName().toString();
        this._staticMethodsAddedToUtils = getValue("staticMethodsAddedToUtils", Boolean.class);
        // Values holds only explicitly written members, so its accessors return null for members
        // left at their default.
        this.values = new Values(memberValues);
        this.mirror = mirror;
        // False if any member above, including evaluationMode, failed to resolve to the expected
        // type.
        this.isValid = valid;
    }

    /**
     * Sometimes a little more clarity in the code helps, so you can override the default {@code XDiff} name of the generated record to some other variable. This is around style choice.
     * <br><b>NOTE: </b>One must change the {@code differMethodName} if changing the name of the class
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions#differName()}
     */
    public String differName() {
        return _differName;
    }

    /**
     * Sometimes a little more clarity in the code helps, so you can override the default {@code diff} name of the diff creation method on the {@code XUtils} object.<br>
     * For things like versioning, sometimes you may even want to include a version number in the method name.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions#differMethodName()}
     */
    public String differMethodName() {
        return _differMethodName;
    }

    /**
     * @see io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions#diffResultPrefix()
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions#diffResultPrefix()}
     */
    public String diffResultPrefix() {
        return _diffResultPrefix;
    }

    /**
     * @see io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions#diffResultSuffix()
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions#diffResultSuffix()}
     */
    public String diffResultSuffix() {
        return _diffResultSuffix;
    }

    /**
     * You can override the variable name used to store the original record
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions#originatingElementName()}
     */
    public String originatingElementName() {
        return _originatingElementName;
    }

    /**
     * You can override the variable name used to store the instance being compared to the original
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions#comparedToElementName()}
     */
    public String comparedToElementName() {
        return _comparedToElementName;
    }

    /**
     * You can override the name of the 'did anything change?' method
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions#changedAnyMethodName()}
     */
    public String changedAnyMethodName() {
        return _changedAnyMethodName;
    }

    /**
     * Sometimes, the string representation of a value is far more appropriate for a diff rather than the value itself. Setting a prefix here allows you to provide tooling for standard diffing utilities, like Java's {@code String::equals}
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions#changedCheckPrefix()}
     */
    public String changedCheckPrefix() {
        return _changedCheckPrefix;
    }

    /**
     * Sometimes, the string representation of a value is far more appropriate for a diff rather than the value itself. Setting a suffix here allows you to provide tooling for standard diffing utilities. This is particular useful where the {@code toString} contains the instance ID, and this isn't the preferred diff comparison method.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions#changedCheckSuffix()}
     */
    public String changedCheckSuffix() {
        return _changedCheckSuffix;
    }

    /**
     * What style of evaluation to use
     * @see io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffEvaluationOptions
     * @return the simple name of the chosen enum constant
     */
    public String evaluationMode() {
        return _evaluationMode;
    }

    /**
     * Whether the generated "didAnyChange" methods are added as static methods to the {@code {Record}Utils} class
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions#staticMethodsAddedToUtils()}
     */
    public Boolean staticMethodsAddedToUtils() {
        return _staticMethodsAddedToUtils;
    }

    public static final class Values {
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue differName() {
            return values.get("differName");
        }
        public AnnotationValue differMethodName() {
            return values.get("differMethodName");
        }
        public AnnotationValue diffResultPrefix() {
            return values.get("diffResultPrefix");
        }
        public AnnotationValue diffResultSuffix() {
            return values.get("diffResultSuffix");
        }
        public AnnotationValue originatingElementName() {
            return values.get("originatingElementName");
        }
        public AnnotationValue comparedToElementName() {
            return values.get("comparedToElementName");
        }
        public AnnotationValue changedAnyMethodName() {
            return values.get("changedAnyMethodName");
        }
        public AnnotationValue changedCheckPrefix() {
            return values.get("changedCheckPrefix");
        }
        public AnnotationValue changedCheckSuffix() {
            return values.get("changedCheckSuffix");
        }
        public AnnotationValue evaluationMode() {
            return values.get("evaluationMode");
        }
        public AnnotationValue staticMethodsAddedToUtils() {
            return values.get("staticMethodsAddedToUtils");
        }
    }

    public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions";
    public final Values values;
    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
    private boolean valid = true;
    public final boolean isValid;
    public final AnnotationMirror mirror;

    /**
     * Clears valid whenever a member cannot be read as the requested type.
     */
    private <T> T getValue(String name, Class<T> type) {
        final Object o = getValue(memberValues, defaults, name, type);
        if (o == null) {
            this.valid = false;
        }
        return (T) o;
    }

    /**
     * Only the first matching annotation mirror on the element is used.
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
     * Lookup order is explicit value, then default; a type mismatch yields null rather than a
     * ClassCastException.
     */
    private static <T> T getValue(Map<String, AnnotationValue> explicitValues, Map<String, AnnotationValue> defaultValues, String name, Class<T> type) {
        AnnotationValue annotationValue = explicitValues.get(name);
        if (annotationValue == null) {
            annotationValue = defaultValues.get(name);
        }

        if (annotationValue == null) {
            return null;
        }

        if (type.isInstance(annotationValue.getValue())) {
            return type.cast(annotationValue.getValue());
        }

        return null;
    }
}
