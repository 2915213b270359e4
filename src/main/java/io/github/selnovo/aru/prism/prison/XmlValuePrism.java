/*
 * Locates and wraps a jakarta.xml.bind.annotation.XmlValue annotation mirror during annotation
 * processing. A caller either passes an element, whose mirrors getMirror scans by qualified name,
 * or passes a mirror that getInstance or getOptional checks by type string before constructing.
 * The constructor stores explicit member values and the annotation type's defaults but reads no
 * members, so the prism carries the mirror and the isValid flag.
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
 * <strong>@jakarta.xml.bind.annotation.XmlValue</strong>
 * 
 */
public final class XmlValuePrism {
    public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlValue";
    public final Values values;
    /**
     * Copied from valid; no member read in this class lowers it, so it holds true.
     */
    public final boolean isValid;
    public final AnnotationMirror mirror;

    /**
     * Builds a prism only to test the type; a null mirror gives false.
     */
    public static boolean isInstance(AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }

    public static boolean isPresent(Element element) {
        return getInstanceOn(element) != null;
    }

    public static XmlValuePrism getInstanceOn(Element element) {
        AnnotationMirror mirror = getMirror(element);

        if (mirror == null) {
            return null;
        }

        return getInstance(mirror);
    }

    /**
     * Empty when the element has no matching annotation; otherwise delegates to getOptional, which
     * repeats the type check.
     */
    public static Optional<XmlValuePrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);

        if (mirror == null) {
            return Optional.empty();
        }

        return getOptional(mirror);
    }

    public static XmlValuePrism getInstance(AnnotationMirror mirror) {
        if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return new XmlValuePrism(mirror);
        } else {
            return null;
        }
    }

    public static Optional<XmlValuePrism> getOptional(AnnotationMirror mirror) {
        if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.of(new XmlValuePrism(mirror));
        } else {
            return Optional.empty();
        }
    }

    private XmlValuePrism(AnnotationMirror mirror) {
        // getElementValues holds only members written at the use site, and they are keyed here by
        // simple name.
        for (ExecutableElement elem : mirror.getElementValues().keySet()) {
            memberValues.put(elem.getSimpleName().toString(), mirror.getElementValues().get(elem));
        }

        Element annotype = mirror.getAnnotationType().asElement();
        for (ExecutableElement elem : ElementFilter.methodsIn(annotype.getEnclosedElements())) {
            // getDefaultValue gives null for a member without a default, and HashMap stores that
            // null value.
            defaults.put(elem.getSimpleName().toString(), elem.getDefaultValue());
        }
        values = new Values(memberValues);
        this.mirror = mirror;
        this.isValid = valid;
    }

    @SuppressWarnings("unused")
    public static final class Values {
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }
    }

    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
    private boolean valid = true;

    /**
     * Returns the first matching mirror, or null when none of the element's annotations matches.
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
