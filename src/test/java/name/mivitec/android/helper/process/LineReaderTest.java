/*
 * Feeds bytes with mixed line endings through LineReader into a CompositeLineListener, and checks
 * the order and text each listener gets.
 */
package name.mivitec.android.helper.process;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LineReaderTest {

    @Test
    public void everyLineReachesEachListenerInOrderWithItsNewline() throws Exception {
        final List<String> first = new ArrayList<>();
        final List<String> both = new ArrayList<>();
        LineListener firstListener = new LineListener() {
            @Override
            public void onLine(String line) {
                first.add(line);
                both.add("1:" + line);
            }
        };
        LineListener secondListener = new LineListener() {
            @Override
            public void onLine(String line) {
                both.add("2:" + line);
            }
        };
        // Both "\r\n" and "\n" end a line, and "last" is still delivered without a terminator;
        // each line arrives with exactly one "\n".
        LineReader reader = new LineReader(new ByteArrayInputStream("one\r\ntwo\nlast".getBytes()),
                new CompositeLineListener(firstListener, secondListener));
        // Blocks until the whole stream is read, so both lists are complete before the asserts
        // run.
        reader.awaitTermination();

        assertEquals(Arrays.asList("one\n", "two\n", "last\n"), first);
        // The interleaving shows that every listener gets a line before any listener gets the next
        // one.
        assertEquals(Arrays.asList("1:one\n", "2:one\n", "1:two\n", "2:two\n", "1:last\n", "2:last\n"), both);
    }
}
