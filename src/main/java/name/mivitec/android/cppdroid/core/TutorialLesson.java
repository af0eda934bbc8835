/*
 * A tutorial section that holds code snippets. The sources list is serialized. currentCode is
 * transient, so Gson and Java serialization skip it and it is null after loading.
 */
package name.mivitec.android.cppdroid.core;

import java.util.List;

public class TutorialLesson extends TutorialSection {
	private List<TutorialCode> sources;
    private transient TutorialCode currentCode;

	public List<TutorialCode> getSources() {
		return sources;
	}
	public void setSources(List<TutorialCode> sources) {
		this.sources = sources;
	}

    public TutorialCode getCurrentCode() {
        return currentCode;
    }
    public void setCurrentCode(TutorialCode currentCode) {
        this.currentCode = currentCode;
    }
}
