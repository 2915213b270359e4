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
import javax.lang.model.util.ElementFilter;
import io.github.selnovo.aru.annotations.Generated;

public final class JsonIncludePropertiesPrism {

    public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonIncludeProperties";

    @Generated
    public static boolean isInstance(final AnnotationMirror annotationMirror) {
        return getInstance(annotationMirror) != null;
    }

    @Generated
    public static boolean isPresent(final Element element) {
        return getInstanceOn(element) != null;
    }

    @Generated
    public static JsonIncludePropertiesPrism getInstanceOn(final Element element) {
        final AnnotationMirror annotationMirror = getMirror(element);
        if (annotationMirror == null) {
            return null;
        }
        return getInstance(annotationMirror);
    }

    @Generated
    public static Optional<JsonIncludePropertiesPrism> getOptionalOn(final Element element) {
        final AnnotationMirror annotationMirror = getMirror(element);
        if (annotationMirror == null) {
            return Optional.empty();
        }
        return getOptional(annotationMirror);
    }

    @Generated
    public static List<JsonIncludePropertiesPrism> getAllOnMetaAnnotations(final Element element) {
        if (element == null || element.getAnnotationMirrors().isEmpty()) {
            return List.of();
        }
        return getAllOnMetaAnnotations(element, new HashSet<>()).collect(Collectors.toList());
    }

    @Generated
    private static Stream<JsonIncludePropertiesPrism> getAllOnMetaAnnotations(final Element element,
                                                      final Set<String> alreadyIncluded) {
        if (element == null || element.getAnnotationMirrors().isEmpty()) {
            return Stream.of();
        }
        return element.getAnnotationMirrors().stream()
                .map(AnnotationMirror::getAnnotationType)
                .filter(e -> alreadyIncluded.add(e.toString()))
                .map(DeclaredType::asElement)
                .flatMap(metaElem -> Stream.concat(getAllOnMetaAnnotations(metaElem, alreadyIncluded),
                        getMirrors(metaElem).map(JsonIncludePropertiesPrism::getInstance)));
    }

    @Generated
    public static JsonIncludePropertiesPrism getInstance(final AnnotationMirror annotationMirror) {
        if (annotationMirror == null) {
            return null;
        }
        if (!PRISM_TYPE.equals(annotationMirror.getAnnotationType()
                .toString())) {
            return null;
        }
        return new JsonIncludePropertiesPrism(annotationMirror);
    }

    @Generated
    public static Optional<JsonIncludePropertiesPrism> getOptional(final AnnotationMirror annotationMirror) {
        if (annotationMirror == null) {
            return Optional.empty();
        }
        if (!PRISM_TYPE.equals(annotationMirror.getAnnotationType()
                .toString())) {
            return Optional.empty();
        }
        return Optional.of(new JsonIncludePropertiesPrism(annotationMirror));
    }

    @Generated
    public final Values values;
    // Members
    private final List<String> _value;

    /**
     * The Typed Values provider for JsonIncludePropertiesPrism
     */
    @Generated("io.github.selnovo.aru.processor.prisms.PrismProcessor")
    public static final class Values {
        private final Map<String, AnnotationValue> values;

        private Values(final Map<String, AnnotationValue> values) {
            this.values = values;
        }

        @Generated
        public AnnotationValue value() {
            return values.get("value");
        }

    }

    /**
     * Whether or not this prism is valid
     */
    @Generated
    public final boolean isValid;

    /**
     * The AnnotationMirror for the Prism
     */
    @Generated
    public final AnnotationMirror mirror;

    @Generated
    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    @Generated
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
    @Generated
    private boolean valid = true;

    @Generated
    private JsonIncludePropertiesPrism(final AnnotationMirror annotationMirror) {
        for (final ExecutableElement executableElement : annotationMirror.getElementValues()
                .keySet()) {
            this.memberValues.put(executableElement.getSimpleName()
                    .toString(), annotationMirror.getElementValues()
                    .get(executableElement));
        }
        for (final ExecutableElement executableElement : ElementFilter
                .methodsIn(annotationMirror.getAnnotationType()
                        .asElement()
                        .getEnclosedElements())) {
            this.defaults.put(executableElement.getSimpleName()
                    .toString(), executableElement.getDefaultValue());
        }

        this._value = this.getArrayValues("value", String.class);

        values = new Values(this.memberValues);

        this.mirror = annotationMirror;
        this.isValid = valid;

    }

    public List<String> value() {
        return _value;
    }

    @Generated
    private <T> T getValue(final String name, final java.lang.Class<T> clazz) {
        final T rVal = getValue(this.memberValues, this.defaults, name, clazz);
        if (rVal == null) {
            this.valid = false;
        }
        return rVal;
    }

    @Generated
    private <T> List<T> getArrayValues(final String name, final java.lang.Class<T> clazz) {
        final List<T> rVal = getArrayValues(this.memberValues, this.defaults, name, clazz);
        if (rVal == null) {
            this.valid = false;
        }
        return rVal;
    }

    @Generated
    private static AnnotationMirror getMirror(final Element element) {
        for (final AnnotationMirror annotationMirror : element.getAnnotationMirrors()) {
            final TypeElement typeElement = (TypeElement) annotationMirror.getAnnotationType()
                    .asElement();
            if (PRISM_TYPE.contentEquals(typeElement.getQualifiedName())) {
                return annotationMirror;
            }
        }
        return null;
    }

    @Generated
    private static Stream<? extends AnnotationMirror> getMirrors(final Element element) {
        return element.getAnnotationMirrors()
                .stream()
                .filter(
                        a -> PRISM_TYPE.contentEquals(((TypeElement) a.getAnnotationType()
                                .asElement()).getQualifiedName()));
    }

    @Generated
    private static <T> T getValue(final Map<String, AnnotationValue> values,
                                  final Map<String, AnnotationValue> defaults, final String name, final java.lang.Class<T> clazz) {
        AnnotationValue av = values.get(name);
        if (av == null) {
            av = defaults.get(name);
        }
        if (av == null) {
            return null;
        }
        if (clazz.isInstance(av.getValue())) {
            return clazz.cast(av.getValue());
        }
        return null;
    }

    @Generated
    private static <T> List<T> getArrayValues(final Map<String, AnnotationValue> values,
                                              final Map<String, AnnotationValue> defaults, final String name, final java.lang.Class<T> clazz) {
        AnnotationValue av = values.get(name);
        if (av == null) {
            av = defaults.get(name);
        }
        if (av == null) {
            return List.of();
        }
        if (!(av.getValue() instanceof List<?>)) {
            return List.of();
        }
        final List<T> rVal = new ArrayList<>();
        for (final AnnotationValue inner : getValueAsList(av)) {
            if (clazz.isInstance(inner.getValue())) {
                rVal.add(clazz.cast(inner.getValue()));
            } else {
                return List.of();
            }
        }
        return rVal;
    }

    @Generated
    private static List<AnnotationValue> getValueAsList(final AnnotationValue annotationValue) {
        @SuppressWarnings("unchecked")
        final List<AnnotationValue> subAnnotationValues = (List<AnnotationValue>) annotationValue.getValue();
        return subAnnotationValues;
    }

}
