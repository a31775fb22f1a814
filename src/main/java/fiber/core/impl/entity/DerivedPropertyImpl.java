/*
 * Property whose value comes from a fixed expression term; isDerived is true and the other kind
 * flags stay false.
 */
package fiber.core.impl.entity;

import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

public class DerivedPropertyImpl extends AbstractProperty implements DerivedProperty {

    /**
     * EntityImpl.getDependentProperties calls accept on it unchecked.
     */
    private final Term expression;

    public DerivedPropertyImpl(String name, Type type, Term expression) {
        super(name, type);
        this.expression = expression;
    }

    @Override
    public boolean isDerived() {
        return true;
    }

    public Term getExpression() {
        return expression;
    }
}
