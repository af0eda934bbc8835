/*
 * Mutable options for tree building and labels: sort order, default expansion, and whether types
 * and parameters appear.
 */
package name.mivitec.android.ui.tree;

public class TreeBuildConfiguration {
    public static enum SortType {
        AsIs, Abc, Type
    }

    public SortType sortType = SortType.AsIs;
    public boolean defaultExpanded = true;
    public boolean showTypes = true;
    public boolean showParameters = true;
}
