package fiber.core.api.term.function;

import fiber.core.api.term.Term;

import java.util.List;

/**
 * A call by name with argument terms, either to a service function or to an entity method.
 */
public interface Invocation extends Term {

    String getName();

    // The service of a function, or null for a method of the entity
    String getServiceName();

    List<Term> getArguments();
}
