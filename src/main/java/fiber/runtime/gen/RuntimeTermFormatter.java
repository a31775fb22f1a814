/*
 * Turns one entity's terms into Java source for generated evaluators. Other visits and helpers
 * come from BaseRuntimeTermFormatter. Each reference and invocation becomes a call on the utility,
 * and its Object result is unboxed to a primitive or cast to its boxed class. References through
 * an association also pass the cache object that holds the associated value's derived values.
 */
package fiber.runtime.gen;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;
import fiber.gen.java.JavaTypeHelper;

/**
 * Writes the terms of one entity as Java for a generated evaluator: references and invocations become calls on the
 * entity's utility ("entityUtility"), reading "inValueObject" and populating "outValueObject" and "populatedSet".
 */
public class RuntimeTermFormatter extends BaseRuntimeTermFormatter {

    /**
     * Names the owner of references that have no base, for the cache lookup.
     */
    private final Entity entity;

    public RuntimeTermFormatter(JavaTypeHelper typeHelper, Model model, BuildContext buildContext, Entity entity) {
        super(typeHelper, model, buildContext);
        this.entity = entity;
    }

    @Override
    public String visitReference(Reference reference) {
        Property property = reference.getProperty();
        Term base = reference.getBase();
        String name = quote(property.getName());
        String value;
        // There are four cases: plain or derived, and with or without a base. For example, a
        // reference to total gives entityUtility.internalGetDerivedProperty(inValueObject,
        // outValueObject, "total", populatedSet).
        if (base == null && property.isDerived()) {
            value = "entityUtility.internalGetDerivedProperty(inValueObject, outValueObject, " + name + ", populatedSet)";
        }
        else if (base == null) {
            value = "entityUtility.internalGetProperty(inValueObject, " + name + ")";
        }
        else if (property.isDerived()) {
            // A derived property of another object needs that object's entity name and its cache.
            // The base must be a Reference for the cast to hold.
            value = "entityUtility.internalGetDerivedPropertyOther(" + base.accept(this) + ", " + quote(entityName(base)) + ", " + name + ", "
                    + cache((Reference) base) + ")";
        }
        else {
            // Example: customer.creditLimit gives
            // entityUtility.internalGetPropertyOther(<customer>, "creditLimit", "Customer"). Here
            // <customer> stands for the base reference's own formatted call.
            value = "entityUtility.internalGetPropertyOther(" + base.accept(this) + ", " + name + ", " + quote(entityName(base)) + ")";
        }
        // The utility calls return Object, so the text is unboxed or cast to the reference's type.
        return unbox(value, reference.getType());
    }

    // The object that holds the derived values of the associated object a reference reaches
    private String cache(Reference reference) {
        // Recurses along the base chain. For a reference to Order's customer, it gives
        // entityUtility.cacheInternalGetPropertyRouter(outValueObject, "customer", inValueObject,
        // "Order"). Each deeper step nests the previous router call as its first argument.
        Term base = reference.getBase();
        String owner = (base == null) ? entity.getName() : entityName(base);
        return "entityUtility.cacheInternalGetPropertyRouter(" + (base == null ? "outValueObject" : cache((Reference) base)) + ", "
                + quote(reference.getProperty().getName()) + ", " + (base == null ? "inValueObject" : base.accept(this)) + ", " + quote(owner) + ")";
    }

    @Override
    public String visitInvocation(Invocation invocation) {
        // The arguments are built up inside one expression, since the generated body is a single
        // return statement.
        StringBuilder arguments = new StringBuilder("new " + typeHelper.addImport("fiber.runtime.entity.AddAndReturnList", false) + "()");
        for (String argument : formatArgs(invocation)) {
            arguments.append(".addAndReturn(").append(argument).append(')');
        }
        String value;
        // Without a service name, the call is an entity method on the current value object;
        // otherwise it is a function of the named service.
        if (invocation.getServiceName() == null) {
            value = "entityUtility.internalEvaluateMethod(" + quote(invocation.getName()) + ", inValueObject, " + arguments + ")";
        }
        else {
            value = "entityUtility.internalEvaluateFunction(" + quote(invocation.getServiceName()) + ", " + quote(invocation.getName()) + ", "
                    + arguments + ")";
        }
        return unbox(value, invocation.getType());
    }

    private String unbox(String value, Type type) {
        return typeHelper.isJavaUnboxedType(type) ? formatBoxedToUnboxed(value, type) : addCast(value, type);
    }

    private static String entityName(Term term) {
        // The term's type must be an Entity, or the cast throws ClassCastException.
        return ((Entity) term.getType()).getName();
    }

    private static String quote(String name) {
        // Wraps the name in double quotes without changing any characters in it.
        return '"' + name + '"';
    }
}
