package valvirel.host.dynatrace;

public class DynatraceNativeAgentSupportClassLoader {
}
