/*
 * Drives clang through clang_wrapper for a code editor, keeping one SourceFileData per Document
 * with its translation unit, raw and highlight tokens, diagnostics and index entities. A change
 * notification schedules a ParseWorker; the parse callback then tokenizes and, when State enables
 * them, gathers diagnostics and indexes, each storing its result in the file's data and calling
 * the matching listener. Every source handed to clang is prefixed with a preamble built from
 * State's prefix strings, and per-file location-correcting wrappers shift results back by the
 * preamble's line and character counts. init must run first, because it loads the native library
 * and creates the index and the wrapper that parsing, completion and file-data linking use.
 * Separate locks guard the parse, tokenize, diagnostics and index worker fields and their
 * listeners.
 */
package name.mivitec.clang;

import android.graphics.Point;
import android.os.SystemClock;
import android.text.Editable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.android.ui.editor.HighlightToken;
import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.highlight.CommentTokenRule;
import name.mivitec.clang.highlight.KeywordTokenRule;
import name.mivitec.clang.highlight.LiteralTokenRule;
import name.mivitec.clang.highlight.NumberTokenRule;
import name.mivitec.clang.highlight.OperatorTokenRule;
import name.mivitec.clang.highlight.PreprocessorTokenRule;
import name.mivitec.clang.highlight.TokenRule;
import name.mivitec.clang.highlight.TypeTokenRule;
import name.mivitec.clang.dto.Index;
import name.mivitec.clang.dto.Token;
import name.mivitec.clang.dto.TranslationUnit;
import name.mivitec.clang.dto.UnsavedFile;
import name.mivitec.clang.dto.complete.CompletionResult;
import name.mivitec.clang.dto.diag.Diagnostic;
import name.mivitec.clang.dto.index.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interaction with clang_wrapper: parsing, indexing, tokenization, diagnostics, completion
 */
public class SmartEngine implements CodeEditText.SelectionListener, name.mivitec.android.ui.editor.Highlighter, Document.ChangeListener {

    private static Logger LOG = LoggerFactory.getLogger("SmartEngine");

    /**
     * Ordered classifiers, filled once by the static initializer; findClassifier takes the first
     * rule that matches, so list order decides the kind when several rules would match the same
     * token.
     */
    private static List<TokenRule> tokenRules;

    /**
     * Re-inserts every key into a fresh HashMap and swaps it into the state, so each Document is
     * hashed again while the same SourceFileData objects are kept.
     */
    public void rebuildData() {
        // Rebuild map
        Map<Document, SourceFileData> newData = new HashMap<Document, SourceFileData>();


        for (Document doc : state.data.keySet()) {
            newData.put(doc, state.data.get(doc));
        }

        state.data = newData;
    }

    public boolean hasUnit(Document document) {
        // The document must already have data, as created by selectFile or startFile, because the
        // lookup result is dereferenced directly; the answer is true once a parse has stored a
        // unit.
        SourceFileData sourceFileData = state.data.get(document);
        return sourceFileData.tu != null;
    }

    /**
     * Decides how ParseWorker builds include folders: ALL uses every configured lib folder;
     * ARDUINO and PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED reuse the last resolved includes
     * and parse again from scratch when clang reports a different include set; NOTHING falls into
     * the branch that uses no extra includes.
     */
    public enum InclusionMode {
        ARDUINO,
        ALL,
        PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED,
        NOTHING
    }

    /**
     * Text prepended to every unsaved source; updatePreamble caches its length and newline count
     * so clang locations can be shifted back into the document's own coordinates.
     */
    private String preamble;
    private int preambleLength;
    private int preambleLines;

    /**
     * Guards parseWorker; a non-null parseWorker means a parse is running or is queued to start
     * after a cancelled one.
     */
    private Object parseLock = new Object();
    private ParseWorker parseWorker;
    /**
     * Receives each ParseWorker when it ends, whether it finished or was cancelled, and chains the
     * follow-up work for that document.
     */
    private Worker.Callback parseCallback = new Worker.Callback() {
        public void onResult(Worker worker, boolean cancelled) {
            LOG.error("parse callback invoked");

            ParseWorker parser = (ParseWorker) worker;
            SourceFileData sfd = state.data.get(parser.getFile());


            // Old tokens, diagnostics and entities belong to the previous unit, so they are
            // dropped in both branches.
            sfd.clear();



            // The unit is stored even on cancel, so the next scheduleParse hands it to the new
            // worker and that worker reparses instead of parsing from scratch.
            synchronized (state.data) {
                sfd.tu = parser.getUnit();
            }

            if (!cancelled) {
                // parseWorker must be cleared before tokenizing starts, because the tokenize,
                // diagnostics and index workers return without work while isParsing() is true.
                synchronized (parseLock) {
                    parseWorker = null;
                }
                // Both parse attempts can fail; a null unit has nothing to tokenize, diagnose or
                // index.
                if (parser.getUnit() == null) {
                    return;
                }
                // Kept so that the next parse in ARDUINO or
                // PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED mode can reuse them instead of
                // resolving again.
                sfd.fileInclusions = parser.getIncludes();
                sfd.folderInclusions = parser.getFolderIncludes();

                // getAndSet(null) consumes the task, so it runs once, after the first successful
                // parse that follows setPendingTask.
                Runnable pending = pendingTask.getAndSet(null);
                if (pending != null) {
                    pending.run();
                }

                // Any tokenizer still running works on stale text and is cancelled before the new
                // one is created.
                if (isTokenizing()) {
                    LOG.error("cancelling tokenizeWorker");
                    tokenizeWorker.cancel();
                }

                // Index 0 of the unsaved files is the main document with its preamble, as
                // collectUnsavedFiles always puts it first, so the UTF correction sees the same
                // text clang parsed.
                TokenizeWorker tokenize = new TokenizeWorker(parser.getUnit(), parser.getFile(), parser.getFilename(), parser.getUnsavedFiles()[0].getSource());
                tokenize.setCallback(tokenizeCallback);
                synchronized (tokenizeLock) {
                    tokenizeWorker = tokenize;
                }
                LOG.error("starting tokenize worker");
                tokenize.setPriority(threadPriority.get());
                // run() is used rather than start(), keeping tokenizing, diagnostics and indexing
                // in sequence within this callback; tokens are stored before diagnostics begin.
                tokenize.run();

                if (state.getAutoDiagnostics()) {
                    // Both follow-ups are started with async false, so they also run within this
                    // callback.
                    startDiagnostics(tokenize.getUnit(), tokenize.getFile(), tokenize.getFilename(), false);
                }
                if (state.getAutoIndex()) {
                    startIndexing(parser.getFile(), parser.getUnit(), parser.getFilename(), false);
                }
            } else {
                // A cancelled parse hands over to the worker that scheduleParse stored while this
                // one ran; it is started here unless it is this same parser.
                LOG.error("parseWorker cancelled");
                synchronized (parseLock) {
                    if (parseWorker != null && parseWorker != parser) {
                        LOG.error("start waiting parseWorker");
                        parseWorker.setPriority(threadPriority.get());
                        parseWorker.start();
                    }
                }
            }
        }
    };

