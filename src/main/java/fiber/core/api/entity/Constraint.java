/*
 * Derived property kind for constraints; ConstraintImpl always gives it the boolean type.
 */
package fiber.core.api.entity;

public interface Constraint extends DerivedProperty {
}
