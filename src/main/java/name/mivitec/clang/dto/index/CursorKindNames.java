/*
 * Display names for cursor kinds, covering C, Objective-C and C++ declarations, looked up by their
 * position in the array.
 */
package name.mivitec.clang.dto.index;

public class CursorKindNames {
    /**
     * Position carries the meaning: index 0 gives Unexposed and index 26 gives CXXInterface, so
     * inserting a name shifts every later lookup.
     */
    public static String[] names = new String[] {
            "Unexposed",
            "Typedef",
            "Function",
            "Variable",
            "Field",
            "EnumConstant",
            "ObjCClass",
            "ObjCProtocol",
            "ObjCCategory",
            "ObjCInstanceMethod",
            "ObjCClassMethod",
            "ObjCProperty",
            "ObjCIvar",
            "Enum",
            "Struct",
            "Union",
            "CXXClass",
            "CXXNamespace",
            "CXXNamespaceAlias",
            "CXXStaticVariable",
            "CXXStaticMethod",
            "CXXInstanceMethod",
            "CXXConstructor",
            "CXXDestructor",
            "CXXConversionFunction",
            "CXXTypeAlias",
            "CXXInterface"
    };
}