    /**
     * Replaces any earlier task not yet run, so only the latest one survives until the next
     * successful parse.
     */
    public void setPendingTask(Runnable runnable) {
        pendingTask.set(runnable);
    }

    /**
     * Priority applied to each worker started with start(); atomic because it is read from worker
     * callbacks as well as set by callers.
     */
    private AtomicInteger threadPriority = new AtomicInteger(Thread.NORM_PRIORITY);
    private AtomicReference<Runnable> pendingTask = new AtomicReference<Runnable>();

    private Object tokenizeLock = new Object();
    private TokenizeWorker tokenizeWorker;
    /**
     * On success stores raw tokens and their highlight conversion, clears tokenizeWorker so
     * isTokenizing() ends, and notifies the listener, all under tokenizeLock so setTokenListener
     * cannot swap the listener mid-call.
     */
    private Worker.Callback tokenizeCallback = new Worker.Callback() {
        public void onResult(Worker worker, boolean cancelled) {
            LOG.error("tokenize callback invoked");
            TokenizeWorker tw = (TokenizeWorker) worker;
            if (!cancelled) {
                synchronized (tokenizeLock) {
                    SourceFileData sfd = state.data.get(tw.getFile());
                    sfd.tokens = tw.getTokens();
                    LOG.error("converting tokens");
                    sfd.hlTokens = toHighlightTokens(tw.getTokens());
                    tokenizeWorker = null;
                    if (tokenListener != null) {
                        LOG.error("running tokenize listener");
                        tokenListener.onHighlight(tw.getFile(), sfd.hlTokens);
                    }
                }
            } else {
                LOG.error("tokenizeWorker cancelled");
            }
        }
    };

    private Object diagnosticsLock = new Object();
    private DiagnosticsWorker diagnosticsWorker;
    /**
     * Stores diagnostics for the file and clears diagnosticsWorker, then calls the listener under
     * diagnosticsLock so setDiagnosticsListener cannot race with the call.
     */
    private Worker.Callback diagnosticsCallback = new Worker.Callback() {
        public void onResult(Worker worker, boolean cancelled) {
            if (!cancelled) {
                SourceFileData sfd;
                synchronized (diagnosticsLock) {
                    // The file is read from the diagnosticsWorker field, which startDiagnostics
                    // sets before it runs the worker.
                    sfd = state.data.get(diagnosticsWorker.getFile());
                    diagnosticsWorker = null;
                }
                DiagnosticsWorker dtw = (DiagnosticsWorker) worker;
                sfd.diagnostics = dtw.getDiagnostics();
                synchronized (diagnosticsLock) {
                    if (diagnosticsListener != null) {
                        diagnosticsListener.onDiagnostics(dtw.getFile(), dtw.getDiagnostics());
                    }
                }

            } else {
                LOG.error("diagnosticsWorker cancelled");
            }
        }
    };

    /**
     * Configuration plus the per-document data map; setState replaces the whole object.
     */
    private State state = new State();

    /**
     * Stays false until setState is called, letting callers tell defaults from restored state.
     */
    private boolean stateSet;

    private Object indexLock = new Object();
    private IndexWorker indexWorker;
    /**
     * Stores the worker's entities and clears indexWorker under indexLock; the cancelled flag is
     * not consulted here.
     */
    private Worker.Callback indexCallback = new Worker.Callback() {
        public void onResult(Worker worker, boolean cancelled) {
            IndexWorker iw = (IndexWorker) worker;
            synchronized (indexLock) {
                SourceFileData sfd = state.data.get(indexWorker.getFile());
                sfd.entities = iw.getEntities();
                indexWorker = null;
            }
            // The listener runs outside indexLock, after the entities are already stored.
            if (indexListener != null) {
                indexListener.onEntities(iw.getFile(), iw.getEntities());
            }
        }
    };

    /**
     * Created by createClangWrapper and linked into every SourceFileData's tokenize, index and
     * diagnostics chains.
     */
    private clang_wrapper clang;

    private EntityListener indexListener;
    private HighlightListener tokenListener;
    private BlockListener bracketListener;
    private DiagnosticListener diagnosticsListener;

    /**
     * The document chosen by selectFile and its data; getHighlightTokens, highlightBrackets and
     * getBlockLevel all work on this document.
     */
    private Document currentFile;
    private SourceFileData currentData;

    static {
        initHighlighters();
    }

    public SmartEngine() {
        // Defaults: ARDUINO inclusion mode, automatic diagnostics and indexing on, and not yet
        // initialized.
        state.inclusionMode = InclusionMode.ARDUINO;
        state.data = new HashMap<Document, SourceFileData>();
        state.isInit = false;
        state.autoDiagnostics = true;
        state.autoIndex = true;
        // indicate that it's empty!!
        stateSet = false;
    }

    public void setIndexListener(EntityListener indexListener) {
        synchronized (indexLock) {
            this.indexListener = indexListener;
        }
    }

