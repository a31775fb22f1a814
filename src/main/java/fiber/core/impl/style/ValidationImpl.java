/*
 * Message aspect plus an expression term; the constructor takes the expression first and hands the
 * four message terms to MessageAspectImpl.
 */
package fiber.core.impl.style;

import fiber.core.api.style.Validation;
import fiber.core.api.term.Term;

public class ValidationImpl extends MessageAspectImpl implements Validation {

    private final Term expression;

    public ValidationImpl(Term expression, Term bundle, Term key, Term tokens, Term text) {
        super(bundle, key, tokens, text);
        this.expression = expression;
    }

    public Term getExpression() {
        return expression;
    }
}
