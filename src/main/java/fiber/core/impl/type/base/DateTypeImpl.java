/*
 * Singleton date type with expression "date"; it is not numeric and is reached only through
 * getInstance.
 */
package fiber.core.impl.type.base;

import fiber.core.impl.type.AbstractType;

public class DateTypeImpl extends AbstractType {

    private static final DateTypeImpl INSTANCE = new DateTypeImpl();

    private DateTypeImpl() {
        super("date");
    }

    public static DateTypeImpl getInstance() {
        return INSTANCE;
    }
}
