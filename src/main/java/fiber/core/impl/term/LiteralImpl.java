/*
 * Constant term holding any value with a caller-given type; value and type are not checked against
 * each other.
 */
package fiber.core.impl.term;

import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.type.Type;

public class LiteralImpl extends AbstractTerm implements Literal {

    private final Object value;

    public LiteralImpl(Object value, Type type) {
        super(type);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitLiteral(this);
    }
}
