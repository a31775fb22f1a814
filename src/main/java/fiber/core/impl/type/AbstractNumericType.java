/*
 * Base type whose only change is reporting itself as numeric.
 */
package fiber.core.impl.type;

public abstract class AbstractNumericType extends AbstractType {

    protected AbstractNumericType(String expression) {
        super(expression);
    }

    @Override
    public boolean isNumericType() {
        return true;
    }
}
