/*
 * A service function, described only by its parameter signature.
 */
package fiber.core.api.service;

public interface Function {

    Signature getSignature();
}
