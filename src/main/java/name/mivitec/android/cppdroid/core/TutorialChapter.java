/*
 * Tutorial section that holds child sections and can search its whole subtree for a section by id.
 */
package name.mivitec.android.cppdroid.core;

import java.util.List;

public class TutorialChapter extends TutorialSection {
    private List<TutorialSection> children;

    public List<TutorialSection> getChildren() {
        return children;
    }

    /**
     * Each child's parent is set to this chapter.
     */
    public void setChildren(List<TutorialSection> children) {
        this.children = children;
        for(TutorialSection child : children){
            child.setParent(this);
        }
    }

    /**
     * Checks this section through the inherited find first, then each child's subtree in list
     * order, and returns the first match or null.
     */
    @Override
    public TutorialSection find(int id) {
        TutorialSection result = super.find(id);

        if (result == null && children != null){
            for(TutorialSection child : children){
                result = child.find(id);
                if (result != null)
                    break;
            }
        }

        return result;
    }

}
