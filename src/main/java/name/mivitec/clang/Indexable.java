/*
 * Produces the entity list for a translation unit; the wrapping Indexables decorate one another
 * through this method.
 */
package name.mivitec.clang;

import java.util.List;

import name.mivitec.clang.dto.Index;
import name.mivitec.clang.dto.TranslationUnit;
import name.mivitec.clang.dto.index.Entity;

public interface Indexable {
    List<? extends Entity> indexTranslationUnit(Index index, TranslationUnit tu, int loadOptions, String preambleTempFilename);
}
