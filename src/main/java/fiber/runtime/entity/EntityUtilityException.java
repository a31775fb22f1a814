/*
 * An unchecked exception that the factory throws when generated evaluators cannot be compiled or
 * created.
 */
package fiber.runtime.entity;

public class EntityUtilityException extends RuntimeException {

    public EntityUtilityException(String message) {
        super(message);
    }
}
