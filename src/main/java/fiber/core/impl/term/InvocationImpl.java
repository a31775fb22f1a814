/*
 * Call term naming a function or method, with an optional service name and argument terms; its
 * result type is given by the caller.
 */
package fiber.core.impl.term;

import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.type.Type;

import java.util.Arrays;
import java.util.List;

public class InvocationImpl extends AbstractTerm implements Invocation {

    private final String serviceName;

    private final String name;

    private final List<Term> arguments;

    public InvocationImpl(Type type, String serviceName, String name, Term... arguments) {
        super(type);
        this.serviceName = serviceName;
        this.name = name;
        // Arrays.asList wraps the varargs array as a fixed-size list: add and remove throw
        // UnsupportedOperationException, and no arguments yields an empty list.
        this.arguments = Arrays.asList(arguments);
    }

    public String getName() {
        return name;
    }

    public String getServiceName() {
        return serviceName;
    }

    public List<Term> getArguments() {
        return arguments;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitInvocation(this);
    }
}
