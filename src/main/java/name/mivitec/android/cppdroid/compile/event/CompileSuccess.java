package name.mivitec.android.cppdroid.compile.event;

/**
 * Event for a compile that finished without error; it has no fields.
 */
public class CompileSuccess extends CompileResult {
}
