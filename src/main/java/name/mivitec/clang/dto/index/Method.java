/*
 * Container entity for a method, holding its parameters as Variable entries and its return type as
 * a spelled-out string.
 */
package name.mivitec.clang.dto.index;

import java.util.List;

public class Method extends BaseContainer {

    /**
     * Null until setParameters is called; the list is kept as passed.
     */
    private List<Variable> parameters;
    private String returnTypeSpelling;

    public List<Variable> getParameters() {
        return parameters;
    }

    public String getReturnTypeSpelling() {
        return returnTypeSpelling;
    }

    public void setReturnTypeSpelling(String returnTypeSpelling) {
        this.returnTypeSpelling = returnTypeSpelling;
    }


    public void setParameters(List<Variable> parameters) {
        this.parameters = parameters;
    }

}
