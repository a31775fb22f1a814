/*
 * Base for term implementations: holds the term type, fixed at construction and chosen by each
 * subclass.
 */
package fiber.core.impl.term;

import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

public abstract class AbstractTerm implements Term {

    private final Type type;

    protected AbstractTerm(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
