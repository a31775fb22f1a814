/*
 * An entity method, described only by its parameter signature.
 */
package fiber.core.api.entity;

import fiber.core.api.service.Signature;

public interface Method {

    Signature getSignature();
}
