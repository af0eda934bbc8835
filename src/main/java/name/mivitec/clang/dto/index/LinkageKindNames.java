/*
 * Display names for linkage kinds by array position, where 0 gives Invalid.
 */
package name.mivitec.clang.dto.index;

public class LinkageKindNames {
    public static final String[] names = {
            "Invalid",
            "NoLinkage",
            "Internal",
            "UniqueExternal",
            "External"
    };
}
