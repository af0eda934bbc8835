/*
 * A source project whose content is a tree of tutorial sections rather than files read from disk.
 * Its title combines the tutorial title with the current section's title.
 */
package name.mivitec.android.cppdroid.core;

import java.util.ArrayList;

import name.mivitec.fs.FileSystemException;

public class TutorialProject extends SourceProject {
	private TutorialSection root;
    private TutorialSection currentSection;
    private String title;

	public TutorialSection getRoot() {
		return root;
	}

    public TutorialSection getCurrentSection() {
        return currentSection;
    }

    public void setCurrentSection(TutorialSection currentSection) {
        this.currentSection = currentSection;
    }

    public void setRoot(TutorialSection root) {
		this.root = root;
	}
	
	@Override
	public void load() throws FileSystemException {
		// Starts with an empty source list and no current index, so unlike the parent no source
		// file content is loaded here.
		sourceFiles = new ArrayList<>();
		setCurrentIndex(-1);
	}

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        // With title "Basics" and a current section titled "Loops", the result is "Basics/"
        // followed by prettifyTitle("Loops"). The tutorial title itself is prettified only when
        // there is no current section.
        return getCurrentSection() != null ? title + "/" + prettifyTitle(getCurrentSection().getTitle()) : prettifyTitle(title);
    }
}
