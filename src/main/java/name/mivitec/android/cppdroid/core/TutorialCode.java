package name.mivitec.android.cppdroid.core;

import java.io.Serializable;

/**
 * One code file of a tutorial lesson: its title and its path, relative to the lesson.
 */
public class TutorialCode implements Serializable {
	private String title;
	private String path;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
