/*
 * A node of a tutorial tree with an id, a path, an optional tutorial path and a title, all
 * serialized. The parent link is transient and is rebuilt after loading.
 */
package name.mivitec.android.cppdroid.core;

import java.io.Serializable;
import java.text.MessageFormat;

public class TutorialSection implements Serializable {
	private Integer id;
	private String path;
	private String tutorialPath;
	private String title;

	/**
	 * Not serialized; TutorialSectionStore.linkParents sets it after deserializing, and the root's
	 * parent stays null.
	 */
	private transient TutorialSection parent;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTutorialPath() {
		return tutorialPath;
	}

	public void setTutorialPath(String tutorialPath) {
		this.tutorialPath = tutorialPath;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public TutorialSection getParent() {
		return parent;
	}

	public void setParent(TutorialSection parent) {
		this.parent = parent;
	}

	/**
	 * Matches only this node itself, and a null id never matches. For id 7, find(7) returns this
	 * and find(8) returns null.
	 */
	public TutorialSection find(int sectionId) {
		return id != null && id.intValue() == sectionId ? this : null;
	}

	@Override
	public String toString() {
		// MessageFormat groups numbers by locale, so id 1234 with title Intro gives #1,234 "Intro"
		// in an English locale, and a null id prints as null.
		return MessageFormat.format("#{0} \"{1}\"", this.id, this.title);
	}
}
