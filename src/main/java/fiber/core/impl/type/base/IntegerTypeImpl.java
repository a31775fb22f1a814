/*
 * Holds the single numeric type named "integer", created once by the private constructor and
 * shared through getInstance.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.IntegerType;
import fiber.core.impl.type.AbstractNumericType;

public class IntegerTypeImpl extends AbstractNumericType implements IntegerType {

    private static final IntegerTypeImpl INSTANCE = new IntegerTypeImpl();

    private IntegerTypeImpl() {
        super("integer");
    }

    public static IntegerTypeImpl getInstance() {
        return INSTANCE;
    }
}
