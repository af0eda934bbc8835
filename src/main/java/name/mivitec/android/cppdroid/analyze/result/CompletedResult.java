package name.mivitec.android.cppdroid.analyze.result;

/**
 * Carries no data; its type alone signals completion.
 */
public class CompletedResult extends AnalysisResult {
}
