/*
 * Service function holding a signature of the given parameter names in order; e.g.
 * FunctionImpl("a", "b") has arity 2.
 */
package fiber.core.impl.service;

import fiber.core.api.service.Function;
import fiber.core.api.service.Signature;

public class FunctionImpl implements Function {

    private final Signature signature;

    public FunctionImpl(String... parameterNames) {
        signature = new SignatureImpl(parameterNames);
    }

    public Signature getSignature() {
        return signature;
    }
}