    public void setTokenListener(HighlightListener tokenListener) {
        synchronized (tokenizeLock) {
            this.tokenListener = tokenListener;
        }
    }

    public void setBracketListener(BlockListener bracketListener) {
        this.bracketListener = bracketListener;
    }

    public void setDiagnosticsListener(DiagnosticListener diagnosticsListener) {
        synchronized (diagnosticsLock) {
            this.diagnosticsListener = diagnosticsListener;
        }
    }

    /**
     * Does nothing once initialized; otherwise loads the library and creates the index and
     * wrapper. Any Throwable leaves isInit false and returns false, so a later call tries again.
     */
    public boolean init() {
        if (!state.isInit) { // not yet initialized
            try {
                createIndex();
                createClangWrapper();
                state.isInit = true;
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }

    private void createIndex() {
        // state.clang_path must be set before init, since both createIndex and createClangWrapper
        // load the library from it.
        clang_wrapper.load(state.clang_path);
        state.index = clang_wrapper.createIndex(false);
        LOG.error("created index (#{})", state.index.getPointer());
    }

    /**
     * Disposes everything and marks the engine uninitialized; a call before init returns at once.
     */
    public void shutdown() {
        if (!state.isInit) {
            return;
        }
        LOG.warn("dispose from release");
        disposeAll();
        state.isInit = false;
    }

    /**
     * Disposes the document's unit and drops its data only when a unit exists; a document
     * registered but never parsed returns false and keeps its map entry.
     */
    public boolean removeFile(Document file) {
        LOG.error("remove for {}", file);
        synchronized (state.data) {
            SourceFileData sfData = state.data.get(file);
            TranslationUnit tu = sfData.tu;
            if (tu == null) {
                LOG.error("tu not found for {}", file);
                return false;
            } else {
                LOG.error("dispose tu (#{})", tu.getPointer());
                clang_wrapper.dispose(tu);
                state.data.remove(file);
                return true;
            }
        }
    }

    private void disposeAll() {
        // Iterates over a copy of the keys, because removeFile removes entries from the map during
        // the loop.
        Set<Document> documents = new HashSet<Document>(state.data.keySet());
        for (Document doc : documents) {
            removeFile(doc);
        }
        documents.clear();

        // The index is disposed after the units that were parsed through it.
        if (state.index != null) {
            LOG.error("dispose index (#{})", state.index.getPointer());
            clang_wrapper.dispose(state.index);
            state.index = null;
        }

        // todo stop all worker-threads
        state.isInit = false;
    }

    /**
     * Every document change schedules a fresh parse of that document.
     */
    public void onChanged(Document doc) {
        scheduleParse(doc);
    }

    /**
     * Besides disposing, forgets the current document so the next selectFile starts over.
     */
    public void clear() {
        if (!state.isInit) {
            return;
        }
        LOG.warn("dispose from clear");
        disposeAll();

        currentFile = null;
        currentData = null;
    }

    /**
     * The three completion entry points differ only in the flag value handed to clang.complete.
     */
    public List<CompletionResult> completeAt(final Document file, final Point point) {
        return completeWithFlags(file, point, 3123);
    }

    public List<CompletionResult> completeAtAlt(Document file, Point point) {
        return completeWithFlags(file, point, 3155);
    }
    public List<CompletionResult> completeAtAll(Document file, Point point) {
        return completeWithFlags(file, point, 1060723);
    }

    private List<CompletionResult> completeWithFlags(Document file, Point point, int flags) {
        synchronized (indexLock) {
            return runCompletion(file, point.x + preambleLines, point.y, flags);
        }
    }

    /**
     * Builds fresh unsaved files for every registered document, main first, so completion sees
     * current unsaved text rather than the text of the last parse.
     */
    private List<CompletionResult> runCompletion(Document file, int line, int column, int flags) {
        SourceFileData sfData = state.data.get(file);
        TranslationUnit tu = sfData.tu;
        UnsavedFile uf = createUnsavedFile(file);
        List<UnsavedFile> ufs = collectUnsavedFiles(file, uf);
        UnsavedFile[] array = ufs.toArray(new UnsavedFile[ufs.size()]);
        return clang.complete(tu, uf.getFilename(), line, column, array, flags, true);
    }

    /**
     * Joins prefix then const_prefix and counts only newline characters: a preamble "a\nb\n" gives
     * preambleLength 4 and preambleLines 2, and a last line without a newline adds no line. Must
     * be rerun whenever either prefix changes.
     */
    public void updatePreamble() {
        StringBuilder sb = new StringBuilder();
        // prefix
        if (state.prefix != null) {
            sb.append(state.prefix);
        }
        if (state.const_prefix != null) {
            sb.append(state.const_prefix);
        }
        preamble = sb.toString();
        preambleLength = preamble.length();
        // calculate count lines
        preambleLines = 0;
        for (int i = 0; i < preambleLength; i++) {
            if (preamble.charAt(i) == '\n') {
                preambleLines++;
            }
        }
    }

    /**
     * True from scheduleParse until a successful parse callback clears the field.
     */
    public boolean isParsing() {
        synchronized (parseLock) {
            return parseWorker != null;
        }
    }

    public void setThreadPriority(int priority) {
        threadPriority.set(priority);
    }

    /**
     * Runs synchronously when async is false, as the parse callback requests.
     */
    private void startIndexing(Document file, TranslationUnit unit, String filename, boolean async) {
        indexWorker = new IndexWorker(file, unit, filename);
        indexWorker.setCallback(indexCallback);
        LOG.error("starting indexing worker");

        if (async) {
            indexWorker.setPriority(threadPriority.get());
            indexWorker.start();
        } else {
            indexWorker.run();
        }
    }

    /**
     * True while any of the four worker fields is set.
     */
    public boolean isBusy() {
        return isParsing() || isTokenizing() || isDiagnosing() || isIndexing();
    }

    private void startDiagnostics(TranslationUnit unit, Document file, String filename, boolean async) {
        // The field is set before the worker runs, because diagnosticsCallback reads the file from
        // it.
        DiagnosticsWorker worker = new DiagnosticsWorker(unit, file, filename);
        worker.setCallback(diagnosticsCallback);
        synchronized (diagnosticsLock) {
            diagnosticsWorker = worker;
        }
        LOG.error("starting diagnostics worker");
        if (async) {
            worker.setPriority(threadPriority.get());
            worker.start();
        } else {
            worker.run();
        }
    }

    /**
     * Fixed option value passed to every parseTranslationUnit call.
     */
    public static int parseOptions() {
        return 7;
    }

    private boolean isTokenizing() {
        synchronized (tokenizeLock) {
            return tokenizeWorker != null;
        }
    }

    private boolean isDiagnosing() {
        synchronized (diagnosticsLock) {
            return diagnosticsWorker != null;
        }
    }



    /**
     * Maps each clang token to one highlight token spanning its location offset to end, with the
     * kind from the first matching rule or UNKNOWN; a null array yields an empty list.
     */
    public static List<HighlightToken> toHighlightTokens(Token[] src) {
        List<HighlightToken> tokens = new ArrayList<HighlightToken>();
        if (src != null) {
            for (int i = 0; i < src.length; i++) {
                TokenRule rule = findClassifier(src, i);
                HighlightTokenKind highlightKind;
                if (rule != null) highlightKind = rule.getHighlightKind(src, i);
                else highlightKind = HighlightTokenKind.UNKNOWN;
                tokens.add(new HighlightToken(src[i].getLocation().getOffset(), src[i].getLocation()
                        .getEnd(), highlightKind));
            }
        }
        return tokens;
    }

    private boolean isIndexing() {
        synchronized (indexLock) {
            return indexWorker != null;
        }
    }

    /**
     * Selects the document, creating its data on first use, snapshots every document's text, and
     * starts a ParseWorker. If one is already running it is cancelled and the new worker is only
     * stored; parseCallback's cancelled branch starts it later.
     */
    public void scheduleParse(final Document file) {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }

        // initialize calculated lineDelta and offsetDelta
        selectFile(file);
        // Passes true, so every parsed document gets the negative preamble deltas, matching
        // createUnsavedFile, which prefixes every document with the preamble.
        currentData.initArduinoInclusions(true, preambleLines, preambleLength);


        // get modifications
        UnsavedFile fileToparse = createUnsavedFile(file);
        List<UnsavedFile> unsavedFiles = collectUnsavedFiles(file, fileToparse);

        synchronized (parseLock) {
            boolean isParsing = parseWorker != null;
            if (isParsing) {
                LOG.error("cancelling parseWorker");
                parseWorker.cancel();
            }
            LOG.error("creating parseWorker");
            // The worker receives the document's current unit, so once a unit exists later parses
            // reparse it.
            ParseWorker parser = new ParseWorker(currentData.tu, file, state.index, fileToparse.getFilename(),
                    unsavedFiles.toArray(new UnsavedFile[unsavedFiles.size()]));
            parser.setCallback(parseCallback);
            // When the worker starts at once, this priority is replaced by threadPriority below; a
            // queued worker gets threadPriority when parseCallback starts it.
            parser.setPriority(Thread.MAX_PRIORITY);
            synchronized (parseLock) {
                parseWorker = parser;
            }
            if (!isParsing) {
                LOG.error("starting parseWorker");
                parseWorker.setPriority(threadPriority.get());
                parseWorker.start();
            } else {
                LOG.error("saved waiting parseWorker");
            }
        }
    }

    /**
     * Builds clang's view of a document: the name via toSourceName and the text as preamble plus
     * program. Each character above 127 becomes one space, so the length and every offset stay the
     * same; "aé" becomes "a ".
     */
    protected UnsavedFile createUnsavedFile(Document file) {
        UnsavedFile unsaved = new UnsavedFile();
        String name = file.getFileName();
        unsaved.setFilename(toSourceName(name));
        StringBuilder source = new StringBuilder();
        // add preamble
        if (preamble != null) {
            source.append(preamble);
        }
        if (file.getProgram() != null) {
            source.append(file.getProgram());
        }
        // replace all >127 to space
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (ch > 127) {
                source.setCharAt(i, ' ');
            }
        }
        unsaved.setSource(source.toString());
        return unsaved;
    }

