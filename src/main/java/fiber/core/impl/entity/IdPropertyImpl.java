/*
 * Id data property: it passes false as optional to its parent, so it is never optional; isId is
 * true and isGenerated returns the constructor's flag.
 */
package fiber.core.impl.entity;

import fiber.core.api.entity.IdProperty;
import fiber.core.api.type.Type;

public class IdPropertyImpl extends DataPropertyImpl implements IdProperty {

    private final boolean generated;

    public IdPropertyImpl(String name, Type type, boolean generated) {
        super(name, type, false);
        this.generated = generated;
    }

    @Override
    public boolean isId() {
        return true;
    }

    @Override
    public boolean isGenerated() {
        return generated;
    }
}
