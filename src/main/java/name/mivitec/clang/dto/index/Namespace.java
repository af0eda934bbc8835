/*
 * Namespace entity that adds nothing beyond what BaseContainer provides.
 */
package name.mivitec.clang.dto.index;

public class Namespace extends BaseContainer {

}