    /**
     * Re-sends the stored diagnostics and entities of the current document to the listeners; with
     * no data nothing is sent, and values not yet computed are passed as null.
     */
    public void notifyCurrentFile() {
        SourceFileData data = state.data.get(currentFile);
        if (data != null) {
            if (diagnosticsListener != null) {
                diagnosticsListener.onDiagnostics(currentFile, data.diagnostics);
            }
            synchronized (indexLock) {
                if (indexListener != null) {
                    indexListener.onEntities(currentFile, data.entities);
                }
            }
        }
    }

    /**
     * Joins each include name onto state.libFolder, so libFolder "/lib" and include "a" give
     * "/lib/a"; with libFolders null the result is empty.
     */
    private List<String> resolveLibFolders(List<String> dirtyIncludes) {
        List<String> includes = new ArrayList<String>();
        if (state.libFolders != null) {
            for (String include : dirtyIncludes) {
                includes.add(new File(state.libFolder, include).getPath());
            }
        }
       return includes;
    }


    /**
     * Compares the two lists as sets after a size check, so order is ignored: ["a","a","b"] and
     * ["a","b","b"] have equal sizes and equal sets, so they count as the same.
     */
    private boolean sameItems(List<String> checkSubset, List<String> items) {
        if (checkSubset.size() != items.size()) {
            return false;
        }
        // Two empty lists are equal without building any set.
        if (checkSubset.size() == 0 && items.size() == 0) {
            return true;
        }
        Set<String> temp = new HashSet<String>(items);
        temp.removeAll(checkSubset);
        if (temp.size() != 0) {
            return false;
        }
        temp.clear();
        temp.addAll(checkSubset);
        temp.removeAll(items);
        if (temp.size() != 0) {
            return false;
        }
        return true;
    }

