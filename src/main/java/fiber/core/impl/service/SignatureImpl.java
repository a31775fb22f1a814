/*
 * Signature whose arity is the length of its parameter-name array.
 */
package fiber.core.impl.service;

import fiber.core.api.service.Signature;

public class SignatureImpl implements Signature {

    private final String[] parameterNames;

    public SignatureImpl(String... parameterNames) {
        this.parameterNames = parameterNames;
    }

    public int getArity() {
        return parameterNames.length;
    }

    public String getParameterName(int index) {
        // Index must be 0 to arity-1, or the array access throws.
        return parameterNames[index];
    }
}
