/*
 * Base for property implementations: stores a name and type fixed at construction, plus a guard
 * and style that chained setters may set later. Every kind flag starts false, so subclasses
 * override only the ones that apply to them.
 */
package fiber.core.impl.entity;

import fiber.core.api.entity.Property;
import fiber.core.api.style.Style;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

public abstract class AbstractProperty implements Property {

    private final String name;

    private final Type type;

    /**
     * null means no guard; hasGuard tests exactly this.
     */
    private Term guard;

    /**
     * Stays null until setStyle is called.
     */
    private Style style;

    protected AbstractProperty(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public boolean isData() {
        return false;
    }

    public boolean isDerived() {
        return false;
    }

    public boolean isAssociation() {
        return false;
    }

    public boolean isAggregation() {
        return false;
    }

    public boolean hasGuard() {
        return guard != null;
    }

    public Term getGuard() {
        return guard;
    }

    public AbstractProperty setGuard(Term guard) {
        this.guard = guard;
        return this;
    }

    public Style getStyle() {
        return style;
    }

    public AbstractProperty setStyle(Style style) {
        this.style = style;
        return this;
    }
}
