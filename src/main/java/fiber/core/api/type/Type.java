/*
 * Describes a type by its text form, kind flags, leaf type and subtyping.
 */
package fiber.core.api.type;

public interface Type {

    String getExpression();

    boolean isCollectionType();

    boolean isEntity();

    boolean isNumericType();

    Type getLeafType();

    boolean isSubtypeOf(Type type);
}
