/*
 * Wraps a term so it reads as another type: getType returns the target type, not the inner term's
 * type.
 */
package fiber.core.impl.term;

import fiber.core.api.term.Coercion;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.Type;

public class CoercionImpl extends AbstractTerm implements Coercion {

    private final Term term;

    /**
     * Example: a float term with DoubleTypeImpl.getInstance() as target has type double.
     */
    public CoercionImpl(Term term, Type targetType) {
        super(targetType);
        this.term = term;
    }

    public Term getTerm() {
        return term;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitCoercion(this);
    }
}
