package fiber.runtime.entity;

import fiber.runtime.property.PropertyUtility;

import java.util.Map;

// Implements the methods of an entity that its value objects do not have
public interface EntityMethods {

    void setPropertyUtil(PropertyUtility propertyUtil);

    void setEntityUtility(EntityUtility entityUtility);

    /**
     * One entry point for every method, chosen by name.
     */
    Object evaluate(String methodName, Object valueObject, Map<String, Object> arguments);
}
