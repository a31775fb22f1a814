/*
 * A term asking whether the value of a reference is missing.
 */
package fiber.core.api.term;

import fiber.core.api.term.ref.Reference;

public interface IsMissingTerm extends Term {

    Reference getReference();
}
