/*
 * Reads and writes a named property of a value object, using the key for a Map and a bean getter
 * or setter, looked up by reflection, for anything else.
 */
package fiber.runtime.property;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Map;

// Reads and writes a property of a value object: a Map by key, any other object by its bean getter and setter
public class PropertyUtility {

    @SuppressWarnings("rawtypes")
    public Object getValue(Object valueObject, String propertyName) {
        // A null value object yields null instead of an error.
        if (valueObject == null) {
            return null;
        }
        // For a Map the key is the property name, so an absent key reads as null and no
        // introspection is attempted.
        if (valueObject instanceof Map) {
            return ((Map) valueObject).get(propertyName);
        }
        try {
            // A new PropertyDescriptor is built on each call, and this constructor requires both a
            // getter and a setter for the name, throwing IntrospectionException otherwise.
            return new PropertyDescriptor(propertyName, valueObject.getClass()).getReadMethod().invoke(valueObject);
        }
        catch (ReflectiveOperationException | IntrospectionException e) {
            // Checked failures, including an exception thrown by the getter itself, come back as
            // the unchecked PropertyAccessException.
            throw new PropertyAccessException(e);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void setValue(Object valueObject, String propertyName, Object value) {
        if (valueObject instanceof Map) {
            ((Map) valueObject).put(propertyName, value);
            return;
        }
        try {
            // Same descriptor lookup as getValue, so a property needs both accessors to be
            // written.
            new PropertyDescriptor(propertyName, valueObject.getClass()).getWriteMethod().invoke(valueObject, value);
        }
        catch (ReflectiveOperationException | IntrospectionException e) {
            throw new PropertyAccessException(e);
        }
    }
}
