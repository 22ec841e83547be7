package valvirel.host.dynatrace;

public class DynatraceInjectorTransformer {
}