    /**
     * Keeps .c, .cpp and .h names and appends .cpp to anything else, both with a "./" prefix:
     * "main" becomes "./main.cpp", "x.h" becomes "./x.h".
     */
    protected String toSourceName(String s) {
        if (s.endsWith(".c") || s.endsWith(".cpp") || s.endsWith(".h")) {
            return "./" + s;
        } else {
            return "./" + s + ".cpp";
        }
    }

    /**
     * The main file goes first, since the parse callback reads index 0 as the main source; every
     * other registered document follows, with exclude skipped by identity.
     */
    protected List<UnsavedFile> collectUnsavedFiles(Document exclude, UnsavedFile main) {
        List<UnsavedFile> unsavedFiles = new ArrayList<UnsavedFile>();
        unsavedFiles.add(main);
        Set<Document> files = state.data.keySet();
        for (Document file : files) {
            if (file != exclude) {
                UnsavedFile unsavedFile = createUnsavedFile(file);
                unsavedFiles.add(unsavedFile);
            }
        }
        return unsavedFiles;
    }

    private void addIncludeFlag(List<String> flags, String includeDir) {
        flags.add("-I" + includeDir);
    }

    private void addLibraryFlag(List<String> flags, String libraryDir) {
        flags.add("-L" + libraryDir);
    }

    // TODO let cache buildArgs (per file!)
    private String[] buildArgs(Document file, List<String> includes) {
        // Flag order is -I for state inclusions, -I for the given folders, -L for link folders, -l
        // for libraries, then the raw command-line arguments. For example, inclusions ["/a"],
        // libraries ["m"] and no arguments give ["-I/a", "-lm"].
        List<String> flags = new ArrayList<String>();

        if (state.inclusions != null) {
            for (String inc : state.inclusions) {
                addIncludeFlag(flags, inc);
            }
        }

        if (includes != null) {
            for (String inc : includes) {
                addIncludeFlag(flags, inc);
            }
        }

        if (state.linkInclusions != null) {
            for (String inc : state.linkInclusions) {
                addLibraryFlag(flags, inc);
            }
        }

        if (state.linkLibraries != null) {
            for (String linked : state.linkLibraries) {
                flags.add("-l" + linked);
            }
        }

        // Added without a null check, so cmdLineArguments must be set before any parse.
        flags.addAll(state.cmdLineArguments);
        return flags.toArray(new String[flags.size()]);
    }

    public Document getCurrentFile() {
        return currentFile;
    }

    /**
     * Creates and links the file data and registers it; the deltas come from
     * currentFile.isPrimary(), so currentFile must already be this document, as selectFile
     * ensures.
     */
    public void startFile(Document file) {
        currentData = new SourceFileData();
        currentData.alloc();
        currentData.link(clang);
        currentData.initArduinoInclusions(currentFile.isPrimary(), preambleLines, preambleLength);
        state.data.put(file, currentData);
    }

    public boolean hasFile(Document file) {
        return state.data.containsKey(file);
    }

    /**
     * Returns early when the same document is selected again; otherwise switches the current
     * document and creates its data on first use.
     */
    public void selectFile(Document file) {
        if (file != null && currentFile != null) {
            if (file == currentFile) {
                LOG.error("currentSourceFile not changed: " + file.getFileName());
                return;
            }
        }

        LOG.error("setting currentSourceFile: " + file.getFileName());
        currentFile = file;
        currentData = state.data.get(file);
        if (currentData == null) {
            startFile(file);
        }
        // do not notify anything because some time is needed for parsing
    }

    /**
     * Acts only on a caret, not a range. reset is sent first, then the enclosing block and
     * bracket pair at that offset, if any.
     */
    public void highlightBrackets(int selStart, int selEnd) {
        if (!state.isInit || currentFile == null) {
            return;
        }
        if (selStart == selEnd) {
            if (bracketListener != null) {
                int pos = selStart;
                bracketListener.reset();

                // The enclosing brace block is reported before the enclosing parenthesis pair, and
                // both are shown when both exist.
                SourceFileData data = state.data.get(currentFile);
                OpenCloseMap.IOpenClosable block = data.blocksWrapper.getOpenClosable(pos);
                if (block != null) {
                    bracketListener.showBlock(currentFile, block);
                }
                OpenCloseMap.IOpenClosable bracket = data.bracketsWrapper.getOpenClosable(pos);
                if (bracket != null) {
                    bracketListener.showBlock(currentFile, bracket);
                }
            }
        }
    }

    /**
     * Returns the highlight tokens stored by the last finished tokenize of the current document,
     * or an empty list before that; the Editable is not read.
     */
    public List<HighlightToken> getHighlightTokens(Editable s) {
        LOG.error("parse() get HighlightToken for " + currentFile.getFileName());
        List<HighlightToken> tokens = currentData.hlTokens;
        LOG.error((tokens != null ? tokens.size() : "null") + " tokens");
        return tokens != null ? tokens : Collections.<HighlightToken>emptyList();
    }

    /**
     * Comments are tried before numbers, types, preprocessor, keywords, operators and literals, so
     * a token inside a comment gets the comment kind first.
     */
    private static void initHighlighters() {
        tokenRules = new ArrayList<TokenRule>();
        tokenRules.add(new CommentTokenRule());
        tokenRules.add(new NumberTokenRule());
        tokenRules.add(new TypeTokenRule());
        tokenRules.add(new PreprocessorTokenRule());
        tokenRules.add(new KeywordTokenRule());
        tokenRules.add(new OperatorTokenRule());
        tokenRules.add(new LiteralTokenRule());
    }

    /**
     * Linear scan over the ordered rules, returning the first match or null.
     */
    private static TokenRule findClassifier(Token[] src, int pos) {
        for (TokenRule rule : tokenRules) {
            if (rule.matches(src, pos)) {
                return rule;
            }
        }
        return null;
    }

