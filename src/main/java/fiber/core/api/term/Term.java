/*
 * Node of an expression tree: it has a type and dispatches itself to a visitor.
 */
package fiber.core.api.term;

import fiber.core.api.type.Type;

public interface Term {

    Type getType();

    Object accept(TermVisitor visitor);
}
