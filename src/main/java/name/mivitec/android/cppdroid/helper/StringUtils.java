/*
 * Stateless string helpers: byte sizes as readable text, and splitting and joining on a literal
 * delimiter, where null or empty input gives null instead of an empty result.
 */
package name.mivitec.android.cppdroid.helper;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    /**
     * Format size to string, like "127Mb"
     */
    public String formatSize(long sizeInBytes, String[] units) {
        // Divides by 1024 until the value drops below 1024, and uses as many decimals as the unit
        // index. For example, 1536 bytes with units B, KB, MB gives 1.5 at index 1 and is
        // formatted as "1.5KB". The result is null when the size reaches 1024 raised to the number
        // of units.
        double newSizeInBytes = sizeInBytes;
        for (int i = 0; i < units.length; i++) {
            if (newSizeInBytes < 1024) {
                return String.format("%1$,." + i + "f", newSizeInBytes) + units[i];
            }
            newSizeInBytes = newSizeInBytes / 1024;
        }
        return null;
    }

    /**
     * Split string by delimiter
     */
    public List<String> splitString(String text, String delimiter) {
        if (text == null || text.length() == 0) return null;
        List<String> result = new ArrayList<String>();

        StringBuilder resultBuilder = new StringBuilder(text);
        int delimiterLen = delimiter.length();
        int index;
        // The delimiter is matched literally, not as a regex. Consecutive delimiters yield empty
        // entries, but a trailing one adds none: "a,,b," split on "," gives "a", "" and "b".
        while ((index = resultBuilder.indexOf(delimiter)) >= 0) {
            result.add(resultBuilder.substring(0, index));
            resultBuilder.delete(0, index + delimiterLen);
        }
        if (resultBuilder.length() > 0) result.add(resultBuilder.toString());
        return result;
    }

    public String joinStrings(List<String> entries, String delimiter) {
        // A null or empty list gives null rather than an empty string; a single entry is returned
        // without any delimiter.
        if (entries == null || entries.size() == 0) return null;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) result.append(delimiter);
            result.append(entries.get(i));
        }
        return result.toString();
    }
}
