/*
 * Turns a model type into the fully qualified Java name used in generated source. Number and
 * boolean types can become primitives; other base types map to java.lang and java.util classes.
 * Entities become Object and collections become a raw List. addImport never shortens a name, so
 * all output stays fully qualified.
 */
package fiber.gen.java;

import fiber.core.api.Model;
import fiber.core.api.type.Type;

import java.util.Map;

public class FullyQualifiedTypeHelper implements JavaTypeHelper {

    /**
     * Keyed by type expression; only these five types have a primitive form.
     */
    private static final Map<String, String> PRIMITIVES = Map.of(
            "integer", "int", "long", "long", "float", "float", "double", "double", "boolean", "boolean");

    private static final Map<String, String> CLASSES = Map.of(
            "integer", "java.lang.Integer", "long", "java.lang.Long", "float", "java.lang.Float", "double", "java.lang.Double",
            "boolean", "java.lang.Boolean", "string", "java.lang.String", "date", "java.util.Date", "blob", "byte[]");

    public FullyQualifiedTypeHelper(Model model) {
    }

    public String format(Type type) {
        // Example: "integer" gives "int", while "string", which has no primitive form, goes
        // through formatBoxed and gives "java.lang.String".
        return isJavaUnboxedType(type) ? PRIMITIVES.get(type.getExpression()) : formatBoxed(type);
    }

    public String formatBoxed(Type type) {
        // Collections are checked first, so their element type never affects the result.
        if (type.isCollectionType()) {
            return "java.util.List";
        }
        // An expression in neither map yields null from Map.get.
        return type.isEntity() ? "java.lang.Object" : CLASSES.get(type.getExpression());
    }

    public boolean isJavaUnboxedType(Type type) {
        // Entities are excluded first, so an entity whose expression matches a primitive key still
        // counts as boxed.
        return !type.isEntity() && PRIMITIVES.containsKey(type.getExpression());
    }

    public String addImport(String className, boolean isStatic) {
        return className;
    }
}
