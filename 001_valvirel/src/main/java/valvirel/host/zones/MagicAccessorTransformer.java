package valvirel.host.zones;

public final class MagicAccessorTransformer {
}
