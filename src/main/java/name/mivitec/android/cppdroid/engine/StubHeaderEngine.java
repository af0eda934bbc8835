/*
 * Extends SmartEngine so that every parse sees an extra empty header. The constructor sets the
 * include line as the constant prefix, records the header name as a constant inclusion and builds
 * an empty UnsavedFile named by resolveFileName. getUnsavedFiles then appends that file to the
 * parent's list.
 */
package name.mivitec.android.cppdroid.engine;

import java.util.List;

import name.mivitec.clang.Document;
import name.mivitec.clang.SmartEngine;
import name.mivitec.clang.dto.UnsavedFile;

/**
 * Includes an empty stub header file in every translation unit
 * and passes it along with the unsaved files.
 */
public class StubHeaderEngine extends SmartEngine {

    private UnsavedFile stubHeader;

    public StubHeaderEngine() {
        super(new SmartEngine.IdentityMapFactory());
        String stubInclude = "#include \"CppStubHeaderFile.h\"\n";
        setConstPrefix(stubInclude);
        getState().setConst_inclusions(new String[]{"CppStubHeaderFile.h"});

        this.stubHeader = new UnsavedFile();
        stubHeader.setFilename(resolveFileName("CppStubHeaderFile.h"));
        stubHeader.setSource("");
    }

    @Override
    protected List<UnsavedFile> getUnsavedFiles(Document doc, UnsavedFile main) {
        List<UnsavedFile> unsavedFiles = super.getUnsavedFiles(doc, main);
        // The same stub instance is appended on every call.
        unsavedFiles.add(stubHeader);
        return unsavedFiles;
    }

}
