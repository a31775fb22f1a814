package fiber.core.api.term.ref;

import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;

/**
 * Reads a property, either from its base term or from the current object.
 */
public interface Reference extends Term {

    Property getProperty();

    // The term whose value holds the property, or null for the value object being evaluated
    Term getBase();
}
