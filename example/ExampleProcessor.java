import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import io.github.selnovo.aru.prism.prison.AdvancedRecordUtilsPrism;
import io.github.selnovo.aru.prism.prison.GeneratedPrism;

/**
 * Prints what the prisms read off each type that javac hands it.
 */
@SupportedAnnotationTypes("*")
public class ExampleProcessor extends AbstractProcessor {

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
        for (Element type : round.getRootElements()) {
            GeneratedPrism generated = GeneratedPrism.getInstanceOn(type);
            if (generated != null) {
                print(type + " @Generated value=" + generated.value() + " comments=" + generated.comments()
                        + " isValid=" + generated.isValid);
            }
            AdvancedRecordUtilsPrism settings = AdvancedRecordUtilsPrism.getInstanceOn(type);
            if (settings != null) {
                print(type + " @AdvancedRecordUtils builderName=" + settings.builderOptions().builderName()
                        + " buildMethodName=" + settings.builderOptions().buildMethodName());
            }
        }
        return false;
    }

    private void print(String line) {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, line);
    }
}
