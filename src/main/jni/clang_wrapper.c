/*
 * JNI side of name.mivitec.clang.clang_wrapper over libclang's C API (clang-c/Index.h).
 * Fills the project's DTOs (name.mivitec.clang.dto.*) through their fields. Locations are the
 * spelling locations: line and column 1-based, offset and end 0-based byte offsets, end exclusive.
 * One lock serialises every call on a translation unit: completion can run beside tokenizing.
 */
#include <jni.h>
#include <clang-c/Index.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define DTO "name/mivitec/clang/dto/"
#define LOC_SIG "L" DTO "SourceLocation;"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jobject newObject(JNIEnv *env, const char *className) {
    jclass cls = (*env)->FindClass(env, className);
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    return obj;
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static void setInt(JNIEnv *env, jobject obj, const char *name, jint value) {
    (*env)->SetIntField(env, obj, field(env, obj, name, "I"), value);
}

static void setLong(JNIEnv *env, jobject obj, const char *name, jlong value) {
    (*env)->SetLongField(env, obj, field(env, obj, name, "J"), value);
}

static void setObject(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value) {
    (*env)->SetObjectField(env, obj, field(env, obj, name, sig), value);
    (*env)->DeleteLocalRef(env, value);
}

static jlong getLong(JNIEnv *env, jobject obj, const char *name) {
    return obj ? (*env)->GetLongField(env, obj, field(env, obj, name, "J")) : 0;
}

/* Takes ownership of the CXString. */
static jstring toJava(JNIEnv *env, CXString s) {
    const char *c = clang_getCString(s);
    jstring res = c ? (*env)->NewStringUTF(env, c) : NULL;
    clang_disposeString(s);
    return res;
}

static void setString(JNIEnv *env, jobject obj, const char *name, CXString value) {
    setObject(env, obj, name, "Ljava/lang/String;", toJava(env, value));
}

static jobject newList(JNIEnv *env) {
    return newObject(env, "java/util/ArrayList");
}

static void add(JNIEnv *env, jobject list, jobject item) {
    jclass cls = (*env)->GetObjectClass(env, list);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z"), item);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, item);
}

static jobjectArray toArray(JNIEnv *env, jobject list, const char *className) {
    jclass listClass = (*env)->GetObjectClass(env, list);
    jint size = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, listClass, "size", "()I"));
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    jclass cls = (*env)->FindClass(env, className);
    jobjectArray array = (*env)->NewObjectArray(env, size, cls, NULL);
    for (jint i = 0; i < size; i++) {
        jobject item = (*env)->CallObjectMethod(env, list, get, i);
        (*env)->SetObjectArrayElement(env, array, i, item);
        (*env)->DeleteLocalRef(env, item);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, listClass);
    (*env)->DeleteLocalRef(env, list);
    return array;
}

static jobject newLocation(JNIEnv *env, CXSourceLocation start, CXSourceLocation end) {
    jobject loc = newObject(env, DTO "SourceLocation");
    CXFile file;
    unsigned line, column, offset, endOffset;
    clang_getSpellingLocation(start, &file, &line, &column, &offset);
    clang_getSpellingLocation(end, NULL, NULL, NULL, &endOffset);
    if (file) {
        setString(env, loc, "file", clang_getFileName(file));
    }
    setInt(env, loc, "line", line);
    setInt(env, loc, "column", column);
    setInt(env, loc, "offset", offset);
    setInt(env, loc, "end", endOffset > offset ? endOffset : offset);
    return loc;
}

static jobject cursorLocation(JNIEnv *env, CXCursor cursor) {
    return newLocation(env, clang_getCursorLocation(cursor), clang_getRangeEnd(clang_getCursorExtent(cursor)));
}

