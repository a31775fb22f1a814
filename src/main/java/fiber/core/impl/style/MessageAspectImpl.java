/*
 * Holds four message terms (bundle, key, tokens and text), all final and set once in the
 * constructor; ValidationImpl extends it with an expression.
 */
package fiber.core.impl.style;

import fiber.core.api.style.MessageAspect;
import fiber.core.api.term.Term;

public class MessageAspectImpl implements MessageAspect {

    private final Term bundle;

    private final Term key;

    private final Term tokens;

    private final Term text;

    /**
     * Arguments are stored as given, nulls included.
     */
    public MessageAspectImpl(Term bundle, Term key, Term tokens, Term text) {
        this.bundle = bundle;
        this.key = key;
        this.tokens = tokens;
        this.text = text;
    }

    public Term getBundle() {
        return bundle;
    }

    public Term getKey() {
        return key;
    }

    public Term getTokens() {
        return tokens;
    }

    public Term getText() {
        return text;
    }
}
