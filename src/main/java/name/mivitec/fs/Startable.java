/*
 * Minimal contract for components that are started by calling start.
 */
package name.mivitec.fs;

public interface Startable {
    void start();
}
