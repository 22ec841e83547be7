package valvirel.host.io;

/**
 * The standard stream that a guest console stream stands for.
 */
public enum ConsoleBackendType {
    STDIN,
    STDOUT,
    STDERR
}
