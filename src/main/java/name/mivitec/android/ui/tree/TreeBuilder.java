/*
 * Fills a tree view builder with entities, putting top-level entities at level 0 and the members
 * of enums and containers at level 1 directly after their parent. rebuild clears the tree and
 * sorts a copy of the entity list with the comparator chosen by configuration.sortType. It then
 * passes each entity to the first handler that accepts it, and members are sorted with the same
 * comparator. setConfiguration and setEntities must be called before rebuild; reset empties both
 * the tree and the entity list.
 */
package name.mivitec.android.ui.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.mivitec.clang.dto.index.BaseContainer;
import name.mivitec.clang.dto.index.Entity;
import name.mivitec.clang.dto.index.EnumConst;
import name.mivitec.clang.dto.index.Method;
import name.mivitec.clang.dto.index.Struct;
import name.mivitec.clang.dto.index.Variable;

public class TreeBuilder {
    /**
     * Static counter, so ranks keep growing across instances: the first builder gives Enum 0
     * through Class 5, the second Enum 6 through Class 11. Only the relative order within one
     * instance matters.
     */
    private static int nextTypeRank = 0;

    private pl.polidea.treeview.TreeBuilder treeView;
    private List<? extends Entity> entities;
    private TreeBuildConfiguration configuration;

    private List<NodeHandler> nodeHandlers = new ArrayList<NodeHandler>();
    private Map<TreeBuildConfiguration.SortType, Comparator> sortComparators = new HashMap<TreeBuildConfiguration.SortType, Comparator>();
    private Comparator<Entity> offsetComparator = new Comparator<Entity>() {
        @Override
        public int compare(Entity lhs, Entity rhs) {
            // AsIs means source order, by ascending offset: with offsets 120 and 40 this returns
            // 80, so the entity at 40 comes first.
            return lhs.getLocation().getOffset() - rhs.getLocation().getOffset();
        }
    };
    private Comparator<Entity> spellingComparator = new Comparator<Entity>() {
        @Override
        public int compare(Entity lhs, Entity rhs) {
            // Case-sensitive String order, so "Zeta" sorts before "alpha".
            return lhs.getSpelling().compareTo(rhs.getSpelling());
        }
    };
    private Map<Class<? extends Entity>, Integer> typeRanks = new HashMap<Class<? extends Entity>, Integer>();
    private Comparator<Entity> typeComparator = new Comparator<Entity>() {
        @Override
        public int compare(Entity lhs, Entity rhs) {
            // Ranks are looked up by exact runtime class, so both entities must belong to one of
            // the six registered classes.
            Integer lhsRank = typeRanks.get(lhs.getClass());
            Integer rhsRank = typeRanks.get(rhs.getClass());
            return lhsRank.compareTo(rhsRank);
        }
    };

    public TreeBuilder(pl.polidea.treeview.TreeBuilder treeView) {
        this.treeView = treeView;

        registerTypeRanks();
        registerComparators();
        registerHandlers();
    }

    /**
     * Order matters: EnumHandler takes only the exact Enum class, ContainerHandler any
     * BaseContainer, and FallbackHandler everything, so findHandler never returns null with this
     * list.
     */
    private void registerHandlers() {
        nodeHandlers.add(new EnumHandler());
        nodeHandlers.add(new ContainerHandler());
        nodeHandlers.add(new FallbackHandler());
    }

    private void registerComparators() {
        sortComparators.put(TreeBuildConfiguration.SortType.AsIs, offsetComparator);
        sortComparators.put(TreeBuildConfiguration.SortType.Abc, spellingComparator);
        sortComparators.put(TreeBuildConfiguration.SortType.Type, typeComparator);
    }

    private void addTypeRank(Class<? extends Entity> entityClass) {
        typeRanks.put(entityClass, nextTypeRank++);
    }

    /**
     * Registration order sets the Type sort: enums, enum constants, structs, variables, methods,
     * then classes.
     */
    private void registerTypeRanks() {
        // here we register type ranks
        addTypeRank(name.mivitec.clang.dto.index.Enum.class);
        addTypeRank(EnumConst.class);
        addTypeRank(Struct.class);
        addTypeRank(Variable.class);
        addTypeRank(Method.class);
        addTypeRank(name.mivitec.clang.dto.index.Class.class);
    }

    public void setConfiguration(TreeBuildConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setEntities(List<? extends Entity> entities) {
        this.entities = entities;
    }

    public void reset() {
        treeView.clear();
        setEntities(null);
    }

    /**
     * Clearing first keeps repeated rebuilds from adding duplicates. The copy leaves the caller's
     * list unsorted, and Collections.sort is stable, so entities with equal keys keep their input
     * order.
     */
    public void rebuild() {
        treeView.clear();

        if (entities != null) {
            List<Entity> targets = new ArrayList<Entity>(entities);
            Collections.sort(targets, sortComparators.get(configuration.sortType));

            for (Entity entity : targets) {
                findHandler(entity).addNodes(entity);
            }
        }
    }

    private NodeHandler findHandler(Entity entity) {
        for (NodeHandler handler : nodeHandlers) {
            if (handler.accepts(entity)) return handler;
        }
        return null;
    }

    private class EnumHandler implements NodeHandler {
        @Override
        public boolean accepts(Entity entity) {
            return entity.getClass().equals(name.mivitec.clang.dto.index.Enum.class);
        }

        @Override
        public void addNodes(Entity entityObj) {
            treeView.sequentiallyAddNextNode(entityObj, 0);
            name.mivitec.clang.dto.index.Enum entity = (name.mivitec.clang.dto.index.Enum) entityObj;

            // getConstants must not return null, since the copy constructor needs a collection.
            List<EnumConst> consts = new ArrayList<EnumConst>(entity.getConstants());
            Collections.sort(consts, sortComparators.get(configuration.sortType));

            for (EnumConst e: consts) {
                treeView.sequentiallyAddNextNode(e, 1);
            }
        }
    }

    private class ContainerHandler implements NodeHandler {
        @Override
        public boolean accepts(Entity entity) {
            return entity instanceof BaseContainer;
        }

        @Override
        public void addNodes(Entity entityObj) {
            BaseContainer entity = (BaseContainer) entityObj;
            treeView.sequentiallyAddNextNode(entityObj, 0);

            // Constructors, variables, methods and the destructor are gathered, skipping any that
            // are null, then sorted together, so the gathering order only decides ties.
            List<Entity> children = new ArrayList<Entity>();
            if (entity.getConstructors() != null) {
                for (Method c: entity.getConstructors()) children.add(c);
            }
            if (entity.getVariables() != null) {
                for (Variable t: entity.getVariables()) children.add(t);
            }
            if (entity.getMethods() != null) {
                for (Method m: entity.getMethods()) children.add(m);
            }
            if (entity.getDestructor() != null) {
                children.add(entity.getDestructor());
            }

            Collections.sort(children, sortComparators.get(configuration.sortType));

            for (Entity e: children) {
                treeView.sequentiallyAddNextNode(e, 1);
            }
        }
    }

    private class FallbackHandler implements NodeHandler {
        @Override
        public boolean accepts(Entity entity) {
            return true;
        }

        @Override
        public void addNodes(Entity entity) {
            // Any entity the other handlers decline becomes a single level-0 node with no
            // children.
            treeView.sequentiallyAddNextNode(entity, 0);
        }
    }

    private static interface NodeHandler {
        boolean accepts(Entity entity);
        void addNodes(Entity entity);
    }
}
