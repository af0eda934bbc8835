/*
 * Entity with a type spelling, which toString appends to the inherited text.
 */
package name.mivitec.clang.dto.index;

import java.text.MessageFormat;

public class Variable extends Entity {

    private String typeSpelling;

    public String getTypeSpelling() {
        return typeSpelling;
    }
    
    @Override
    public String toString() {
        // A spelling of int appends typeSpelling="int", and a null spelling prints as null.
        return MessageFormat.format("{0} typeSpelling=\"{1}\"", super.toString(), typeSpelling);
    }

    public void setTypeSpelling(String typeSpelling) {
        this.typeSpelling = typeSpelling;
    }
    

}
