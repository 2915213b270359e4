/*
 * Detects a jakarta.xml.bind.annotation.XmlTransient annotation during annotation processing and
 * wraps its mirror. Lookups run through getMirror for an element, or through a type-name check for
 * a given mirror. The private constructor then records explicit member values and the annotation
 * type's defaults. No member values are read into fields, so presence checks and the mirror field
 * are what the prism provides.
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
import javax.lang.model.util.ElementFilter;

/**
 * Prism for reading mirrors of
 * <strong>@jakarta.xml.bind.annotation.XmlTransient</strong>
 * 
 */
public final class XmlTransientPrism {
    public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlTransient";
    public final Values values;
    public final boolean isValid;
    public final AnnotationMirror mirror;

    public static boolean isInstance(AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }

    /**
     * True only when getMirror finds an annotation with this qualified name and getInstance also
     * accepts its type string.
     */
    public static boolean isPresent(Element element) {
        return getInstanceOn(element) != null;
    }

    public static XmlTransientPrism getInstanceOn(Element element) {
        AnnotationMirror mirror = getMirror(element);

        if (mirror == null) {
            return null;
        }

        return getInstance(mirror);
    }

    public static Optional<XmlTransientPrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);

        if (mirror == null) {
            return Optional.empty();
        }

        return getOptional(mirror);
    }

    public static XmlTransientPrism getInstance(AnnotationMirror mirror) {
        if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return new XmlTransientPrism(mirror);
        } else {
            return null;
        }
    }

    /**
     * Optional counterpart of getInstance, with the same type check.
     */
    public static Optional<XmlTransientPrism> getOptional(AnnotationMirror mirror) {
        if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.of(new XmlTransientPrism(mirror));
        } else {
            return Optional.empty();
        }
    }

    /**
     * isValid takes the initial value of valid, since no member read in this class can lower it.
     */
    private XmlTransientPrism(AnnotationMirror mirror) {
        for (ExecutableElement elem : mirror.getElementValues().keySet()) {
            memberValues.put(elem.getSimpleName().toString(), mirror.getElementValues().get(elem));
        }

        Element annotype = mirror.getAnnotationType().asElement();
        // ElementFilter.methodsIn keeps only the method members of the annotation type; other
        // enclosed elements are skipped.
        for (ExecutableElement elem : ElementFilter.methodsIn(annotype.getEnclosedElements())) {
            defaults.put(elem.getSimpleName().toString(), elem.getDefaultValue());
        }
        values = new Values(memberValues);
        this.mirror = mirror;
        this.isValid = valid;
    }

    @SuppressWarnings("unused")
    public static final class Values {
        /**
         * Holds the explicitly written member values; this class declares no accessors on it.
         */
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }
    }

    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
    private boolean valid = true;

    /**
     * Scans the element's annotation mirrors in order and returns the first whose annotation
     * type's qualified name matches, or null.
     */
    private static AnnotationMirror getMirror(Element element) {
        for (AnnotationMirror m : element.getAnnotationMirrors()) {
            if (PRISM_TYPE.contentEquals(((TypeElement)m.getAnnotationType().asElement()).getQualifiedName())) {
                return m;
            }
        }
        return null;
    }

}
