/*
 * A property holding stored data, with optional, id, generated and length settings.
 */
package fiber.core.api.entity;

public interface DataProperty extends Property {

    boolean isOptional();

    boolean isId();

    boolean isGenerated();

    // 0 for no limit
    int getLength();
}
