/*
 * Empty abstract base that every request and result class here extends, so one type can carry any
 * of them.
 */
package name.mivitec.android.cppdroid.analyze.result;

public abstract class AnalysisResult {
}
