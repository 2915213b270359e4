/*
 * Reads a jakarta.xml.bind.annotation.XmlType annotation mirror during annotation processing and
 * exposes name, propOrder, namespace, factoryClass and factoryMethod as Java values. Static
 * lookups accept a mirror only after a type-name check. The private constructor first merges
 * explicit member values with the annotation type's defaults, then reads each member in turn. Each
 * scalar read that finds nothing usable lowers the shared valid flag, which the constructor copies
 * to isValid as its final step.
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
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

/**
 * Prism for reading mirrors of
 * <strong>@jakarta.xml.bind.annotation.XmlType</strong>
 * 
 */
public final class XmlTypePrism {
    private final String _name;
    private final List<String> _propOrder;
    private final String _namespace;
    /**
     * A class-valued member, held as the TypeMirror the annotation API supplies for a class
     * literal rather than as a loaded Class.
     */
    private final TypeMirror _factoryClass;
    private final String _factoryMethod;
    public static final String PRISM_TYPE = "jakarta.xml.bind.annotation.XmlType";
    public final Values values;
    /**
     * False as soon as any of name, namespace, factoryClass or factoryMethod resolves to null from
     * both maps or to a value of another type.
     */
    public final boolean isValid;
    public final AnnotationMirror mirror;

    public static boolean isInstance(AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }

    public static boolean isPresent(Element element) {
        return getInstanceOn(element) != null;
    }

    /**
     * Null when getMirror finds nothing; otherwise getInstance still re-checks the type name
     * before constructing.
     */
    public static XmlTypePrism getInstanceOn(Element element) {
        AnnotationMirror mirror = getMirror(element);

        if (mirror == null) {
            return null;
        }

        return getInstance(mirror);
    }

    public static Optional<XmlTypePrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);

        if (mirror == null) {
            return Optional.empty();
        }

        return getOptional(mirror);
    }

    public static XmlTypePrism getInstance(AnnotationMirror mirror) {
        if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return new XmlTypePrism(mirror);
        } else {
            return null;
        }
    }

    public static Optional<XmlTypePrism> getOptional(AnnotationMirror mirror) {
        if(mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.of(new XmlTypePrism(mirror));
        } else {
            return Optional.empty();
        }
    }

    private XmlTypePrism(AnnotationMirror mirror) {
        for (ExecutableElement elem : mirror.getElementValues().keySet()) {
            memberValues.put(elem.getSimpleName().toString(), mirror.getElementValues().get(elem));
        }

        Element annotype = mirror.getAnnotationType().asElement();
        for (ExecutableElement elem : ElementFilter.methodsIn(annotype.getEnclosedElements())) {
            defaults.put(elem.getSimpleName().toString(), elem.getDefaultValue());
        }
        // These reads must come after both map loops, because each lookup checks memberValues
        // first and falls back to defaults. Done earlier, every member would read as null and
        // isValid would be false.
        _name = getValue("name", String.class);
        // Example: propOrder written as {"a", "b"} gives ["a", "b"]; if any entry were not a
        // String, the result would be empty rather than partial.
        _propOrder = getArrayValues("propOrder", String.class);
        _namespace = getValue("namespace", String.class);
        // getValue uses Class.isInstance, so a class literal passes as TypeMirror, while a String
        // in the same slot would read as null.
        _factoryClass = getValue("factoryClass", TypeMirror.class);
        _factoryMethod = getValue("factoryMethod", String.class);
        values = new Values(memberValues);
        this.mirror = mirror;
        this.isValid = valid;
    }

    public String name() {
        return this._name;
    }

    public List<String> propOrder() {
        return this._propOrder;
    }

    public String namespace() {
        return this._namespace;
    }

    public TypeMirror factoryClass() {
        return this._factoryClass;
    }

    public String factoryMethod() {
        return this._factoryMethod;
    }

    @SuppressWarnings("unused")
    public static final class Values {
        /**
         * This is the same map the constructor filled, so these accessors expose only explicitly
         * written members and return null for defaulted ones.
         */
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue name() {
            return values.get("name");
        }

        public AnnotationValue propOrder() {
            return values.get("propOrder");
        }

        public AnnotationValue namespace() {
            return values.get("namespace");
        }

        public AnnotationValue factoryClass() {
            return values.get("factoryClass");
        }

        public AnnotationValue factoryMethod() {
            return values.get("factoryMethod");
        }
    }

    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
    private boolean valid = true;

    /**
     * Reports failure through the valid field rather than an exception, so the constructor keeps
     * reading the remaining members after one fails.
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
     * Lookup order is memberValues, then defaults; a member missing from both, or one with no
     * declared default, ends in null.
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
     * Empty-list fallbacks use List.of(), which is immutable, while a successful read returns a
     * fresh ArrayList.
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