/* UnsavedFile[] to CXUnsavedFile[] with the texts in UTF-8; freeUnsaved releases them. */
static struct CXUnsavedFile *toUnsaved(JNIEnv *env, jobjectArray files, unsigned *count) {
    *count = files ? (*env)->GetArrayLength(env, files) : 0;
    struct CXUnsavedFile *res = calloc(*count ? *count : 1, sizeof(struct CXUnsavedFile));
    jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");
    for (unsigned i = 0; i < *count; i++) {
        jobject file = (*env)->GetObjectArrayElement(env, files, i);
        jstring name = (*env)->GetObjectField(env, file, field(env, file, "filename", "Ljava/lang/String;"));
        jstring source = (*env)->GetObjectField(env, file, field(env, file, "source", "Ljava/lang/String;"));
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        res[i].Filename = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, name, chars);
        if (source) {
            jclass stringClass = (*env)->GetObjectClass(env, source);
            jbyteArray bytes = (*env)->CallObjectMethod(env, source,
                    (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B"), utf8);
            jsize length = (*env)->GetArrayLength(env, bytes);
            char *contents = malloc(length + 1);
            (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) contents);
            contents[length] = 0;
            res[i].Contents = contents;
            res[i].Length = length;
            (*env)->DeleteLocalRef(env, bytes);
            (*env)->DeleteLocalRef(env, stringClass);
        } else {
            res[i].Contents = strdup("");
        }
        (*env)->DeleteLocalRef(env, source);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, file);
    }
    (*env)->DeleteLocalRef(env, utf8);
    return res;
}

static void freeUnsaved(struct CXUnsavedFile *files, unsigned count) {
    for (unsigned i = 0; i < count; i++) {
        free((void *) files[i].Filename);
        free((void *) files[i].Contents);
    }
    free(files);
}

#define UNIT(tu) ((CXTranslationUnit) (intptr_t) getLong(env, tu, "pointer"))
#define JNI(ret, name) JNIEXPORT ret JNICALL Java_name_mivitec_clang_clang_1wrapper_##name

JNI(jobject, createIndex)(JNIEnv *env, jclass cls, jboolean excludeDeclarations) {
    jobject index = newObject(env, DTO "Index");
    setLong(env, index, "pointer", (jlong) (intptr_t) clang_createIndex(excludeDeclarations, 0));
    return index;
}

JNI(void, dispose__Lname_mivitec_clang_dto_Index_2)(JNIEnv *env, jclass cls, jobject index) {
    clang_disposeIndex((CXIndex) (intptr_t) getLong(env, index, "pointer"));
}

JNI(void, dispose__Lname_mivitec_clang_dto_TranslationUnit_2)(JNIEnv *env, jclass cls, jobject tu) {
    pthread_mutex_lock(&lock);
    clang_disposeTranslationUnit(UNIT(tu));
    pthread_mutex_unlock(&lock);
}

JNI(void, toggleCrashRecovery)(JNIEnv *env, jclass cls, jboolean enabled) {
    clang_toggleCrashRecovery(enabled);
}

JNI(void, reparseTranslationUnit)(JNIEnv *env, jclass cls, jobject tu, jobjectArray files) {
    unsigned count;
    struct CXUnsavedFile *unsaved = toUnsaved(env, files, &count);
    pthread_mutex_lock(&lock);
    CXTranslationUnit unit = UNIT(tu);
    clang_reparseTranslationUnit(unit, count, unsaved, clang_defaultReparseOptions(unit));
    pthread_mutex_unlock(&lock);
    freeUnsaved(unsaved, count);
}

