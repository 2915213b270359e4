import io.github.selnovo.aru.annotations.AdvancedRecordUtils;
import io.github.selnovo.aru.annotations.Generated;

@Generated(value = "example.Sample", comments = "written by hand")
@AdvancedRecordUtils(builderOptions = @AdvancedRecordUtils.BuilderOptions(builderName = "SampleBuilder"))
public record Sample(String name) {
}
