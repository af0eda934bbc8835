/*
 * Lookup table of access-specifier names by position, from 0 Invalid to 3 Private.
 */
package name.mivitec.clang.dto.index;

public class AccessSpecifiers {
    
    public static String[] accessSpecifierNames = {
        "Invalid",
        "Public",
        "Protected",
        "Private"
    };
}
