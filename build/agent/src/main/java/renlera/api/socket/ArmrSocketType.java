package renlera.api.socket;

/**
 * The side of a socket operation whose target is asked for: the client socket or the server
 * socket.
 */
public enum ArmrSocketType {
    CLIENT,
    SERVER
}
