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
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import io.github.selnovo.aru.annotations.Generated;

public final class JsonIncludePrism {

    public static final String PRISM_TYPE = "com.fasterxml.jackson.annotation.JsonInclude";

    @Generated
    public static boolean isInstance(final AnnotationMirror annotationMirror) {
        return getInstance(annotationMirror) != null;
    }

    @Generated
    public static boolean isPresent(final Element element) {
        return getInstanceOn(element) != null;
    }

    @Generated
    public static JsonIncludePrism getInstanceOn(final Element element) {
        final AnnotationMirror annotationMirror = getMirror(element);
        if (annotationMirror == null) {
            return null;
        }
        return getInstance(annotationMirror);
    }

    @Generated
    public static Optional<JsonIncludePrism> getOptionalOn(final Element element) {
        final AnnotationMirror annotationMirror = getMirror(element);
        if (annotationMirror == null) {
            return Optional.empty();
        }
        return getOptional(annotationMirror);
    }

    @Generated
    public static List<JsonIncludePrism> getAllOnMetaAnnotations(final Element element) {
        if (element == null || element.getAnnotationMirrors().isEmpty()) {
            return List.of();
        }
        return getAllOnMetaAnnotations(element, new HashSet<>()).collect(Collectors.toList());
    }

    @Generated
    private static Stream<JsonIncludePrism> getAllOnMetaAnnotations(final Element element,
                                                      final Set<String> alreadyIncluded) {
        if (element == null || element.getAnnotationMirrors().isEmpty()) {
            return Stream.of();
        }
        return element.getAnnotationMirrors().stream()
                .map(AnnotationMirror::getAnnotationType)
                .filter(e -> alreadyIncluded.add(e.toString()))
                .map(DeclaredType::asElement)
                .flatMap(metaElem -> Stream.concat(getAllOnMetaAnnotations(metaElem, alreadyIncluded),
                        getMirrors(metaElem).map(JsonIncludePrism::getInstance)));
    }

    @Generated
    public static JsonIncludePrism getInstance(final AnnotationMirror annotationMirror) {
        if (annotationMirror == null) {
            return null;
        }
        if (!PRISM_TYPE.equals(annotationMirror.getAnnotationType()
                .toString())) {
            return null;
        }
        return new JsonIncludePrism(annotationMirror);
    }

    @Generated
    public static Optional<JsonIncludePrism> getOptional(final AnnotationMirror annotationMirror) {
        if (annotationMirror == null) {
            return Optional.empty();
        }
        if (!PRISM_TYPE.equals(annotationMirror.getAnnotationType()
                .toString())) {
            return Optional.empty();
        }
        return Optional.of(new JsonIncludePrism(annotationMirror));
    }

    @Generated
    public final Values values;
    // Members
    private final String _value;
    private final String _content;
    private final TypeMirror _valueFilter;
    private final TypeMirror _contentFilter;

    /**
     * The Typed Values provider for JsonIncludePrism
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

        @Generated
        public AnnotationValue content() {
            return values.get("content");
        }

        @Generated
        public AnnotationValue valueFilter() {
            return values.get("valueFilter");
        }

        @Generated
        public AnnotationValue contentFilter() {
            return values.get("contentFilter");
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
    private JsonIncludePrism(final AnnotationMirror annotationMirror) {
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

        { // value
            final VariableElement ve = this.getValue("value", VariableElement.class);
            this.valid = this.valid && ve != null;
            _value = ve == null ? null : ve.getSimpleName()
                    .toString();
        }
        { // content
            final VariableElement ve = this.getValue("content", VariableElement.class);
            this.valid = this.valid && ve != null;
            _content = ve == null ? null : ve.getSimpleName()
                    .toString();
        }
        _valueFilter = this.getValue("valueFilter", TypeMirror.class);
        _contentFilter = this.getValue("contentFilter", TypeMirror.class);

        values = new Values(this.memberValues);

        this.mirror = annotationMirror;
        this.isValid = valid;

    }

    public String value() {
        return _value;
    }

    public String content() {
        return _content;
    }

    public TypeMirror valueFilter() {
        return _valueFilter;
    }

    public TypeMirror contentFilter() {
        return _contentFilter;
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

}