/* Returns null when clang gives no unit. */
JNI(jobject, parseTranslationUnit)(JNIEnv *env, jclass cls, jobject index, jstring sourceFile,
        jobjectArray argv, jobjectArray files, jint options) {
    int argc = argv ? (*env)->GetArrayLength(env, argv) : 0;
    const char **args = calloc(argc + 1, sizeof(char *));
    for (int i = 0; i < argc; i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, argv, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        args[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
        (*env)->DeleteLocalRef(env, arg);
    }
    unsigned count;
    struct CXUnsavedFile *unsaved = toUnsaved(env, files, &count);
    const char *name = (*env)->GetStringUTFChars(env, sourceFile, NULL);

    pthread_mutex_lock(&lock);
    CXTranslationUnit unit = clang_parseTranslationUnit((CXIndex) (intptr_t) getLong(env, index, "pointer"),
            name, args, argc, unsaved, count, options);
    pthread_mutex_unlock(&lock);

    (*env)->ReleaseStringUTFChars(env, sourceFile, name);
    freeUnsaved(unsaved, count);
    for (int i = 0; i < argc; i++) {
        free((void *) args[i]);
    }
    free(args);
    if (!unit) {
        return NULL;
    }
    jobject tu = newObject(env, DTO "TranslationUnit");
    setLong(env, tu, "pointer", (jlong) (intptr_t) unit);
    return tu;
}

/* The file of that name in the unit, else the unit's main file. */
static CXFile findFile(JNIEnv *env, CXTranslationUnit unit, jstring name) {
    CXFile file = NULL;
    if (name) {
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        file = clang_getFile(unit, chars);
        (*env)->ReleaseStringUTFChars(env, name, chars);
    }
    if (!file) {
        CXString mainName = clang_getTranslationUnitSpelling(unit);
        file = clang_getFile(unit, clang_getCString(mainName));
        clang_disposeString(mainName);
    }
    return file;
}

JNI(jobjectArray, tokenize)(JNIEnv *env, jobject self, jobject tu, jstring source) {
    jobject list = newList(env);
    pthread_mutex_lock(&lock);
    CXTranslationUnit unit = UNIT(tu);
    CXFile file = findFile(env, unit, source);
    size_t size = 0;
    if (file && clang_getFileContents(unit, file, &size)) {
        CXSourceRange range = clang_getRange(clang_getLocationForOffset(unit, file, 0),
                clang_getLocationForOffset(unit, file, size));
        CXToken *tokens;
        unsigned count;
        clang_tokenize(unit, range, &tokens, &count);
        CXCursor *cursors = calloc(count ? count : 1, sizeof(CXCursor));
        clang_annotateTokens(unit, tokens, count, cursors);
        for (unsigned i = 0; i < count; i++) {
            jobject token = newObject(env, DTO "Token");
            CXSourceRange extent = clang_getTokenExtent(unit, tokens[i]);
            setInt(env, token, "kind", clang_getTokenKind(tokens[i]));
            setInt(env, token, "cursorKind", clang_getCursorKind(cursors[i]));
            setString(env, token, "spelling", clang_getTokenSpelling(unit, tokens[i]));
            setObject(env, token, "location", LOC_SIG, newLocation(env, clang_getRangeStart(extent), clang_getRangeEnd(extent)));
            add(env, list, token);
        }
        free(cursors);
        clang_disposeTokens(unit, tokens, count);
    }
    pthread_mutex_unlock(&lock);
    return toArray(env, list, DTO "Token");
}

static jobject newCompletionResult(JNIEnv *env, CXCompletionString string, int cursorKind) {
    jobject result = newObject(env, DTO "complete/CompletionResult");
    setInt(env, result, "cursorKind", cursorKind);
    setInt(env, result, "priority", clang_getCompletionPriority(string));
    setInt(env, result, "availability", clang_getCompletionAvailability(string));
    setString(env, result, "briefComment", clang_getCompletionBriefComment(string));

    jobject annotations = newList(env);
    unsigned count = clang_getCompletionNumAnnotations(string);
    for (unsigned i = 0; i < count; i++) {
        add(env, annotations, toJava(env, clang_getCompletionAnnotation(string, i)));
    }
    setObject(env, result, "annotations", "[Ljava/lang/String;", toArray(env, annotations, "java/lang/String"));

    jobject chunks = newList(env);
    count = clang_getNumCompletionChunks(string);
    for (unsigned i = 0; i < count; i++) {
        jobject chunk = newObject(env, DTO "complete/CompletionChunk");
        enum CXCompletionChunkKind kind = clang_getCompletionChunkKind(string, i);
        setInt(env, chunk, "kind", kind);
        setString(env, chunk, "text", clang_getCompletionChunkText(string, i));
        if (kind == CXCompletionChunk_Optional) {
            setObject(env, chunk, "result", "L" DTO "complete/CompletionResult;",
                    newCompletionResult(env, clang_getCompletionChunkCompletionString(string, i), cursorKind));
        }
        add(env, chunks, chunk);
    }
    setObject(env, result, "chunks", "[L" DTO "complete/CompletionChunk;", toArray(env, chunks, DTO "complete/CompletionChunk"));
    return result;
}

/* options are the CXCompletionContext kinds that the caller expects; clang finds the context itself. */
JNI(jobject, complete)(JNIEnv *env, jobject self, jobject tu, jstring sourceFile, jint line, jint column,
        jobjectArray files, jint options, jboolean includeMacros) {
    jobject list = newList(env);
    unsigned count;
    struct CXUnsavedFile *unsaved = toUnsaved(env, files, &count);
    const char *name = (*env)->GetStringUTFChars(env, sourceFile, NULL);
    unsigned flags = clang_defaultCodeCompleteOptions() | CXCodeComplete_IncludeBriefComments
            | (includeMacros ? CXCodeComplete_IncludeMacros : 0);

    pthread_mutex_lock(&lock);
    CXCodeCompleteResults *results = clang_codeCompleteAt(UNIT(tu), name, line, column, unsaved, count, flags);
    if (results) {
        clang_sortCodeCompletionResults(results->Results, results->NumResults);
        for (unsigned i = 0; i < results->NumResults; i++) {
            add(env, list, newCompletionResult(env, results->Results[i].CompletionString, results->Results[i].CursorKind));
        }
        clang_disposeCodeCompleteResults(results);
    }
    pthread_mutex_unlock(&lock);

    (*env)->ReleaseStringUTFChars(env, sourceFile, name);
    freeUnsaved(unsaved, count);
    return list;
}

static jobjectArray toDiagnostics(JNIEnv *env, CXDiagnosticSet set);

static jobject newDiagnostic(JNIEnv *env, CXDiagnostic diag) {
    jobject d = newObject(env, DTO "diag/Diagnostic");
    CXSourceLocation location = clang_getDiagnosticLocation(diag);
    setInt(env, d, "severity", clang_getDiagnosticSeverity(diag));
    setObject(env, d, "location", LOC_SIG, newLocation(env, location, location));
    setString(env, d, "spelling", clang_getDiagnosticSpelling(diag));
    setString(env, d, "categoryText", clang_getDiagnosticCategoryText(diag));

    jobject categories = newList(env);
    CXString option = clang_getDiagnosticOption(diag, NULL);
    const char *optionText = clang_getCString(option);
    if (optionText && *optionText) {
        add(env, categories, toJava(env, option));
    } else {
        clang_disposeString(option);
    }
    setObject(env, d, "categories", "[Ljava/lang/String;", toArray(env, categories, "java/lang/String"));

    jobject fixes = newList(env);
    unsigned count = clang_getDiagnosticNumFixIts(diag);
    for (unsigned i = 0; i < count; i++) {
        CXSourceRange range;
        jobject fix = newObject(env, DTO "diag/Fix");
        setString(env, fix, "message", clang_getDiagnosticFixIt(diag, i, &range));
        CXSourceLocation start = clang_getRangeStart(range), end = clang_getRangeEnd(range);
        setObject(env, fix, "startLocation", LOC_SIG, newLocation(env, start, start));
        setObject(env, fix, "endLocation", LOC_SIG, newLocation(env, end, end));
        add(env, fixes, fix);
    }
    setObject(env, d, "fixes", "[L" DTO "diag/Fix;", toArray(env, fixes, DTO "diag/Fix"));
    setObject(env, d, "children", "[L" DTO "diag/Diagnostic;", toDiagnostics(env, clang_getChildDiagnostics(diag)));
    return d;
}

static jobjectArray toDiagnostics(JNIEnv *env, CXDiagnosticSet set) {
    jobject list = newList(env);
    unsigned count = set ? clang_getNumDiagnosticsInSet(set) : 0;
    for (unsigned i = 0; i < count; i++) {
        CXDiagnostic diag = clang_getDiagnosticInSet(set, i);
        add(env, list, newDiagnostic(env, diag));
        clang_disposeDiagnostic(diag);
    }
    return toArray(env, list, DTO "diag/Diagnostic");
}

JNI(jobjectArray, getDiagnostics)(JNIEnv *env, jobject self, jobject tu) {
    pthread_mutex_lock(&lock);
    CXDiagnosticSet set = clang_getDiagnosticSetFromTU(UNIT(tu));
    jobjectArray res = toDiagnostics(env, set);
    clang_disposeDiagnosticSet(set);
    pthread_mutex_unlock(&lock);
    return res;
}

struct IncludeData {
    JNIEnv *env;
    jobject list;
};

/* What indexDeclaration keeps: libclang calls it on a thread of its own, away from the JVM. */
struct Declaration {
    CXCursor cursor, semanticContainer, lexicalContainer;
    CXIdxEntityKind kind;
    int isContainer;
    char *name;
};

struct Declarations {
    struct Declaration *items;
    unsigned count, capacity;
};

static const char *entityClass(CXIdxEntityKind kind) {
    switch (kind) {
        case CXIdxEntity_Enum: return DTO "index/Enum";
        case CXIdxEntity_Struct: return DTO "index/Struct";
        case CXIdxEntity_Union: return DTO "index/Union";
        case CXIdxEntity_CXXClass: return DTO "index/Class";
        case CXIdxEntity_CXXNamespace: return DTO "index/Namespace";
        case CXIdxEntity_Function: case CXIdxEntity_CXXStaticMethod: case CXIdxEntity_CXXInstanceMethod:
        case CXIdxEntity_CXXConstructor: case CXIdxEntity_CXXDestructor: case CXIdxEntity_CXXConversionFunction:
            return DTO "index/Method";
        case CXIdxEntity_Variable: case CXIdxEntity_Field: case CXIdxEntity_CXXStaticVariable:
            return DTO "index/Variable";
        case CXIdxEntity_EnumConstant: return DTO "index/EnumConst";
        default: return DTO "index/Entity";
    }
}

static void setTypeSpelling(JNIEnv *env, jobject variable, CXCursor cursor) {
    setString(env, variable, "typeSpelling", clang_getTypeSpelling(clang_getCursorType(cursor)));
}

static void indexDeclaration(CXClientData clientData, const CXIdxDeclInfo *info) {
    struct Declarations *declarations = clientData;
    if (declarations->count == declarations->capacity) {
        declarations->capacity = declarations->capacity * 2 + 16;
        declarations->items = realloc(declarations->items, declarations->capacity * sizeof(struct Declaration));
    }
    struct Declaration *d = &declarations->items[declarations->count++];
    d->cursor = info->cursor;
    d->semanticContainer = info->semanticContainer->cursor;
    d->lexicalContainer = info->lexicalContainer->cursor;
    d->kind = info->entityInfo->kind;
    d->isContainer = info->isContainer;
    d->name = info->entityInfo->name ? strdup(info->entityInfo->name) : NULL;
}

static jobject newEntity(JNIEnv *env, struct Declaration *info) {
    const char *className = entityClass(info->kind);
    jobject entity = newObject(env, className);
    CXCursor cursor = info->cursor;
    setInt(env, entity, "cursorKind", clang_getCursorKind(cursor));
    setInt(env, entity, "kind", info->kind);
    setObject(env, entity, "location", LOC_SIG, cursorLocation(env, cursor));
    if (info->name) {
        setObject(env, entity, "name", "Ljava/lang/String;", (*env)->NewStringUTF(env, info->name));
    }
    setString(env, entity, "spelling", clang_getCursorSpelling(cursor));
    setInt(env, entity, "accessSpecifier", clang_getCXXAccessSpecifier(cursor));
    setInt(env, entity, "linkageKind", clang_getCursorLinkage(cursor));
    setObject(env, entity, "semanticContainerLocation", LOC_SIG, cursorLocation(env, info->semanticContainer));
    setObject(env, entity, "lexicalContainerLocation", LOC_SIG, cursorLocation(env, info->lexicalContainer));

    jclass container = (*env)->FindClass(env, DTO "index/BaseContainer");
    if ((*env)->IsInstanceOf(env, entity, container)) {
        (*env)->SetBooleanField(env, entity, field(env, entity, "isContainer", "Z"), info->isContainer ? JNI_TRUE : JNI_FALSE);
        setObject(env, entity, "variables", "Ljava/util/List;", newList(env));
        setObject(env, entity, "methods", "Ljava/util/List;", newList(env));
        setObject(env, entity, "constructors", "Ljava/util/List;", newList(env));
    }
    (*env)->DeleteLocalRef(env, container);

    if (!strcmp(className, DTO "index/Enum")) {
        setObject(env, entity, "constants", "Ljava/util/List;", newList(env));
    } else if (!strcmp(className, DTO "index/Variable") || !strcmp(className, DTO "index/EnumConst")) {
        setTypeSpelling(env, entity, cursor);
    } else if (!strcmp(className, DTO "index/Method")) {
        setString(env, entity, "returnTypeSpelling", clang_getTypeSpelling(clang_getCursorResultType(cursor)));
        jobject parameters = newList(env);
        int count = clang_Cursor_getNumArguments(cursor);
        for (int i = 0; i < count; i++) {
            CXCursor argument = clang_Cursor_getArgument(cursor, i);
            jobject parameter = newObject(env, DTO "index/Variable");
            setInt(env, parameter, "cursorKind", clang_getCursorKind(argument));
            setInt(env, parameter, "kind", CXIdxEntity_Variable);
            setObject(env, parameter, "location", LOC_SIG, cursorLocation(env, argument));
            setString(env, parameter, "name", clang_getCursorSpelling(argument));
            setString(env, parameter, "spelling", clang_getCursorSpelling(argument));
            setObject(env, parameter, "semanticContainerLocation", LOC_SIG, cursorLocation(env, cursor));
            setObject(env, parameter, "lexicalContainerLocation", LOC_SIG, cursorLocation(env, cursor));
            setTypeSpelling(env, parameter, argument);
            add(env, parameters, parameter);
        }
        setObject(env, entity, "parameters", "Ljava/util/List;", parameters);
    }
    return entity;
}

JNI(jobject, indexTranslationUnit)(JNIEnv *env, jobject self, jobject index, jobject tu, jint loadOptions,
        jstring preambleTempFilename) {
    struct Declarations declarations = { NULL, 0, 0 };
    IndexerCallbacks callbacks;
    memset(&callbacks, 0, sizeof(callbacks));
    callbacks.indexDeclaration = indexDeclaration;
    jobject list = newList(env);
    pthread_mutex_lock(&lock);
    CXIndexAction action = clang_IndexAction_create((CXIndex) (intptr_t) getLong(env, index, "pointer"));
    clang_indexTranslationUnit(action, &declarations, &callbacks, sizeof(callbacks), loadOptions, UNIT(tu));
    clang_IndexAction_dispose(action);
    for (unsigned i = 0; i < declarations.count; i++) {
        add(env, list, newEntity(env, &declarations.items[i]));
        free(declarations.items[i].name);
    }
    pthread_mutex_unlock(&lock);
    free(declarations.items);
    return list;
}

static enum CXChildVisitResult visitInclude(CXCursor cursor, CXCursor parent, CXClientData clientData) {
    struct IncludeData *data = clientData;
    if (clang_getCursorKind(cursor) == CXCursor_InclusionDirective
            && clang_Location_isFromMainFile(clang_getCursorLocation(cursor))) {
        add(data->env, data->list, toJava(data->env, clang_getCursorSpelling(cursor)));
    }
    return CXChildVisit_Continue;
}

/* Names written in the #include lines of the unit's main file. */
JNI(jobject, getIncludes)(JNIEnv *env, jobject self, jobject tu, jstring source) {
    struct IncludeData data = { env, newList(env) };
    pthread_mutex_lock(&lock);
    clang_visitChildren(clang_getTranslationUnitCursor(UNIT(tu)), visitInclude, &data);
    pthread_mutex_unlock(&lock);
    return data.list;
}
