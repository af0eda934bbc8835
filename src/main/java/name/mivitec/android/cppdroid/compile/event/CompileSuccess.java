package name.mivitec.android.cppdroid.compile.event;

/**
 * Event for a compile request turned away because another compile is running; it has no fields.
 */
public class CompileSuccess extends CompileResult {
}
