package name.mivitec.android.cppdroid.module;

/**
 * A module to learn from (example or tutorial), listed in the menu by language, level and order.
 */
public abstract class LearnModule extends Module {
    private String title;
    private String language;
    private Integer level;
    private int order;

    public String getTitle() {
        return title;
    }

    public String getLanguage() {
        return language;
    }

    public Integer getLevel() {
        return level;
    }

    public int getOrder() {
        return order;
    }
}
