package fiber.core.api.style;

import fiber.core.api.term.Term;

// Each term may be null
public interface MessageAspect {

    Term getBundle();

    Term getKey();

    Term getTokens();

    /**
     * Validation extends this and adds the expression the message belongs to.
     */
    Term getText();
}