    public int getTokenColor(HighlightToken t, Theme theme, Editable content) {
        // The colour depends only on the token kind and the theme.
        return theme.getTokenKindColor(t.getKind());
    }

    /**
     * Nesting depth of braces at the offset in the current document, taken from its block wrapper.
     */
    public int getBlockLevel(int offset) {
        SourceFileData sfd = state.data.get(currentFile);
        return sfd.blocksWrapper.getLevel(offset);
    }

    /**
     * Stores the prefix and recomputes the preamble at once, so later unsaved files and deltas use
     * the new length and line count.
     */
    public void setConstPrefix(String s) {
        state.setConst_prefix(s);
        updatePreamble();
    }

    /**
     * Serializable engine configuration together with the per-document data and the clang index.
     */
    public static class State implements Serializable {
        private File clang_path;
        private String[] const_inclusions;
        private String const_prefix;
        private InclusionMode inclusionMode;
        private List<String> inclusions;
        private File libFolder;
        private List<String> libFolders;
        private List<String> linkInclusions;
        private List<String> linkLibraries;
        /**
         * Per-document results, keyed by Document; every worker looks up its file here.
         */
        private Map<Document, SourceFileData> data;
        private boolean isInit;
        private List<String> cmdLineArguments;
        private boolean autoDiagnostics;
        private boolean autoIndex;
        private Index index;
        private String prefix;

        public void setClang_path(File clang_path) {
            this.clang_path = clang_path;
        }

        public String[] getConst_inclusions() {
            return const_inclusions;
        }

        public void setConst_inclusions(String[] const_inclusions) {
            this.const_inclusions = const_inclusions;
        }

        public String getConst_prefix() {
            return const_prefix;
        }

        public void setConst_prefix(String const_prefix) {
            this.const_prefix = const_prefix;
        }

        public InclusionMode getInclusionMode() {
            return inclusionMode;
        }

        public void setInclusionMode(InclusionMode inclusionMode) {
            this.inclusionMode = inclusionMode;
        }

        public List<String> getInclusions() {
            return inclusions;
        }

        public void setInclusions(List<String> inclusions) {
            this.inclusions = inclusions;
        }

        public File getLibFolder() {
            return libFolder;
        }

        public void setLibFolder(File libFolder) {
            this.libFolder = libFolder;
        }

        public List<String> getLibFolders() {
            return libFolders;
        }

        public void setLibFolders(List<String> libFolders) {
            this.libFolders = libFolders;
        }

        public void setLinkInclusions(List<String> linkInclusions) {
            this.linkInclusions = linkInclusions;
        }

        public List<String> getLinkInclusions() {
            return linkInclusions;
        }

        public void setLinkLibraries(List<String> linkLibraries) {
            this.linkLibraries = linkLibraries;
        }

        public List<String> getLinkLibraries() {
            return linkLibraries;
        }

        public boolean isInit() {
            return isInit;
        }

        public void setInit(boolean init) {
            isInit = init;
        }

        public List<String> getCmdLineArguments() {
            return cmdLineArguments;
        }

        public void setCmdLineArguments(List<String> cmdLineArguments) {
            this.cmdLineArguments = cmdLineArguments;
        }

        public boolean getAutoDiagnostics() {
            return autoDiagnostics;
        }

        public void setAutoDiagnostics(boolean autoDiagnostics) {
            this.autoDiagnostics = autoDiagnostics;
        }

        public boolean getAutoIndex() {
            return autoIndex;
        }

