/*
 * Identifies a module by name, version string and integer version, with value equality over all
 * three parts. getPath joins the parts with '#' into the directory-name form that fromString
 * parses back; module install paths and Repository include paths are built from it.
 */
package name.mivitec.android.cppdroid.module;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ModuleId implements Serializable {
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getIntVersion() {
        return intVersion;
    }

    public void setIntVersion(Integer intVersion) {
        this.intVersion = intVersion;
    }

    private String name;
    private String version;
    private Integer intVersion;

    public ModuleId() {
    }

    public ModuleId(String name, String version, Integer intVersion) {
        this();
        setName(name);
        setVersion(version);
        setIntVersion(intVersion);
    }

    @Override
    public int hashCode() {
        // Sums the part hashes with null counting as 0, so ids that are equal under equals get
        // equal hashes; intVersion adds its own value.
        return ((name != null ? name.hashCode() : 0) + (version != null ? version.hashCode() : 0) + (intVersion != null ? intVersion : 0));
    }

    /**
     * Separator for getPath and fromString; a name or version containing it would split into extra
     * parts when parsed back.
     */
    public static final char separator = '#';

    public String getPath() {
        // Slot 3 is the separator, so name a, version 1.0, intVersion 5 gives a#1.0#5;
        // String.valueOf keeps MessageFormat from digit-grouping the int, and a null part prints
        // as null.
        return MessageFormat.format("{0}{3}{1}{3}{2}", name, version, String.valueOf(intVersion), separator);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ModuleId))
            return false;
        ModuleId other = (ModuleId) obj;
        // All three parts must match by value; null parts match only null.
        return (other.getName() == null ? getName() == null : other.getName().equals(getName()))
                && (other.getVersion() == null ? getVersion() == null : other.getVersion().equals(getVersion()))
                && (other.getIntVersion() == null ? getIntVersion() == null : other.getIntVersion().equals(getIntVersion()));
    }

    public String getDisplayString() {
        // Uses an empty string for a null version, so a name with no version ends in a trailing
        // space.
        return MessageFormat.format("{0} {1}", name, (version != null ? version : ""));
    }

    @Override
    public String toString() {
        return MessageFormat.format("{0} {1} ({2})", name, (version != null ? version : "(no_version)"), (intVersion != null ? intVersion : "(no_intVersion)"));
    }

    /**
     * Parse getPath() representation
     */
    public static ModuleId fromString(String str) {
        // Splits by hand on every separator; e.g. a#1.0#5 gives [a, 1.0, 5].
        final List<String> list = new ArrayList<>();
        int pos = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == separator) {
                list.add(str.substring(pos, i));
                pos = i+1;
            }
        }
        // Adds the text after the last separator, so n separators give n+1 parts; a trailing
        // separator adds an empty part.
        list.add(str.substring(pos));
        // Fewer than three parts is rejected; any parts beyond the third are ignored.
        if (list.size() < 3)
            throw new RuntimeException("There should be 3 parts");
        final ModuleId id = new ModuleId();
        // The third part must be an optionally signed decimal int, or Integer.parseInt throws
        // NumberFormatException.
        id.setIntVersion(Integer.parseInt(list.get(2)));
        id.setVersion(list.get(1));
        id.setName(list.get(0));
        return id;
    }
}
