/*
 * Reads a jakarta.xml.bind.annotation.XmlSchema annotation mirror during annotation processing and
 * exposes its members as plain Java values. The static lookups find a matching mirror, either on
 * an element or by checking a given mirror's type name, and only then call the private
 * constructor. The constructor merges explicitly written members with the annotation type's
 * declared defaults and reads each member once into final fields. Whenever a scalar member cannot
 * be read as its expected type, it lowers the shared valid flag.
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
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;

/**
 * Prism for reading mirrors of
 * <strong>@jakarta.xml.bind.annotation.XmlSchema</strong>
 * 
 */
public final class XmlSchemaPrism {
    private final List<XmlNsPrism> _xmlns;
    private final String _namespace;
    private final String _elementFormDefault;
    private final String _attributeFormDefault;
    private final String _location;
    public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlSchema";
    /**
     * Raw values exactly as written at the use site; a member left at its default has no entry, so
     * its Values accessor returns null.
     */
    public final Values values;
    public final boolean isValid;
    public final AnnotationMirror mirror;

    public static boolean isInstance(AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }

    public static boolean isPresent(Element element) {
        return getInstanceOn(element) != null;
    }

    public static XmlSchemaPrism getInstanceOn(Element element) {
        AnnotationMirror mirror = getMirror(element);

        if (mirror == null) {
            return null;
        }

        return getInstance(mirror);
    }

    public static Optional<XmlSchemaPrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);

        if (mirror == null) {
            return Optional.empty();
        }

        return getOptional(mirror);
    }

    public static XmlSchemaPrism getInstance(AnnotationMirror mirror) {
        // Compares the annotation type's string form with PRISM_TYPE; a null or non-matching
        // mirror gives null instead of throwing.
        if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return new XmlSchemaPrism(mirror);
        } else {
            return null;
        }
    }

    public static Optional<XmlSchemaPrism> getOptional(AnnotationMirror mirror) {
        if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.of(new XmlSchemaPrism(mirror));
        } else {
            return Optional.empty();
        }
    }

    private XmlSchemaPrism(AnnotationMirror mirror) {
        // memberValues and defaults are declared further down, but as instance field initializers
        // they exist before this body runs. Filling them here is the first step and must come
        // before every member lookup.
        for (ExecutableElement elem : mirror.getElementValues().keySet()) {
            memberValues.put(elem.getSimpleName().toString(), mirror.getElementValues().get(elem));
        }

        Element annotype = mirror.getAnnotationType().asElement();
        // Every member method of the annotation type is recorded; one without a default is stored
        // with a null value, so a lookup for it ends in null.
        for (ExecutableElement elem : ElementFilter.methodsIn(annotype.getEnclosedElements())) {
            defaults.put(elem.getSimpleName().toString(), elem.getDefaultValue());
        }
        List<AnnotationMirror> xmlnsMirror = getArrayValues("xmlns", AnnotationMirror.class);
        _xmlns = new ArrayList<>(xmlnsMirror.size());
        for (AnnotationMirror e : xmlnsMirror) {
            // One wrapper is made per xmlns entry, so the list keeps the written order and length.
            _xmlns.add(XmlNsPrism.getInstance(e));
        }
        _namespace = getValue("namespace", String.class);
        // The annotation API returns an enum-valued member as the VariableElement of the constant,
        // and only its simple name is kept: a constant named X becomes "X".
        VariableElement elementFormDefault = getValue("elementFormDefault", VariableElement.class);
        valid = valid && elementFormDefault != null;
        _elementFormDefault = elementFormDefault == null ? null : elementFormDefault.getSimpleName().toString();
        VariableElement attributeFormDefault = getValue("attributeFormDefault", VariableElement.class);
        valid = valid && attributeFormDefault != null;
        _attributeFormDefault = attributeFormDefault == null ? null : attributeFormDefault.getSimpleName().toString();
        _location = getValue("location", String.class);
        values = new Values(memberValues);
        this.mirror = mirror;
        this.isValid = valid;
    }

    public List<XmlNsPrism> xmlns() {
        return this._xmlns;
    }

    public String namespace() {
        return this._namespace;
    }

    public String elementFormDefault() {
        return this._elementFormDefault;
    }

    public String attributeFormDefault() {
        return this._attributeFormDefault;
    }

    public String location() {
        return this._location;
    }

    @SuppressWarnings("unused")
    public static final class Values {
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue xmlns() {
            return values.get("xmlns");
        }

        public AnnotationValue namespace() {
            return values.get("namespace");
        }

        public AnnotationValue elementFormDefault() {
            return values.get("elementFormDefault");
        }

        public AnnotationValue attributeFormDefault() {
            return values.get("attributeFormDefault");
        }

        public AnnotationValue location() {
            return values.get("location");
        }
    }

    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
    private boolean valid = true;

    /**
     * Lowers valid whenever the static lookup yields null, which is how each scalar read in the
     * constructor feeds isValid.
     */
    private <T> T getValue(String key, Class<T> c) {
        T value = getValue(memberValues, defaults, key, c);
        if (value == null) {
            valid = false;
        }
        return value;
    }

    private <T> List<T> getArrayValues(String key, Class<T> c) {
        List<T> values = getArrayValues(memberValues, defaults, key, c);
        if (values == null) {
            valid = false;
        }
        return values;
    }

    private static AnnotationMirror getMirror(Element element) {
        for (AnnotationMirror m : element.getAnnotationMirrors()) {
            if (PRISM_TYPE.contentEquals(((TypeElement)m.getAnnotationType().asElement()).getQualifiedName())) {
                return m;
            }
        }
        return null;
    }

    /**
     * Explicit values win over defaults: if namespace is written as "urn:a", that value is
     * returned, and the declared default is consulted only when namespace was left out. A value of
     * another Java type gives null, not a ClassCastException.
     */
    private static <T> T getValue(Map<String, AnnotationValue> memberValues, Map<String, AnnotationValue> defaults, String key, Class<T> c) {
        AnnotationValue val = memberValues.get(key);
        if(val == null) {
            val = defaults.get(key);
        }

        if(val == null) {
            return null;
        } else if (c.isInstance(val.getValue())) {
            return c.cast(val.getValue());
        } else {
            return null;
        }
    }

    /**
     * Array members arrive as a List of AnnotationValue whose entries are unwrapped and checked
     * one by one. One mismatching entry discards the whole result: for entries [A, B] where only A
     * has type c, the result is empty. An absent member or a non-list value also gives an empty
     * list, never null.
     */
    private static <T> List<T> getArrayValues(Map<String, AnnotationValue> memberValues, Map<String, AnnotationValue> defaults, String key, Class<T> c) {
        AnnotationValue val = memberValues.get(key);
        if(val == null) {
            val = defaults.get(key);
        }

        if(val == null) {
            return List.of();
        } else if (val.getValue() instanceof List) {
            List<T> trueList = new ArrayList<>();
            for (AnnotationValue av : getValueAsList(val)) {
                if(c.isInstance(av.getValue())) {
                    trueList.add(c.cast(av.getValue()));
                } else {
                    return List.of();
                }
            }
            return trueList;
        } else {
            return List.of();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<AnnotationValue> getValueAsList(AnnotationValue av) {
        return (List<AnnotationValue>) av.getValue();
    }

}