        public void setAutoIndex(boolean autoIndex) {
            this.autoIndex = autoIndex;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    /**
     * Everything the engine keeps for one document: its unit, the results of the last tokenize,
     * diagnostics and index runs, the includes resolved by the last parse, and the wrapper chains
     * that post-process clang results.
     */
    public static class SourceFileData implements Serializable {
        TranslationUnit tu;
        List<? extends Entity> entities;
        Token[] tokens;
        List<HighlightToken> hlTokens;
        Diagnostic[] diagnostics;
        List<String> fileInclusions;
        List<String> folderInclusions;
        /*
         * Tokenization
         */
        private CorrectLocationTokenizable correctLocationTokenizable;
        private CorrectLocationUtfTokenizable correctLocationUtfTokenizable;
        private OpenCloseTokenizableWrapper blocksWrapper;
        private OpenCloseTokenizableWrapper bracketsWrapper;
        /**
         * The chain heads are transient and are rebuilt by link; createClangWrapper relinks every
         * entry after state is restored.
         */
        private transient Tokenizable finalTokenizable;
        /*
         * Indexing
         */
        private FilenameFilterIndexable filterIndexable;
        private CorrectLocationIndexable correctLocationIndexable;
        private ParentChildIndexable parentChildIndexable;
        private transient Indexable finalIndexable;
        /*
         * Diagnostics
         */
        private FilenameFilterDiagnosticable filterDiagnosticable;
        private CorrectLocationDiagnosticable correctLocationDiagnosticable;
        private transient Diagnosticable finalDiagnosticable;

        /**
         * Must run before link, which wires these objects together.
         */
        private void alloc() {
            correctLocationTokenizable = new CorrectLocationTokenizable();
            correctLocationUtfTokenizable = new CorrectLocationUtfTokenizable();
            blocksWrapper = new OpenCloseTokenizableWrapper("{", "}", true);
            bracketsWrapper = new OpenCloseTokenizableWrapper("(", ")", false);

            filterIndexable = new FilenameFilterIndexable();
            correctLocationIndexable = new CorrectLocationIndexable();
            parentChildIndexable = new ParentChildIndexable();

            filterDiagnosticable = new FilenameFilterDiagnosticable();
            correctLocationDiagnosticable = new CorrectLocationDiagnosticable();
        }



      /**
       * Tokens flow from clang through location and UTF correction to the brace wrapper and then
       * the parenthesis wrapper; entities pass a filename filter, location correction and
       * parent-child step; diagnostics pass a filename filter and location correction. Callers use
       * only the outermost element of each chain.
       */
      public void link(clang_wrapper clang) {
            correctLocationTokenizable.setTokenizable(clang);
            correctLocationUtfTokenizable.setTokenizable(correctLocationTokenizable);
            blocksWrapper.setTokenizable(correctLocationUtfTokenizable);
            bracketsWrapper.setTokenizable(blocksWrapper);
            finalTokenizable = bracketsWrapper;

            filterIndexable.setIndexable(clang);
            correctLocationIndexable.setIndexable(filterIndexable);
            parentChildIndexable.setIndexable(correctLocationIndexable);
            finalIndexable = parentChildIndexable;

            filterDiagnosticable.setDiagnosticable(clang);
            correctLocationDiagnosticable.setDiagnosticable(filterDiagnosticable);
            finalDiagnosticable = correctLocationDiagnosticable;
        }

        /**
         * A primary file is shifted back by the preamble: with preambleLines 2 and preambleLength
         * 4 the deltas are -2 and -4; a non-primary file gets 0 and 0. The same deltas go to all
         * three chains.
         */
        public void initArduinoInclusions(boolean isPrimary, int preambleLines, int preambleLength) {
            int lineOffset = 0;
            int offsetDelta = 0;
            if (isPrimary) {
                lineOffset = -preambleLines;
                offsetDelta = -preambleLength;
            }
            correctLocationTokenizable.setLineDelta(lineOffset);
            correctLocationTokenizable.setOffsetDelta(offsetDelta);

            correctLocationIndexable.setLineDelta(lineOffset);
            correctLocationIndexable.setOffsetDelta(offsetDelta);

            correctLocationDiagnosticable.setLineDelta(lineOffset);
            correctLocationDiagnosticable.setOffsetDelta(offsetDelta);
        }

        /**
         * Keeps the unit and resolved includes, dropping only the results derived from a unit.
         */
        public void clear() {
            entities = null;
            tokens = null;
            hlTokens = null;
            diagnostics = null;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isStateSet(){
        return this.stateSet;
    }

    /**
     * The new state brings its own data map and file data; createClangWrapper relinks that data to
     * a wrapper.
     */
    public void setState(State state) {
        this.state = state;
        this.stateSet = true;
    }

    /**
     * Loads the library, creates the wrapper and turns on crash recovery before relinking every
     * stored file data.
     */
    public void createClangWrapper() {
        clang_wrapper.load(state.clang_path);
        clang = new clang_wrapper();
        clang_wrapper.toggleCrashRecovery(true);
        // relink restored file data to the new wrapper
        for (SourceFileData sfData : state.data.values()) {
            sfData.link(clang);
        }
    }

    /**
     * Tokenizes a parsed unit; the parse callback runs it synchronously and its callback stores
     * the tokens.
     */
    private class TokenizeWorker extends Worker {

        private TranslationUnit unit;
        private Document file;
        private String filename;
        private Token[] tokens;
        private String source;

        private TranslationUnit getUnit() {
            return unit;
        }

        private String getFilename() {
            return filename;
        }

        private Document getFile() {
            return file;
        }

        private Token[] getTokens() {
            return tokens;
        }

        public TokenizeWorker(TranslationUnit unit, Document file, String filename, String source) {
            this.unit = unit;
            this.file = file;
            this.filename = filename;
            this.source = source;
        }

        @Override
        protected void execute() {
            // do nothing if parsing run
            if (isParsing()) {
                LOG.error("exiting tokenize worker as parseWorker is not null");
                return;
            }

            SourceFileData sfData = state.data.get(file);

            LOG.error("tokenize()");
            // The UTF correction needs the exact text clang saw, preamble included, before
            // tokenize is called.
            sfData.correctLocationUtfTokenizable.setSource(this.source);
            this.tokens = sfData.finalTokenizable.tokenize(unit, file.getFileName());
            LOG.error("tokenize() done: {} tokens", tokens.length);
        }
    }

    /**
     * Parses or reparses one document. It first resolves include folders by inclusion mode, waits
     * for the other workers, then parses; in ARDUINO and
     * PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED modes it parses again from scratch when clang
     * reports a changed include set.
     */
    private class ParseWorker extends Worker {

        public Document getFile() {
            return file;
        }

        private Document file;
        private TranslationUnit unit;
        private Index index;
        private String filename;
        private UnsavedFile[] unsavedFiles;

        private String[] includeFlags;
        private List<String> includes;
        private List<String> folderIncludes;

        private String getFilename() {
            return filename;
        }

        private UnsavedFile[] getUnsavedFiles() {
            return unsavedFiles;
        }

        public TranslationUnit getUnit() {
            return unit;
        }

        private List<String> getIncludes() {
            return includes;
        }

        private List<String> getFolderIncludes() {
            return folderIncludes;
        }

        @Override
        protected void execute() {
            // A worker cancelled while queued does no work.
            if (cancelled.get()) {
                return;
            }

            SourceFileData sfData =  state.data.get(file);

            // resolve inclusions
            if (state.inclusionMode == InclusionMode.ALL) {
                // folderIncludes = resolved lib folders
                if (state.libFolders != null) {
                    includes = new ArrayList<String>(state.libFolders);
                }
                // With libFolders unset, includes falls back to an empty list so resolveLibFolders
                // receives a list.
                if (this.includes == null) {
                    this.includes = Collections.emptyList();
                }
                this.folderIncludes = resolveLibFolders(this.includes);
            } else if (state.inclusionMode != InclusionMode.ARDUINO
                    && state.inclusionMode != InclusionMode.PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED) {
                // nothing to resolve
                includes = Collections.emptyList();
                folderIncludes = Collections.emptyList();
            } else {
                // reuse previous resolve
                includes = sfData.fileInclusions;
                if (this.includes == null) {
                    includes = Collections.emptyList();
                }
                folderIncludes = sfData.folderInclusions;
                if (this.folderIncludes == null) {
                    folderIncludes = Collections.emptyList();
                }
            }

            // The first flags use the reused or resolved folders; they may change after the
            // include check below.
            includeFlags = buildArgs(file, folderIncludes);

            // wait while other workers are running
            while (isTokenizing() || isDiagnosing() || isIndexing()) {
                // Polls every 10 ms and stops as soon as this worker is cancelled, so a newer
                // scheduleParse is not held up.
                SystemClock.sleep(10);
                if (cancelled.get()) {
                    return;
                }
                LOG.error("waiting for workers");
            }

            // Without a unit this is a full parse; one failed attempt is retried after 100 ms, and
            // only the first attempt is guarded by the try block.
            if (unit == null) {
                LOG.error("parseTranslationUnit()");
                try {
                    unit = clang_wrapper
                            .parseTranslationUnit(index, filename, includeFlags, unsavedFiles,
                                    parseOptions());
                } catch (Throwable e) {
                    e.printStackTrace();
                    LOG.error("failed to parse", e);
                }

                if (unit != null) {
                    LOG.error("parseTranslationUnit() done (#{})", unit.getPointer());
                } else {
                    LOG.error("parsing failed, trying again in 100 ms");
                    SystemClock.sleep(100);
                    unit = clang_wrapper
                            .parseTranslationUnit(index, filename, includeFlags, unsavedFiles,
                                    parseOptions());
                    if (unit == null) {
                        LOG.error("failed to parse again");
                    }
                }
            } else {
                LOG.error("reparseTranslationUnit()");
                // A reparse takes only the unsaved files; the include flags remain those of the
                // unit's original parse.
                clang_wrapper.reparseTranslationUnit(unit, unsavedFiles);
                LOG.error("reparseTranslationUnit() #{} done", unit.getPointer());
            }

            if (cancelled.get()) {
                return;
            }

            // Includes are checked only in the two modes that track them, and only when a unit
            // exists.
            if (unit != null && (state.inclusionMode == InclusionMode.ARDUINO ||
                    state.inclusionMode == InclusionMode.PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED)) {
                List<String> newIncludes = clang.getIncludes(unit, filename);
                // Constant inclusions are removed, so they never count as a change in the include
                // set.
                if (state.const_inclusions != null) {
                    for (String inc : state.const_inclusions){
                        newIncludes.remove(inc);
                    }
                }

                // An unchanged include set keeps the unit just parsed or reparsed.
                if (!sameItems(newIncludes, includes)) {
                    includes = newIncludes;
                    if (state.inclusionMode == InclusionMode.ARDUINO) {
                        // Only ARDUINO turns include names into lib folders; the other mode parses
                        // again with no extra folders.
                        folderIncludes = resolveLibFolders(includes);
                    } else {
                        folderIncludes = Collections.emptyList();
                    }

                    includeFlags = buildArgs(file, folderIncludes);
                    // parse from scratch with changed inclusions
                    sfData.clear();
                    // On a reparse the file data still holds the old unit, which completion reads
                    // under indexLock. The new unit is parsed first; then, under that lock, it
                    // replaces the old one on the file data and the old one is disposed.
                    TranslationUnit oldUnit = unit;
                    LOG.error("parseTranslationUnit() with changed inclusions");
                    unit = clang_wrapper
                            .parseTranslationUnit(index, filename, includeFlags, unsavedFiles,
                                    parseOptions());
                    LOG.error("parseTranslationUnit() done");
                    synchronized (indexLock) {
                        sfData.tu = unit;
                        clang_wrapper.dispose(oldUnit);
                    }
                }
            }
        }



        public ParseWorker(TranslationUnit unit, Document file, Index index, String filename,
                           UnsavedFile[] unsavedFiles) {
            this.unit = unit;
            this.file = file;
            this.index = index;
            this.filename = filename;
            this.unsavedFiles = unsavedFiles;
        }
    }

    /**
     * Reads diagnostics from a parsed unit through the file's diagnostic chain; started by the
     * parse callback when automatic diagnostics are on.
     */
    private class DiagnosticsWorker extends Worker {

        private TranslationUnit unit;
        private Document file;
        private String filename;
        private Diagnostic[] diagnostics;

        private Document getFile() {
            return file;
        }

        private Diagnostic[] getDiagnostics() {
            return diagnostics;
        }

        public DiagnosticsWorker(TranslationUnit unit, Document file, String filename) {
            this.unit = unit;
            this.file = file;
            this.filename = filename;
        }

        @Override
        protected void execute() {
            // do nothing if parsing run
            if (isParsing()) {
                LOG.error("exiting diagnostics worker as parseWorker is not null");
                return;
            }

            SourceFileData sfData = state.data.get(file);

            // The filename filter must be set before each call so that only entries for this file
            // remain.
            sfData.filterDiagnosticable.setFilename(filename);

            LOG.error("getDiagnostics()");
            this.diagnostics = sfData.finalDiagnosticable.getDiagnostics(unit);

            LOG.error("getDiagnostics() done: {}", this.diagnostics.length);
        }
    }

    /**
     * Indexes a parsed unit through the file's index chain; started by the parse callback when
     * automatic indexing is on.
     */
    private class IndexWorker extends Worker {
        private Document file;
        private TranslationUnit unit;
        private String filename;
        private List<? extends Entity> entities;

        private Document getFile() {
            return file;
        }

        private List<? extends Entity> getEntities() {
            return entities;
        }

        public IndexWorker(Document file, TranslationUnit unit, String filename) {
            this.file = file;
            this.unit = unit;
            this.filename = filename;
        }

        @Override
        protected void execute() {
            // do nothing if parsing run
            if (isParsing()) {
                LOG.error("exiting tokenize worker as parseWorker is not null");
                return;
            }

            // Holding indexLock keeps completion and the ParseWorker's unit swap from running
            // while the unit is indexed.
            synchronized (indexLock) {
                SourceFileData sfData = state.data.get(this.file);
                sfData.filterIndexable.setFilename(filename);
                LOG.error("indexSourceFile()");
                entities = sfData.finalIndexable.indexTranslationUnit(state.index, unit, 0, filename);
                LOG.error("indexSourceFile() done: {}", entities.size());
            }
        }
    }
}
