/*
 * Shifts indexer entities the same way. indexTranslationUnit takes the entity list from the
 * wrapped Indexable and moves each entity's location by the configured line and offset deltas. It
 * also moves the lexical and semantic container locations when they are present. The entities are
 * changed in place and the same list is returned. The delegate is transient and must be set before
 * indexing and after deserialization. Each stage is logged at error level under the INDEXABLE
 * logger.
 */
package name.mivitec.clang;

import java.io.Serializable;
import java.util.List;

import name.mivitec.clang.dto.Index;
import name.mivitec.clang.dto.SourceLocation;
import name.mivitec.clang.dto.TranslationUnit;
import name.mivitec.clang.dto.index.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrectLocationIndexable implements Serializable, Indexable {
    private final static transient Logger log = LoggerFactory.getLogger("INDEXABLE");

    private transient Indexable indexable;

    public Indexable getIndexable() {
        return indexable;
    }

    public void setIndexable(Indexable indexable) {
        this.indexable = indexable;
    }

    private int lineDelta;
    private int offsetDelta;


    public CorrectLocationIndexable() {
    }

    public CorrectLocationIndexable(int lineDelta, int offsetDelta) {
        this();
        setLineDelta(lineDelta);
        setOffsetDelta(offsetDelta);
    }

    public int getLineDelta() {
        return lineDelta;
    }

    public void setLineDelta(int lineDelta) {
        this.lineDelta = lineDelta;
    }

    public int getOffsetDelta() {
        return offsetDelta;
    }

    public void setOffsetDelta(int offsetDelta) {
        this.offsetDelta = offsetDelta;
    }

    /**
     * Offset and end move together by offsetDelta, keeping the span length; only the line takes
     * lineDelta.
     */
    private void correctLocation(SourceLocation location) {
        location.setLine(location.getLine() + lineDelta);
        location.setOffset(location.getOffset() + offsetDelta);
        location.setEnd(location.getEnd() + offsetDelta);
    }

    @Override
    public List<? extends Entity> indexTranslationUnit(Index index, TranslationUnit tu, int loadOptions, String preambleTempFilename) {
        log.error("CorrectLocationIndexable init");
        List<? extends Entity> entities = indexable.indexTranslationUnit(index, tu, loadOptions, preambleTempFilename);
        log.error("CorrectLocationIndexable started");
        // With both deltas zero the list is returned without a pass over it.
        if (lineDelta != 0 || offsetDelta != 0) {
            for (Entity entity : entities) {
                correctLocation(entity.getLocation());
                // Container locations may be null and are then skipped; the entity's own location
                // is shifted whenever a delta is nonzero.
                if (entity.getLexicalContainerLocation() != null) {
                    correctLocation(entity.getLexicalContainerLocation());
                }
                if (entity.getSemanticContainerLocation() != null) {
                    correctLocation(entity.getSemanticContainerLocation());
                }
            }
        }
        log.error("finished CorrectLocationIndexable");
        return entities;
    }

}
