package name.mivitec.clang;

import java.io.Serializable;

/**
 * Marker interface for data transfer objects
 *
 */
public interface Idto extends Serializable {

}
