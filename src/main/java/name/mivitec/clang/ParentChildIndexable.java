package name.mivitec.clang;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.mivitec.clang.dto.Index;
import name.mivitec.clang.dto.TranslationUnit;
import name.mivitec.clang.dto.index.BaseContainer;
import name.mivitec.clang.dto.index.Entity;
import name.mivitec.clang.dto.index.EnumConst;
import name.mivitec.clang.dto.index.Method;
import name.mivitec.clang.dto.index.Variable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts flat entity list to tree
 */
public class ParentChildIndexable implements Serializable, Indexable {
    private final static transient Logger log = LoggerFactory.getLogger("INDEXABLE");
    private transient Indexable indexable;

    public Indexable getIndexable() {
        return indexable;
    }

    public void setIndexable(Indexable indexable) {
        this.indexable = indexable;
    }


    public ParentChildIndexable() {
    }

    public ParentChildIndexable(Indexable indexable) {
        this();
        this.indexable = indexable;
    }

    @Override
    public List<? extends Entity> indexTranslationUnit(Index index, TranslationUnit tu, int loadOptions, String preambleTempFilename) {
        log.error("ParentChildIndexable init");

        List<? extends Entity> entities = indexable.indexTranslationUnit(index, tu, loadOptions, preambleTempFilename);

        log.error("started ParentChildIndexable");
        List<Entity> orphans = new ArrayList<Entity>();
        Map<String, BaseContainer> containersMap = new HashMap<String, BaseContainer>();
        // Depends on order. A container must appear before its members, because it is registered
        // only after its own entry is handled. Every entity needs a semantic container location.
        for (Entity e : entities) {
            BaseContainer container = containersMap.get(e.getSemanticContainerLocation().getFile() + ":" + e.getSemanticContainerLocation().getOffset());
            // Members are matched by the file and offset of their semantic container location. An
            // EnumConst's container is cast to Enum.
            if (container != null) {
                if (e instanceof Method) {
                    Method method = (Method) e;
                    // Kind 22 goes to the constructor list. Kind 23 becomes the destructor, and a
                    // later one replaces an earlier one.
                    if (method.getKind() == 22) {
                        container.getConstructors().add(method);
                    } else if (method.getKind() == 23) {
                        container.setDestructor(method);
                    } else {
                        container.getMethods().add(method);
                    }
                } else if (e instanceof EnumConst) {
                    ((name.mivitec.clang.dto.index.Enum) container).getConstants().add((EnumConst) e);
                } else if (e instanceof Variable) {
                    container.getVariables().add((Variable) e);
                } else {
                    // nested types, typedefs and the like have no member list: they stay in the
                    // result
                    orphans.add(e);
                }
            } else {
                // Entities without a known container are returned. Members reach the caller
                // through their containers.
                orphans.add(e);
            }

            if (e.isContainer()) {
                // Nested containers are registered too, so members attach to the innermost one. A
                // later container at the same file and offset replaces the earlier one.
                containersMap.put(e.getLocation().getFile() + ":" + e.getLocation().getOffset(), (BaseContainer) e);
            }
        }
        containersMap.clear();
        log.error("finished ParentChildIndexable");
        return orphans;
    }
}
