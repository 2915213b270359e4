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
 *Holds customisation options for builder generation.
 *@see io.github.selnovo.aru.annotations.AdvancedRecordUtils.RecordOptions#builders()
 *@see io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions
 */
public final class BuilderOptionsPrism {

    /**
     * Each field is read once in the constructor and is null when the member is absent or its
     * value has an unexpected type; in that case isValid is false.
     */
    private final Boolean _fluent;
    private final String _builderName;
    private final String _emptyCreationName;
    private final String _copyCreationName;
    private final String _buildMethodName;
    private final String _validatedBuilder;
    private final Boolean _createAdderMethods;
    private final String _adderMethodPrefix;
    private final String _adderMethodSuffix;
    private final Boolean _createRemoveMethods;
    private final String _removeMethodPrefix;
    private final String _removeMethodSuffix;
    private final Boolean _createRetainAllMethod;
    private final String _retainMethodPrefix;
    private final String _retainMethodSuffix;
    private final Boolean _nullReplacesNotNull;
    private final Boolean _setToNullMethods;
    private final String _builtCollectionType;
    private final Boolean _buildNullCollectionToEmpty;
    private final Boolean _setTimeNowMethods;
    private final String _setTimeNowMethodPrefix;
    private final String _setTimeNowMethodSuffix;
    private final String _multiTypeSetterBridge;
    private final String _multiTypeAdderBridge;
    private final Boolean _concreteSettersForOptional;
    private final Boolean _mapStructValidatesWithAvaje;
    private final Boolean _delayNestedBuild;

    /**
     * True only when the mirror's annotation type name matches PRISM_TYPE; a prism is built only
     * to test for non-null.
     */
    public static boolean isInstance(AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }


    /**
     * Delegates to getInstanceOn, which returns the first matching annotation on the element.
     */
    public static boolean isPresent(Element element) {
        return getInstanceOn(element) != null;
    }


