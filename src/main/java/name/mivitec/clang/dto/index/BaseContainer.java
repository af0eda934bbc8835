/*
 * Abstract holder for the variables, methods, constructors and single destructor of a container
 * entity, built on Entity. Each member is a plain field with a getter and a setter. Nothing is
 * initialised, so every getter returns null until its setter has run. The setters store the given
 * list reference as is.
 */
package name.mivitec.clang.dto.index;

import java.util.List;

public abstract class BaseContainer extends Entity {
    private List<Variable> variables;
    private List<Method> methods;
    private List<Method> constructors;
    /**
     * Only one destructor is held, while constructors are kept as a list.
     */
    private Method destructor;

    public BaseContainer() {

    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public void setMethods(List<Method> methods) {
        this.methods = methods;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public List<Method> getMethods() {
        return methods;
    }

    public void setConstructors(List<Method> constructors) {
        this.constructors = constructors;
    }

    public List<Method> getConstructors() {
        return constructors;
    }

    public Method getDestructor() {
        return destructor;
    }

    public void setDestructor(Method destructor) {
        this.destructor = destructor;
    }
}
