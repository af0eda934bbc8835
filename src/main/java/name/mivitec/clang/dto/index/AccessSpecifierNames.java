/*
 * Display names for access specifier values, looked up by their position in the array.
 */
package name.mivitec.clang.dto.index;

public class AccessSpecifierNames {
    public static String[] names = new String[] {
        "Invalid",
        "Public",
        "Protected",
        "Private"
    };
}
