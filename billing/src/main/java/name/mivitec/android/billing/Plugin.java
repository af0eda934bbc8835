package name.mivitec.android.billing;

/**
 * Plugin identified by a key, with a title and a description.
 */
public interface Plugin {

    /**
     * Plugin key
     */
    String getKey();

    /**
     * Plugin title
     */
    String getTitle();

    /**
     * Plugin description
     */
    String getDescription();
}
