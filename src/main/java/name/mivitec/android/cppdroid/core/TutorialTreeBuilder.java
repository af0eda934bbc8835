package name.mivitec.android.cppdroid.core;

public class TutorialTreeBuilder {
	private pl.polidea.treeview.TreeBuilder<TutorialSection> treeBuilder;
	private TutorialSection currentSection;
	
	public TutorialTreeBuilder(pl.polidea.treeview.TreeBuilder<TutorialSection> treeBuilder) {
		this.treeBuilder = treeBuilder; 
	}
	
	public void setCurrentSection(TutorialSection currentSection) {
		this.currentSection = currentSection;
	}
	
    public void clear() {
    	currentSection = null; 
    	treeBuilder.clear();
    }
	
	private void addNode(TutorialSection node, int level) {
		treeBuilder.sequentiallyAddNextNode(node, level);
		addChildren(node, level);
	}

	/**
	 * Only chapters with a non-empty child list add anything, so an empty chapter gets no
	 * open-tutorial entry even when it has a tutorial path.
	 */
	private void addChildren(TutorialSection node, int level) {
		if(node instanceof TutorialChapter) {
			TutorialChapter chapter = (TutorialChapter)node;
            if (chapter.getChildren() != null && chapter.getChildren().size() > 0) {
                // extra entry that opens the chapter's own tutorial
                if (chapter.getTutorialPath() != null) {
                    // A plain TutorialSection copy of the chapter, not a chapter itself, so it has
                    // no children and is a separate object from the chapter; it keeps the chapter's
                    // id, which is saved as the current section when it opens. It sits at the
                    // children's level, before them.
                    TutorialSection openTutorialButton = new TutorialSection();
                    openTutorialButton.setId(node.getId());
                    openTutorialButton.setParent(node.getParent());
                    openTutorialButton.setPath(node.getPath());
                    openTutorialButton.setTutorialPath(node.getTutorialPath());
                    openTutorialButton.setTitle(node.getTitle());
                    treeBuilder.sequentiallyAddNextNode(openTutorialButton, level + 1);
                }

                for (TutorialSection subnode : chapter.getChildren()) {
                    addNode(subnode, level + 1);
                }
            }
		}
	}
	
	public void rebuild() {
		treeBuilder.clear();
		// Starting at level -1 puts the current section's direct children at level 0, and the
		// current section itself is not added. With no current section nothing is added.
		addChildren(currentSection, -1);
	}
}
