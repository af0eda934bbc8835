package name.mivitec.android.cppdroid.analyze.result;

/**
 * Carries no data; its type alone signals that another analysis is already running.
 */
public class EmptyResult extends AnalysisResult {
}
