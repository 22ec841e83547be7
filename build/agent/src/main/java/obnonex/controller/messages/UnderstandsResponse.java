package obnonex.controller.messages;

/**
 * Sees a response before the controller applies it.
 */
public interface UnderstandsResponse<T> {

    void consider(T response);
}
