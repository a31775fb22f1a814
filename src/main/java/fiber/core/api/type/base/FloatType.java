/*
 * Marker type for float values; FloatTypeImpl is numeric and a singleton.
 */
package fiber.core.api.type.base;

import fiber.core.api.type.Type;

public interface FloatType extends Type {
}
