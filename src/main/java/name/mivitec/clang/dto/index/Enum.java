/*
 * Container entity that also carries its constants as a list of EnumConst values.
 */
package name.mivitec.clang.dto.index;

import java.util.List;

public class Enum extends BaseContainer {
    
    /**
     * Null until setConstants is called; the list is kept as passed.
     */
    private List<EnumConst> constants;

    public List<EnumConst> getConstants() {
        return constants;
    }

    public void setConstants(List<EnumConst> constants) {
        this.constants = constants;
    }
}
