/*
 * Lookup table of linkage-kind names by position, from 0 Invalid to 4 External.
 */
package name.mivitec.clang.dto.index;

public class LinkageKinds {
    
    public static final String[] linkageKindNames = {
        "Invalid",
        "NoLinkage",
        "Internal",
        "UniqueExternal",
        "External"
    };
}
