package name.mivitec.android.cppdroid.analyze.result;

/**
 * Carries no data; its type alone is the signal.
 */
public class EmptyResult extends AnalysisResult {
}
