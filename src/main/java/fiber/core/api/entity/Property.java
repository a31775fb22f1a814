/*
 * Common view of an entity property: name, type, kind flags, an optional guard term and an
 * optional style.
 */
package fiber.core.api.entity;

import fiber.core.api.style.Style;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

public interface Property {

    String getName();

    Type getType();

    boolean isData();

    boolean isDerived();

    boolean isAssociation();

    boolean isAggregation();

    boolean hasGuard();

    Term getGuard();

    // null when the property has no style
    Style getStyle();
}
