package name.mivitec.android.billing;

/**
 * A product offered for purchase, stored under its id.
 */
public interface Product {

    String getId();

    String getTitle();

    String getDescription();
}
