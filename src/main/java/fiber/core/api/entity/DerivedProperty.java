/*
 * A property whose value is defined by a term, its expression.
 */
package fiber.core.api.entity;

import fiber.core.api.term.Term;

public interface DerivedProperty extends Property {

    Term getExpression();
}
