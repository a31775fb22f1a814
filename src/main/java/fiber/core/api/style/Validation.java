/*
 * A message aspect with an added expression term to evaluate.
 */
package fiber.core.api.style;

import fiber.core.api.term.Term;

public interface Validation extends MessageAspect {

    Term getExpression();
}
