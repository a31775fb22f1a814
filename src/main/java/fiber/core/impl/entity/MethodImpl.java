/*
 * Entity method holding a signature built from the given parameter names; with no names the arity
 * is 0.
 */
package fiber.core.impl.entity;

import fiber.core.api.entity.Method;
import fiber.core.api.service.Signature;
import fiber.core.impl.service.SignatureImpl;

public class MethodImpl implements Method {

    private final Signature signature;

    public MethodImpl(String... parameterNames) {
        signature = new SignatureImpl(parameterNames);
    }

    public Signature getSignature() {
        return signature;
    }
}
