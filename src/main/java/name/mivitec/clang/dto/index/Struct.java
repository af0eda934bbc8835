/*
 * Struct entity that adds nothing beyond what BaseContainer provides.
 */
package name.mivitec.clang.dto.index;

public class Struct extends BaseContainer {

}
