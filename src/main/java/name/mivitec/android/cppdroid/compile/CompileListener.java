/*
 * Callbacks for the compile lifecycle, plus the progress, output and error line callbacks
 * inherited from ProjectBuilder.BuildCallbacks.
 */
package name.mivitec.android.cppdroid.compile;

import name.mivitec.android.cppdroid.core.build.ProjectBuilder;

public interface CompileListener extends ProjectBuilder.BuildCallbacks {
	void onCompileStarted();
	void onCompileError(CompileException ex);
	void onCompileFinished(String message);
	void onCompileBusy();
}
