/*
 * Singleton numeric float type with expression "float"; its private constructor leaves getInstance
 * as the only way to reach it.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.base.FloatType;
import fiber.core.impl.type.AbstractNumericType;

public class FloatTypeImpl extends AbstractNumericType implements FloatType {

    private static final FloatTypeImpl INSTANCE = new FloatTypeImpl();

    private FloatTypeImpl() {
        super("float");
    }

    public static FloatTypeImpl getInstance() {
        return INSTANCE;
    }
}
