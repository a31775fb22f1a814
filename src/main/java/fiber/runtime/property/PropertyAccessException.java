/*
 * Unchecked wrapper for reflection failures raised while reading or writing a bean property.
 */
package fiber.runtime.property;

public class PropertyAccessException extends RuntimeException {

    public PropertyAccessException(Exception cause) {
        super(cause);
    }
}
