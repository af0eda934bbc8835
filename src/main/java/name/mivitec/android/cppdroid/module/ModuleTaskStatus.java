/*
 * States a module task can report: started, progress, finished or error.
 */
package name.mivitec.android.cppdroid.module;

public enum ModuleTaskStatus {
    STARTED,
    PROGRESS,
    FINISHED,
    ERROR
}
