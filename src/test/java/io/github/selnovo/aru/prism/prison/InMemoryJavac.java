package io.github.selnovo.aru.prism.prison;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import com.sun.source.util.JavacTask;

/**
 * Compiles source text in memory with javac, on the test run's classpath, and hands back the
 * elements that javac made of it, as an annotation processor would see them.
 */
final class InMemoryJavac {

    /**
     * The package turns into the file's directory, for example "package p;" gives "p/".
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s+([\\w.]+)\\s*;");
    /**
     * The lookbehind skips a keyword preceded by a dot or a word character. For example, "A.class"
     * in an annotation value or "subclass" is not taken as a type declaration.
     */
    private static final Pattern TYPE = Pattern.compile("(?<![.\\w])(?:class|interface|enum|record|@interface)\\s+(\\w+)");

    private final JavacTask task;
    final List<String> errors = new ArrayList<>();

    private InMemoryJavac(String... sources) {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        List<JavaFileObject> files = new ArrayList<>();
        for (String source : sources) {
            files.add(new Source(source));
        }
        // -proc:none keeps processors found on the classpath from running. The test run's
        // classpath lets the sources import the Jackson and avaje annotations.
        List<String> options = List.of("-proc:none", "-classpath", System.getProperty("java.class.path"));
        task = (JavacTask) javac.getTask(null, null, diagnostics, options, null, files);
        try {
            // Parses and attributes the sources, which is enough for the elements to be read. No
            // class files are written.
            task.analyze();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
            if (d.getKind() == Diagnostic.Kind.ERROR) {
                // Only errors are kept; warnings never fail compile().
                errors.add(d.getMessage(null));
            }
        }
    }

    /**
     * Compiles the sources and fails on any compile error.
     */
    static InMemoryJavac compile(String... sources) {
        InMemoryJavac compiled = compileAllowingErrors(sources);
        if (!compiled.errors.isEmpty()) {
            throw new AssertionError("the test source does not compile: " + compiled.errors);
        }
        return compiled;
    }

    /**
     * Compiles the sources and keeps the errors in {@link #errors}.
     */
    static InMemoryJavac compileAllowingErrors(String... sources) {
        return new InMemoryJavac(sources);
    }

    TypeElement type(String qualifiedName) {
        return task.getElements().getTypeElement(qualifiedName);
    }

    PackageElement pkg(String name) {
        return task.getElements().getPackageElement(name);
    }

    /**
     * The first member of the type with the given simple name: a field, a method or a nested type.
     */
    Element member(String qualifiedTypeName, String simpleName) {
        for (Element e : type(qualifiedTypeName).getEnclosedElements()) {
            if (e.getSimpleName().contentEquals(simpleName)) {
                return e;
            }
        }
        throw new AssertionError("no member " + simpleName + " in " + qualifiedTypeName);
    }

    /**
     * Compiles the header, two annotation types A and B that each carry the annotation, and the target source.
     */
    static InMemoryJavac carriers(String header, String annotation, String target) {
        // Both A and B carry the annotation, so the annotation must be allowed on annotation
        // types, and the text passed must compile on its own.
        return compile(header + annotation + " @interface A {}\n" + annotation + " @interface B {}\n" + target);
    }

    /**
     * The first annotation mirror on each of the named types, in order.
     */
    List<AnnotationMirror> firstMirrors(String... qualifiedTypeNames) {
        // get(0) throws on a type with no annotations. Types made by carriers() always have one.
        return Stream.of(qualifiedTypeNames).<AnnotationMirror>map(t -> type(t).getAnnotationMirrors().get(0)).toList();
    }

    private static final class Source extends SimpleJavaFileObject {
        private final String text;

        Source(String text) {
            // javac wants a public top-level type in a file named after it. The first declared
            // type names the file, for example "p/C.java". A source with no type becomes
            // "package-info.java".
            super(URI.create("string:///" + path(text)), Kind.SOURCE);
            this.text = text;
        }

        private static String path(String text) {
            Matcher pkg = PACKAGE.matcher(text);
            String dir = pkg.find() ? pkg.group(1).replace('.', '/') + "/" : "";
            Matcher type = TYPE.matcher(text);
            return dir + (type.find() ? type.group(1) : "package-info") + ".java";
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return text;
        }
    }
}
