/*
 * Enum constant modeled as a Variable, adding no members of its own.
 */
package name.mivitec.clang.dto.index;

public class EnumConst extends Variable {

}