    /**
     * Returns null when the element has no BuilderOptions annotation; a prism whose values failed
     * to read is still returned, with isValid false.
     */
    public static BuilderOptionsPrism getInstanceOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        return mirror == null ? null : getInstance(mirror);
    }


    public static Optional<BuilderOptionsPrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        return mirror == null ? Optional.empty() : getOptional(mirror);
    }


    /**
     * Matches by the type mirror's toString, while getMirror matches by qualified name; for a
     * non-generic annotation type both give the dotted name.
     */
    public static BuilderOptionsPrism getInstance(AnnotationMirror mirror) {
        if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return new BuilderOptionsPrism(mirror);
        }
        return null;
    }


    public static Optional<BuilderOptionsPrism> getOptional(AnnotationMirror mirror) {
        if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.of(new BuilderOptionsPrism(mirror));
        }
        return Optional.empty();
    }

    /**
     * Explicit values are collected first and declared defaults second, so getValue can prefer
     * what was written on the element and fall back to the annotation's default.
     */
    private BuilderOptionsPrism(AnnotationMirror mirror) {
        // getElementValues holds only the members written explicitly on the annotation; members
        // left at their default are missing from this map.
        for (ExecutableElement element : mirror.getElementValues().keySet())
            memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
        // Members with no default yield null from getDefaultValue; that null is stored, and a
        // later lookup treats it as absent.
        for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements()))
            defaults.put(element.getSimpleName().toString(), element.getDefaultValue());

        // Each getValue call clears valid when the lookup fails, so every member read here feeds
        // into the final isValid.
        this._fluent = getValue("fluent", Boolean.class);
        this._builderName = getValue("builderName", String.class);
        this._emptyCreationName = getValue("emptyCreationName", String.class);
        this._copyCreationName = getValue("copyCreationName", String.class);
        this._buildMethodName = getValue("buildMethodName", String.class);
        // Enum members arrive as VariableElement constants, and only the constant's simple name is
        // kept as a String.
        VariableElement validatedBuilder = getValue("validatedBuilder", VariableElement.class);
        // This repeats a check getValue already made on the same null, so it does not change the
        // result.
        valid = valid && validatedBuilder != null;
        this._validatedBuilder = validatedBuilder == null ? null : validatedBuilder.getSimpleName().toString();
        this._createAdderMethods = getValue("createAdderMethods", Boolean.class);
        this._adderMethodPrefix = getValue("adderMethodPrefix", String.class);
        this._adderMethodSuffix = getValue("adderMethodSuffix", String.class);
        this._createRemoveMethods = getValue("createRemoveMethods", Boolean.class);
        this._removeMethodPrefix = getValue("removeMethodPrefix", String.class);
        this._removeMethodSuffix = getValue("removeMethodSuffix", String.class);
        this._createRetainAllMethod = getValue("createRetainAllMethod", Boolean.class);
        this._retainMethodPrefix = getValue("retainMethodPrefix", String.class);
        this._retainMethodSuffix = getValue("retainMethodSuffix", String.class);
        this._nullReplacesNotNull = getValue("nullReplacesNotNull", Boolean.class);
        this._setToNullMethods = getValue("setToNullMethods", Boolean.class);
        // Enum member, handled the same way as validatedBuilder: the VariableElement is reduced to
        // its simple name.
        VariableElement builtCollectionType = getValue("builtCollectionType", VariableElement.class);
        valid = valid && builtCollectionType != null;
        this._builtCollectionType = builtCollectionType == null ? null : builtCollectionType.getSimpleName().toString();
        this._buildNullCollectionToEmpty = getValue("buildNullCollectionToEmpty", Boolean.class);
        this._setTimeNowMethods = getValue("setTimeNowMethods", Boolean.class);
        this._setTimeNowMethodPrefix = getValue("setTimeNowMethodPrefix", String.class);
        this._setTimeNowMethodSuffix = getValue("setTimeNowMethodSuffix", String.class);
        this._multiTypeSetterBridge = getValue("multiTypeSetterBridge", String.class);
        this._multiTypeAdderBridge = getValue("multiTypeAdderBridge", String.class);
        this._concreteSettersForOptional = getValue("concreteSettersForOptional", Boolean.class);
        this._mapStructValidatesWithAvaje = getValue("mapStructValidatesWithAvaje", Boolean.class);
        this._delayNestedBuild = getValue("delayNestedBuild", Boolean.class);
        // Values wraps memberValues directly, so it reports only explicit members and returns null
        // for any member left at its default.
        this.values = new Values(memberValues);
        this.mirror = mirror;
        // Read last so that every getValue call above has already had its chance to clear valid.
        this.isValid = valid;
    }

    /**
     * Where a builder has a property called {@code foo}, then the method for setting it would normally be {@code foo(value)}, and it would self-identify as {@code foo}. <br>
     * In the case of {@code fluent=false}, self-identify will remain {@code foo}, but the setter becomes {@code setFoo(value)}.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#fluent()}
     */
    public Boolean fluent() {
        return _fluent;
    }

    /**
     * The full name of the builder class. default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#builderName()}
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#builderName()}
     */
    public String builderName() {
        return _builderName;
    }

    /**
     * The name of the static method, on the builder, that creates the builder with no predefined values. <br>
     * You must reference an empty / default constructor in order to utilise this, as it's implemented using a private constructor, if present. <br>
     * Set to blank to disable. default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#emptyCreationName()}
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#emptyCreationName()}
     */
    public String emptyCreationName() {
        return _emptyCreationName;
    }

    /**
     * The name of the static method, on the builder, that creates the builder using values from an existing instance of the record. <br>
     * Set to blank to disable. default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#copyCreationName()}
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#copyCreationName()}
     */
    public String copyCreationName() {
        return _copyCreationName;
    }

    /**
     * The name of the method used to trigger construction of the record. This will apply any validation, and could be one, and only one, way to construct it. <br>
     * Default/fallback value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#buildMethodName()}. <br>
     * One can set this to be blank, in which case the generation process will attempt to get the canonical constructor.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#buildMethodName()}
     */
    public String buildMethodName() {
        return _buildMethodName;
    }

    /**
     * The implementation used to validate any pre-set information and add it to the builder. You can set to {@link io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderValidationOptions#NONE NONE} to disable, and a list all supported implementations is available in {@link io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderValidationOptions BuilderValidationOptions}
     * @return the simple name of the chosen enum constant
     */
    public String validatedBuilder() {
        return _validatedBuilder;
    }

    /**
     * Setting this to false will disable the generation of {@code add_______} methods for eligible properties. <br>
     * Making this go false will cause every record eligible for the generation of adder methods to not generate clear and set from collection methods.
     * @see io.github.selnovo.aru.annotations.AdvancedRecordUtils.Builders#delegate()
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#createAdderMethods()}
     */
    public Boolean createAdderMethods() {
        return _createAdderMethods;
    }

    /**
     * A prefix added to the names of the generated adder methods.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#adderMethodPrefix()}
     */
    public String adderMethodPrefix() {
        return _adderMethodPrefix;
    }

    /**
     * A suffix added to the names of the generated adder methods.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#adderMethodSuffix()}
     */
    public String adderMethodSuffix() {
        return _adderMethodSuffix;
    }

    /**
     * Setting this to false will disable the generation of {@code remove_______} methods for eligible properties.
     * @see io.github.selnovo.aru.annotations.AdvancedRecordUtils.Builders#delegate()
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#createRemoveMethods()}
     */
    public Boolean createRemoveMethods() {
        return _createRemoveMethods;
    }

    /**
     * A prefix added onto the names of the generated remove methods.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#removeMethodPrefix()}
     */
    public String removeMethodPrefix() {
        return _removeMethodPrefix;
    }

    /**
     * A suffix added onto the names of the generated remove methods.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#removeMethodSuffix()}
     */
    public String removeMethodSuffix() {
        return _removeMethodSuffix;
    }

    /**
     * Setting this to false will disable the generation of {@code retain_______} for all retainable element collections.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#createRetainAllMethod()}
     */
    public Boolean createRetainAllMethod() {
        return _createRetainAllMethod;
    }

    /**
     * A prefix added onto the names of the generated retainAll methods.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#retainMethodPrefix()}
     */
    public String retainMethodPrefix() {
        return _retainMethodPrefix;
    }

    /**
     * A suffix added onto the names of the generated retainAll methods.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#retainMethodSuffix()}
     */
    public String retainMethodSuffix() {
        return _retainMethodSuffix;
    }

    /**
     * By default (ie, with {@code true} set, setting a value to {@code null} will cause the generated builder to resolve that to the default value (eg, an empty {@code List} / {@code String} / etc).<br>
     * If this is set to be {@code false}, then setting and explicit {@code null} value instead leaves the default as {@code null}, meaning that any call to {@code build()} <b>may</b> result in a NPE.
     * @see io.github.selnovo.aru.annotations.AdvancedRecordUtils.Builders#delegate()
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#nullReplacesNotNull()}
     */
    public Boolean nullReplacesNotNull() {
        return _nullReplacesNotNull;
    }

    /**
     * Setting this to {@code true} adds a {@code void setFoo(...)} method to the builder. Setting this to false will not do this.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#setToNullMethods()}
     */
    public Boolean setToNullMethods() {
        return _setToNullMethods;
    }

    /**
     * The simple class name for {@code List}, {@code Set}, and other collection properties. This is so in the event that you want a different collection other than the supported ones, you can still get that out of the builder.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#builtCollectionType()}
     */
    public String builtCollectionType() {
        return _builtCollectionType;
    }

    /**
     * Where the return value from a key in the {@code builtCollectionType} would be a {@code null}, this controls if it's instead built as an empty {@code ImmutableList}, {@code ImmutableSet}, etc. Setting this to true will do that.
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#buildNullCollectionToEmpty()}
     */
    public Boolean buildNullCollectionToEmpty() {
        return _buildNullCollectionToEmpty;
    }

    /**
     * If {@code true}, then adds a {@code void setFooTimeNow()} method for any {@code Instant} fields. Permits overriding setting the value
     * @see io.github.selnovo.aru.annotations.AdvancedRecordUtils.Builders#delegate()
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#setTimeNowMethods()}
     */
    public Boolean setTimeNowMethods() {
        return _setTimeNowMethods;
    }

    /**
     * If {@code setTimeNowMethods} is set to {@code true}, then there's an automatically generated property setter for any fields/properties defined as {@code java.time.Instant}. This setter, when called, utilises {@code Instant.now()}. This field controls the prefix for that method
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#setTimeNowMethodPrefix()}
     */
    public String setTimeNowMethodPrefix() {
        return _setTimeNowMethodPrefix;
    }

    /**
     * If {@code setTimeNowMethods} is set to {@code true}, then there's an automatically generated property setter for any fields/properties defined as {@code java.time.Instant}. This setter, when called, utilises {@code Instant.now()}. This field controls the suffix for that method
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#setTimeNowMethodSuffix()}
     */
    public String setTimeNowMethodSuffix() {
        return _setTimeNowMethodSuffix;
    }

    /**
     * No default is documented here; like every other String member it is null if the value is
     * missing or not a String.
     */
    public String multiTypeSetterBridge() {
        return _multiTypeSetterBridge;
    }

    public String multiTypeAdderBridge() {
        return _multiTypeAdderBridge;
    }

    /**
     * Sometimes you may want to avoid the error-prone use of {@code property(Optional.of("foo"))} or {@code property(null)}. By default we assume those are intentional however we can restrict the builder setter methods, for {@code Optional}, to accept the raw contained type instead of {@code Optional}
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#concreteSettersForOptional()}
     */
    public Boolean concreteSettersForOptional() {
        return _concreteSettersForOptional;
    }

    /**
     * When {@link io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderValidationOptions#MAPSTRUCT BuilderValidationOptions.MAPSTRUCT} is used, the {@code ValidatingBuilder} picks between using {@code Preconditions} and {@code Ensure} based on the presence of MapStruct. If you want to override this to always use Avaje, set this to {@code true}
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#mapStructValidatesWithAvaje()}
     */
    public Boolean mapStructValidatesWithAvaje() {
        return _mapStructValidatesWithAvaje;
    }

    /**
     * Use the {@code io-github-selnovo.aru.RecordBuilder} contract to allow for delayed building of a nested record.
     * 
     * @return default value: {@value io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions#delayNestedBuild()}
     */
    public Boolean delayNestedBuild() {
        return _delayNestedBuild;
    }

    /**
     * Raw AnnotationValue access, useful when a caller needs the value's source position or needs
     * to tell an explicit value from a default.
     */
    public static final class Values {
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue fluent() {
            return values.get("fluent");
        }
        public AnnotationValue builderName() {
            return values.get("builderName");
        }
        public AnnotationValue emptyCreationName() {
            return values.get("emptyCreationName");
        }
        public AnnotationValue copyCreationName() {
            return values.get("copyCreationName");
        }
        public AnnotationValue buildMethodName() {
            return values.get("buildMethodName");
        }
        public AnnotationValue validatedBuilder() {
            return values.get("validatedBuilder");
        }
        public AnnotationValue createAdderMethods() {
            return values.get("createAdderMethods");
        }
        public AnnotationValue adderMethodPrefix() {
            return values.get("adderMethodPrefix");
        }
        public AnnotationValue adderMethodSuffix() {
            return values.get("adderMethodSuffix");
        }
        public AnnotationValue createRemoveMethods() {
            return values.get("createRemoveMethods");
        }
        public AnnotationValue removeMethodPrefix() {
            return values.get("removeMethodPrefix");
        }
        public AnnotationValue removeMethodSuffix() {
            return values.get("removeMethodSuffix");
        }
        public AnnotationValue createRetainAllMethod() {
            return values.get("createRetainAllMethod");
        }
        public AnnotationValue retainMethodPrefix() {
            return values.get("retainMethodPrefix");
        }
        public AnnotationValue retainMethodSuffix() {
            return values.get("retainMethodSuffix");
        }
        public AnnotationValue nullReplacesNotNull() {
            return values.get("nullReplacesNotNull");
        }
        public AnnotationValue setToNullMethods() {
            return values.get("setToNullMethods");
        }
        public AnnotationValue builtCollectionType() {
            return values.get("builtCollectionType");
        }
        public AnnotationValue buildNullCollectionToEmpty() {
            return values.get("buildNullCollectionToEmpty");
        }
        public AnnotationValue setTimeNowMethods() {
            return values.get("setTimeNowMethods");
        }
        public AnnotationValue setTimeNowMethodPrefix() {
            return values.get("setTimeNowMethodPrefix");
        }
        public AnnotationValue setTimeNowMethodSuffix() {
            return values.get("setTimeNowMethodSuffix");
        }
        public AnnotationValue multiTypeSetterBridge() {
            return values.get("multiTypeSetterBridge");
        }
        public AnnotationValue multiTypeAdderBridge() {
            return values.get("multiTypeAdderBridge");
        }
        public AnnotationValue concreteSettersForOptional() {
            return values.get("concreteSettersForOptional");
        }
        public AnnotationValue mapStructValidatesWithAvaje() {
            return values.get("mapStructValidatesWithAvaje");
        }
        public AnnotationValue delayNestedBuild() {
            return values.get("delayNestedBuild");
        }
    }

    public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions";
    public final Values values;
    /**
     * These maps must be initialised before the constructor body runs, which Java guarantees for
     * field initialisers placed before it. The capacity is only a sizing hint.
     */
    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
    /**
     * Mutable accumulator written during construction; isValid is its frozen copy.
     */
    private boolean valid = true;
    public final boolean isValid;
    public final AnnotationMirror mirror;

    /**
     * Unchecked cast; type.cast in the static overload has already enforced the type for any
     * non-null result.
     */
    private <T> T getValue(String name, Class<T> type) {
        final Object o = getValue(memberValues, defaults, name, type);
        if (o == null) {
            this.valid = false;
        }
        return (T) o;
    }

    /**
     * Returns the first annotation of this type, so only one occurrence is considered for a
     * repeated annotation.
     */
    private static AnnotationMirror getMirror(Element element) {
        for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
            // The cast holds because an annotation type's element is always a TypeElement.
            if (PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
                return mirror;
            }
        }
        return null;
    }

    /**
     * The explicit value wins over the default. A null comes back for a missing member, a missing
     * default, or a value of another type, such as asking for Boolean on a String member.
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
