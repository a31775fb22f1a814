/*
 * A term holding a fixed constant value of any object type.
 */
package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

public interface Literal extends Term {

    Object getValue();
}
