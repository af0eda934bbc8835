package name.mivitec.android.cppdroid.compile.event;

/**
 * Event for a compile that was stopped before finishing; it has no fields.
 */
public class CompileCancelled extends CompileResult {
}
