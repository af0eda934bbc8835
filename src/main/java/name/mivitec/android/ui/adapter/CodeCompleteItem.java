/*
 * Holds one completion entry: the completion result plus a display title, whose plain-string copy
 * serves as toString.
 */
package name.mivitec.android.ui.adapter;

import java.io.Serializable;

import name.mivitec.clang.dto.complete.CompletionResult;

public class CodeCompleteItem implements Serializable {
	
	private CharSequence title;
	private String titleText;
	private CompletionResult entity;
	
	public CompletionResult getEntity() {
		return entity;
	}

	public void setEntity(CompletionResult entity) {
		this.entity = entity;
	}

    public CharSequence getTitle() {
        return title;
    }

    /**
     * titleText follows title here, but a later setTitleText alone can make toString differ from
     * the shown title.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
        titleText = title != null ? title.toString() : null;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

	@Override
	public String toString() {
		return titleText;
	}

}
