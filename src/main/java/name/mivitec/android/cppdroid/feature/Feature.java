/*
 * Lists the purchasable features, each with its purchase type, the product id used to look it up
 * in the billing store and as the launch counter's preference key, and an optional info page.
 */
package name.mivitec.android.cppdroid.feature;

public enum Feature {

    /**
     * Several features share the same info page, but every product id is distinct.
     */
    REMOVE_BANNER(FeatureType.PAID,"remove_banner","http://www.ide-site.example/p/advanced-features.html"),
    COLOR_THEMES(FeatureType.PAID,"color_themes","http://www.ide-site.example/2014/02/themes.html"),
    /**
     * The website may be null, and FeatureDialog then disables its website button.
     */
    DROPBOX(FeatureType.SUBSCIPTION,"dropbox",null),
    PREMIUM(FeatureType.PAID,"premium","http://www.ide-site.example/p/advanced-features.html"),
    TUTORIALS(FeatureType.PAID,"tutorials","http://www.ide-site.example/2014/02/learn-with-the-ide.html"),
    STATIC_ANALYSIS(FeatureType.PAID,"static_analysis","http://www.ide-site.example/2014/04/static-analysis.html"),
    TINY_KEYBOARD(FeatureType.PAID,"tiny_keyboard","http://www.ide-site.example/2014/05/tiny-built-in-keyboard.html"),
    GOOGLE_DRIVE(FeatureType.SUBSCIPTION,"google_drive",null)
    ;

    private FeatureType type;

    public FeatureType getType() {
        return type;
    }

    private String productId;

    public String getProductId() {
        return productId;
    }

    public String getWebsite() {
        return website;
    }

    private String website;
    Feature(FeatureType type, String productId, String website) {
        this.type = type;
        this.productId = productId;
        this.website = website;
    }
}
