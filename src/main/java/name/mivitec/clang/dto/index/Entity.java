/*
 * Holds one indexed declaration: two kind codes, its location and spelling, access, linkage and
 * the locations of its semantic and lexical containers, with toString turning the numeric codes
 * into names through lookup tables. Only location, name and spelling have setters, so the other
 * fields keep their defaults (0, false, null) unless assigned from outside this class's code.
 */
package name.mivitec.clang.dto.index;

import static name.mivitec.clang.dto.CursorKindNames.getKindName;

import java.text.MessageFormat;

import name.mivitec.clang.Idto;
import name.mivitec.clang.dto.SourceLocation;

/**
 * Index record for one cursor. The kind, accessSpecifier and linkageKind ints are positions in the
 * matching name tables.
 */
public class Entity implements Idto {
    /**
     * cursorKind is turned into a name through getKindName, while kind indexes this package's
     * CursorKindNames.names table directly.
     */
    private int cursorKind;
    private int kind;

    private SourceLocation location;
    private String name;
    private String spelling;
    private int accessSpecifier;
    /**
     * A stored flag, not derived from whether the object is a BaseContainer subclass.
     */
    private boolean isContainer;

    /**
     * toString prints the lexical container before the semantic one, the reverse of this
     * declaration order.
     */
    private SourceLocation semanticContainerLocation;
    private SourceLocation lexicalContainerLocation;

    private int linkageKind;

    public Entity() {

    }

    public int getCursorKind() {
        return cursorKind;
    }

    public SourceLocation getLocation() {
        return location;
    }

    public void setLocation(SourceLocation location) {
        this.location = location;
    }

    public int getKind() {
        return kind;
    }

    /**
     * name and spelling are kept separately, and neither setter changes the other.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSpelling(String spelling) {
        this.spelling = spelling;
    }

    public String getSpelling() {
        return spelling;
    }

    public boolean isContainer() {
        return isContainer;
    }

    public int getAccessSpecifier() {
        return accessSpecifier;
    }

    public SourceLocation getSemanticContainerLocation() {
        return semanticContainerLocation;
    }

    public SourceLocation getLexicalContainerLocation() {
        return lexicalContainerLocation;
    }

    public int getLinkageKind() {
        return linkageKind;
    }

    /**
     * name is left out of the output and spelling is printed instead. A null location or container
     * location prints as "null".
     */
    @Override
    public String toString() {
        // kind, accessSpecifier and linkageKind index the name arrays directly, so they must stay
        // within 0..26, 0..3 and 0..4, or an ArrayIndexOutOfBoundsException is thrown.
        // MessageFormat groups digits in ints, so 1000 prints as "1,000".
        return MessageFormat.format(
                "cursorKind={0} ({1}), kind={2} ({3}), spelling=\"{4}\", location={5}, accessSpecifier={6} ({7}), isContainer={8}, lexicalContainer={9}, semanticContainer={10}, linkage={11} ({12})",
                cursorKind, getKindName(cursorKind),
                kind, CursorKindNames.names[kind],
                spelling,
                location,
                accessSpecifier, AccessSpecifierNames.names[accessSpecifier],
                isContainer,
                lexicalContainerLocation,
                semanticContainerLocation,
                linkageKind, LinkageKindNames.names[linkageKind]
        );
    }
}
