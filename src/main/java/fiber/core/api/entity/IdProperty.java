/*
 * Data property kind for ids; IdPropertyImpl makes these never optional.
 */
package fiber.core.api.entity;

public interface IdProperty extends DataProperty {
}
