/*
 * Wraps an Indexable and keeps only the entities whose location file equals the configured
 * filename. A null filename returns the delegate's own list. Otherwise a new list is returned,
 * holding the matching entities in their original order. The delegate is transient and is set
 * through the constructor or setIndexable. Stages are logged at error level under the INDEXABLE
 * logger, and the finishing message appears only on the filtering path.
 */
package name.mivitec.clang;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import name.mivitec.clang.dto.Index;
import name.mivitec.clang.dto.TranslationUnit;
import name.mivitec.clang.dto.index.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilenameFilterIndexable implements Serializable, Indexable {
    private final static transient Logger log = LoggerFactory.getLogger("INDEXABLE");
    private String filename;
    private transient Indexable indexable;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Indexable getIndexable() {
        return indexable;
    }

    public void setIndexable(Indexable indexable) {
        this.indexable = indexable;
    }


    public FilenameFilterIndexable() {
    }

    public FilenameFilterIndexable(Indexable indexable) {
        this();
        setIndexable(indexable);
    }

    @Override
    public List<? extends Entity> indexTranslationUnit(Index index, TranslationUnit tu, int loadOptions, String preambleTempFilename) {
        log.error("FilenameFilterIndexable init");
        List<? extends Entity> entities = indexable.indexTranslationUnit(index, tu, loadOptions, preambleTempFilename);

        log.error("FilenameFilterIndexable started");
        if (filename != null) {
            List<Entity> filtered = new ArrayList<Entity>();
            for (Entity e : entities) {
                // An entity with no file never matches.
                if (e.getLocation().getFile() != null && e.getLocation().getFile().equals(filename)) {
                    filtered.add(e);
                }
            }
            log.error("finished FilenameFilterIndexable");
            return filtered;
        } else {
            return entities;
        }
    }
}
