package fiber.core.api.entity;

import fiber.core.api.type.Type;

import java.util.Collection;

/**
 * An entity is itself a type, so a property can have an entity as its type.
 */
public interface Entity extends Type {

    String getName();

    boolean isPersistentEntity();

    Collection<Property> getProperties();

    Property getProperty(String name);

    Collection<DataProperty> getDataProperties();

    /**
     * The typed getters return null when the name exists but the property has another kind.
     */
    DataProperty getDataProperty(String name);

    Collection<IdProperty> getIdProperties();

    // Constraints included
    Collection<DerivedProperty> getDerivedProperties();

    DerivedProperty getDerivedProperty(String name);

    Collection<Constraint> getConstraints();

    Constraint getConstraint(String name);

    Method getMethod(String name);

    // The derived properties whose expression refers to the property; with transitive, also those that refer to these
    Collection<DerivedProperty> getDependentProperties(Property property, boolean transitive);
}
