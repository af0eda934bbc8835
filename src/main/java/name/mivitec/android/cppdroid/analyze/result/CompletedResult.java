package name.mivitec.android.cppdroid.analyze.result;

/**
 * Carries no data; its type alone signals that an analysis has started.
 */
public class CompletedResult extends AnalysisResult {
}
