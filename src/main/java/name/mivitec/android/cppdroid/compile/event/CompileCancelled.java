package name.mivitec.android.cppdroid.compile.event;

/**
 * Event for a compile that has started; it has no fields.
 */
public class CompileCancelled extends CompileResult {
}
