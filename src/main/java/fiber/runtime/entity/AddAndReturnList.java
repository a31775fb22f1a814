package fiber.runtime.entity;

import java.util.ArrayList;

// The arguments of a call in generated code, built in one expression
public class AddAndReturnList extends ArrayList<Object> {

    /**
     * Returns this so calls chain: new AddAndReturnList().addAndReturn(a).addAndReturn(b).
     */
    public AddAndReturnList addAndReturn(Object element) {
        add(element);
        return this;
    }
}
