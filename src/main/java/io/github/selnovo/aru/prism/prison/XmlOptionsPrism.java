/*
 * Reads this project's AdvancedRecordUtils.XmlOptions annotation, a nested annotation type, from
 * its mirror. It exposes four members: two Strings, a Boolean, and an enum-valued member reported
 * by its constant name. Static finders locate or accept a mirror and check its type name before
 * constructing. The constructor gathers written members and declared defaults and resolves each
 * member, preferring written values. It sets isValid to false when any member cannot be read as
 * its expected type.
 */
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

public final class XmlOptionsPrism {

    private final String _xmlName;
    private final String _continueAddingToXmlMethodName;
    private final Boolean _writeEmptyCollectionsWithWrapperAsEmptyElement;
    private final String _inferXmlElementName;

    /**
     * Written with a dot between the outer and nested type names, the same form that getMirror's
     * qualified-name comparison sees for a nested type.
     */
    public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.XmlOptions";

    public static boolean isInstance(final AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }

    public static boolean isPresent(final Element element) {
        return getInstanceOn(element) != null;
    }

    /**
     * Returns null when the element lacks the annotation or getInstance rejects the found mirror.
     */
    public static XmlOptionsPrism getInstanceOn(final Element element) {
        final AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return null;
        }
        return getInstance(mirror);
    }

    public static Optional<XmlOptionsPrism> getOptionalOn(final Element element) {
        final AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return Optional.empty();
        }
        return getOptional(mirror);
    }

    /**
     * Null-safe, and it rejects a mirror of any other annotation type.
     */
    public static XmlOptionsPrism getInstance(final AnnotationMirror mirror) {
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return null;
        }
        return new XmlOptionsPrism(mirror);
    }

    public static Optional<XmlOptionsPrism> getOptional(final AnnotationMirror mirror) {
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.empty();
        }

        return Optional.of(new XmlOptionsPrism(mirror));
    }

    /**
     * Shares memberValues, so each accessor is null for a member the use site did not write, even
     * if the annotation declares a default.
     */
    public final static class Values {

        private final Map<String, AnnotationValue> values;

        private Values(final Map<String, AnnotationValue> values) {
            this.values = values;
        }


        public AnnotationValue xmlName() {
            return this.values.get("xmlName");
        }

        public AnnotationValue continueAddingToXmlMethodName() {
            return this.values.get("continueAddingToXmlMethodName");
        }

        public AnnotationValue writeEmptyCollectionsWithWrapperAsEmptyElement() {
            return this.values.get("writeEmptyCollectionsWithWrapperAsEmptyElement");
        }

        public AnnotationValue inferXmlElementName() {
            return this.values.get("inferXmlElementName");
        }

    }

    public final Values values;
    public final boolean isValid;
    public final AnnotationMirror mirror;

    /**
     * The map and valid initializers declared further down run before this body, so the loops can
     * fill the maps.
     */
    private XmlOptionsPrism(final AnnotationMirror mirror) {
        this.mirror = mirror;

        // Grab the values, including the defaults
        for (final ExecutableElement annotationMethod : mirror.getElementValues().keySet()) {
            this.memberValues.put(annotationMethod.getSimpleName().toString(), mirror.getElementValues().get(annotationMethod));
        }

        // A member without a default gets null from getDefaultValue, and that null is stored as
        // the map value.
        for (final ExecutableElement annotationMethod : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            this.defaults.put(annotationMethod.getSimpleName().toString(), annotationMethod.getDefaultValue());
        }
        
        // Now the values (to make them nicer to pull out)

        this._xmlName = getValue("xmlName", String.class);

        this._continueAddingToXmlMethodName = getValue("continueAddingToXmlMethodName", String.class);

        // A boolean member's value arrives boxed as Boolean, so Boolean.class is the expected
        // type. Null here means the value was missing or mistyped.
        this._writeEmptyCollectionsWithWrapperAsEmptyElement = getValue("writeEmptyCollectionsWithWrapperAsEmptyElement", Boolean.class);

        // An enum constant arrives as a VariableElement, so it is fetched in that form and reduced
        // to its simple name below. A constant named X is stored as "X".
        final VariableElement _inferXmlElementName_tmp = getValue("inferXmlElementName", VariableElement.class);
        // &= can only clear valid, never set it back to true after an earlier member failed.
        this.valid &= (_inferXmlElementName_tmp != null);
        // Null when no constant resolved, the same failure value the other members use.
        this._inferXmlElementName = (_inferXmlElementName_tmp == null) ? null : _inferXmlElementName_tmp.getSimpleName().toString();

        this.values = new Values(this.memberValues);

        this.isValid = this.valid;
    }

    public String xmlName() {
        return this._xmlName;
    }

    public String continueAddingToXmlMethodName() {
        return this._continueAddingToXmlMethodName;
    }

    /**
     * A boxed return, so callers must expect null when isValid is false.
     */
    public Boolean writeEmptyCollectionsWithWrapperAsEmptyElement() {
        return this._writeEmptyCollectionsWithWrapperAsEmptyElement;
    }

    public String inferXmlElementName() {
        return this._inferXmlElementName;
    }


    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

    private boolean valid = true;

    /**
     * Must run only in the constructor, before isValid takes its copy of valid.
     */
    private <T> T getValue(final String memberName, final Class<T> expected) {
        final T v = getValue(this.memberValues, this.defaults, memberName, expected);
        if (v == null) {
            this.valid = false;
        }
        return v;
    }

    /**
     * Returns the first mirror whose qualified name matches, or null.
     */
    private static AnnotationMirror getMirror(final Element element) {
        for (final AnnotationMirror mirror : element.getAnnotationMirrors()) {
            if (PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
                return mirror;
            }
        }
        return null;
    }

    /**
     * The written value is taken first and the default second. If the member is absent from both
     * maps, or its value is not an instance of type, the method returns null instead of throwing.
     */
    private static <T> T getValue(final Map<String, AnnotationValue> explicitValues, final Map<String, AnnotationValue> defaultValues,
                                  final String memberName, final Class<T> type) {
        AnnotationValue av = explicitValues.get(memberName);
        if (av == null) {
            av = defaultValues.get(memberName);
        }
        if (av == null) {
            return null;
        }
        if (type.isInstance(av.getValue())) {
            return type.cast(av.getValue());
        }
        return null;
    }

}
