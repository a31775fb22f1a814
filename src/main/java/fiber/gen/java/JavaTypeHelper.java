package fiber.gen.java;

import fiber.core.api.type.Type;

public interface JavaTypeHelper {

    // The Java name of the type: a primitive for integer, long, float, double and boolean
    String format(Type type);

    // The class name of the type's values
    String formatBoxed(Type type);

    /**
     * True when values of the type can be held as a Java primitive.
     */
    boolean isJavaUnboxedType(Type type);

    // Returns the name to write for the class
    String addImport(String className, boolean isStatic);
}
