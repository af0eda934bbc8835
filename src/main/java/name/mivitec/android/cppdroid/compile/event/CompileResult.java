/*
 * Common abstract base type for the compile events; it declares no members.
 */
package name.mivitec.android.cppdroid.compile.event;

public abstract class CompileResult {

}
