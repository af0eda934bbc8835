/*
 * Drives libclang for a code editor. Each document edit becomes a parse of a preamble-prefixed
 * copy of the text, and a successful parse then runs tokenizing, diagnostics and indexing in turn
 * on the callback's thread. Results are cached per document in a SourceFileData inside the State
 * map, which is also what gets saved and restored. They are served back as highlight spans, block
 * and bracket matches, completions and listener callbacks. init() must run first, because it loads
 * the native libraries, creates the shared index and builds the wrapper that every cached chain is
 * linked to.
 */
package name.mivitec.clang;

import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.android.ui.editor.HighlightToken;
import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.android.ui.editor.Highlighter;
import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.highlight.CommentHighlighter;
import name.mivitec.clang.highlight.KeywordHighlighter;
import name.mivitec.clang.highlight.LiteralHighlighter;
import name.mivitec.clang.highlight.NumericTokenHighlighter;
import name.mivitec.clang.highlight.OperatorHighlighter;
import name.mivitec.clang.highlight.PreprocessorHighlighter;
import name.mivitec.clang.highlight.TokenRule;
import name.mivitec.clang.highlight.TypeHighlighter;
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
 * One instance serves the editor as selection listener, highlighter and document change listener
 * at once, and all three roles work from the same currentFile and currentData.
 */
public class SmartEngine implements CodeEditText.SelectionChangeListener,
        Highlighter, Document.ChangeListener {

    private static final Logger logger = LoggerFactory.getLogger("SmartEngine");

    /**
     * Each listener is set under its own lock: entities under indexLock, highlights under
     * tokenizeLock, diagnostics under diagnosticsLock. The block listener is set without any lock
     * and is only read from onSelectionChanged.
     */
    private BlockListener blockListener;
    private EntityListener entityListener;
    private DiagnosticListener diagnosticsListener;
    private HighlightListener highlightListener;

    /**
     * Chosen by setCurrentFile on every edit. createData, tokenize, getLevel, onSelectionChanged
     * and notifyListeners read it, and currentData holds its entry from state.data.
     */
    private Document currentFile;
    private SourceFileData currentData;

    /**
     * Built by updatePreamble as prefix followed by const_prefix and put in front of every
     * document's text by createUnsavedFile, so clang sees positions moved by preambleLines lines
     * and preambleLength characters.
     */
    private String preamble;
    private int preambleLines;
    private int preambleLength;
    /**
     * Built in relinkData. Every SourceFileData chain ends in it, so replacing it means relinking
     * all cached data.
     */
    private clang_wrapper clangWrapper;

    /**
     * Holds the running parse or, while one runs, the newest waiting one; null means no parse is
     * pending. Read and written under parseLock.
     */
    private ParseWorker parseWorker;
    private Object parseLock = new Object();

    private TokenizeWorker tokenizeWorker;
    private DiagnosticsWorker diagnosticsWorker;
    private IndexWorker indexWorker;

    /**
     * Runs when a ParseWorker ends. On success it stores the results and then runs the tokenizer,
     * followed by diagnostics and indexing when enabled. On cancellation or failure it starts any
     * newer worker left waiting in the parseWorker field.
     */
    private WorkerThread.Callback parseCallback = new WorkerThread.Callback() {
        @Override
        public void onFinished(WorkerThread worker, boolean cancelled) {

            logger.error("parse callback invoked");

            ParseWorker parseWorker = (ParseWorker) worker;

            // Cached results are cleared first in every case, so a failed or cancelled parse
            // leaves no tokens, entities or diagnostics from the old text behind.
            SourceFileData data = state.data_get(parseWorker.getSourceFile());
            data.clear();

            // получить то что получилось и обработать
            if (parseWorker.unit != null) {
                // The unit is stored whenever the worker produced one, cancelled or not. The write
                // happens under the map's monitor, the lock that data_get and removeData also
                // take.
                synchronized (state.data) {
                    data.tu = parseWorker.getUnit();
                }
            }

            if (!cancelled && parseWorker.getUnit() != null) {

                synchronized (parseLock) {
                    SmartEngine.this.parseWorker = null;
                }

                // The inclusions this parse settled on are kept so that the next parse in ARDUINO
                // or PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED mode starts from them.
                data.fileInclusions = parseWorker.getFileInclusions();
                data.folderInclusions = parseWorker.getFolderInclusions();

                // getAndSet(null) hands the runnable out once: it runs after this successful parse
                // and before tokenizing. A later parse finds nothing unless setPendingRunnable was
                // called again.
                Runnable pendingRunnable = pendingRunnable_.getAndSet(null);
                if (pendingRunnable != null) {
                    pendingRunnable.run();
                }

                // An older tokenize run still marked as active is told to finish before the field
                // is pointed at the new worker.
                if (isTokenizing()) {
                    logger.error("cancelling tokenizeWorker");
                    tokenizeWorker.finish();
                }

                // start tokenizing
                TokenizeWorker tokenizeWorker = new TokenizeWorker(parseWorker.getUnit(), parseWorker.getSourceFile(), parseWorker.getFileName(),
                        parseWorker.getUnsavedFiles()[0].getSource());
                // The tokenizer gets the text of the first unsaved file. getUnsavedFiles always
                // puts the edited document first, so this is the preamble plus program text, with
                // non-ASCII characters already replaced by spaces.
                tokenizeWorker.setListener(tokenizeCallback);

                synchronized (tokenizeLock) {
                    SmartEngine.this.tokenizeWorker = tokenizeWorker;
                }

                logger.error("starting tokenize worker");
                tokenizeWorker.setPriority(priority_.get());
                // The worker is called with run(), not start(), and diagnostics and indexing
                // follow with async false. All three therefore execute one after another on the
                // thread delivering this callback, each with the unit this parse produced.
                tokenizeWorker.run();

                if (state.getAutoDiagnostics()) {
                    startDiagnosticsWorker(tokenizeWorker.getUnit(), tokenizeWorker.getSourceFile(), tokenizeWorker.getFileName(), false);
                }

                if (state.getAutoIndex()) {
                    startIndexWorker(parseWorker.getSourceFile(), parseWorker.getUnit(), parseWorker.getFileName(), false);
                }

            } else {
                logger.error("parseWorker cancelled " + parseWorker);

                // Reached when the worker was cancelled or produced no unit. A different worker
                // stored meanwhile is started now at the current priority; it was built from the
                // tu the document had when that edit arrived.
                synchronized (parseLock) {
                    // выясняем, был ли ещё пендинг
                    if (SmartEngine.this.parseWorker != null && SmartEngine.this.parseWorker != parseWorker) {
                        logger.error("start suspended parseWorker " + SmartEngine.this.parseWorker);

                        // запускаем пендинг
                        SmartEngine.this.parseWorker.setPriority(priority_.get());
                        SmartEngine.this.parseWorker.start();
                    } else {
                        // nothing waits: the next edit starts its worker at once
                        SmartEngine.this.parseWorker = null;
                    }
                }
            }
        }
    };

    /**
     * Thread priority applied to workers started with start(). It is read at each start, so
     * setPriority affects only workers started afterwards.
     */
    private AtomicInteger priority_ = new AtomicInteger(Thread.NORM_PRIORITY);

    /**
     * Holds at most one runnable; setPendingRunnable overwrites it and the successful-parse branch
     * takes it out.
     */
    private AtomicReference<Runnable> pendingRunnable_ = new AtomicReference<Runnable>();

    /**
     * An entry can exist while its tu is null, so true here does not mean a parsed unit is
     * available.
     */
    public boolean hasData(Document source) {
        return state.data_containsKey(source);
    }

    /**
     * Per-document cache: three wrapper chains (tokenize, index, diagnose), the latest unit, and
     * what the workers produced from it. The chain entry points are transient, so a deserialized
     * instance needs link() before any worker uses it.
     */
    public static class SourceFileData implements Serializable {

        /**
         * The -I folders used by the last parse of this document; ParseWorker starts from them in
         * the two inclusion-tracking modes.
         */
        List<String> folderInclusions;

        // функции

        private CorrectLocationTokenizable correctLocationTokenizable;
        private CorrectLocationUtfTokenizable correctLocationUtfTokenizable;
        private OpenCloseTokenizableWrapper bracketsWrapper;
        private OpenCloseTokenizableWrapper blocksWrapper;

        private transient Tokenizer finalTokenizable;

        private FilenameFilterIndexable filterIndexable;
        private CorrectLocationIndexable correctLocationIndexable;
        private ParentChildIndexable parentChildIndexable;

        private transient Indexable finalIndexable;

        private FilenameFilterDiagnosticable filterDiagnosticable;
        private CorrectLocationDiagnosticable correctLocationDiagnosticable;
        private transient Diagnosticable finalDiagnosticable;

        // инклюды, полученные при компиляции
        List<String> fileInclusions;

        // данные
        TranslationUnit tu;
        Token[] tokens;
        List<HighlightToken> hlTokens;

        List<? extends Entity> entities;

        Diagnostic[] diagnostics;

        /**
         * Each wrapper is given the next inner one through its setter, and the outermost becomes
         * the entry point. Tokens: clang, location shift, UTF correction, blocks, brackets. Index:
         * clang, filename filter, location shift, parent/child. Diagnostics: clang, filename
         * filter, location shift. alloc() must have run first.
         */
        public void link(clang_wrapper clangWrapper) {
            // токенизаторы
            correctLocationTokenizable.setTokenizable(clangWrapper);
            correctLocationUtfTokenizable.setTokenizable(correctLocationTokenizable);
            blocksWrapper.setTokenizable(correctLocationUtfTokenizable);
            bracketsWrapper.setTokenizable(blocksWrapper);
            finalTokenizable = bracketsWrapper;

            // индексаторы
            filterIndexable.setIndexable(clangWrapper);
            correctLocationIndexable.setIndexable(filterIndexable);
            parentChildIndexable.setIndexable(correctLocationIndexable);
            finalIndexable = parentChildIndexable;

            // процессоры диагностики
            filterDiagnosticable.setDiagnosticable(clangWrapper);
            correctLocationDiagnosticable.setDiagnosticable(filterDiagnosticable);
            finalDiagnosticable = correctLocationDiagnosticable;
        }

        /**
         * Creates fresh wrappers, so any block or bracket state held by earlier ones is dropped.
         * Blocks are tracked with braces and flag true, brackets with parentheses and flag false.
         */
        private void alloc() {
            // функции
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
         * A primary document gets the preamble sizes as negative deltas on all three location
         * wrappers; others get 0 and 0. For example, a 2-line, 30-character preamble gives -2 and
         * -30. The deltas are copied into the wrappers, so a changed preamble needs another call.
         */
        public void initArduinoInclusions(boolean primary, int preambleLines, int preambleLength) {
            int lineDelta = primary ? -preambleLines : 0;
            int offsetDelta = primary ? -preambleLength : 0;

            correctLocationTokenizable.setLineDelta(lineDelta);
            correctLocationTokenizable.setOffsetDelta(offsetDelta);

            correctLocationIndexable.setLineDelta(lineDelta);
            correctLocationIndexable.setOffsetDelta(offsetDelta);

            correctLocationDiagnosticable.setLineDelta(lineDelta);
            correctLocationDiagnosticable.setOffsetDelta(offsetDelta);
        }

        /**
         * Drops derived results but keeps tu, the inclusion lists and the chains, so a later parse
         * can reparse the existing unit.
         */
        public void clear() {
            entities = null;
            tokens = null;
            hlTokens = null;
            diagnostics = null;
        }
    }

    /**
     * Chooses where a parse's -I folders come from (see ParseWorker.doWork). ARDUINO and
     * PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED start from the previous parse's findings and
     * parse again when clang reports different includes. ALL uses every configured library, and
     * NOTHING uses none.
     */
    public enum InclusionMode {
        ARDUINO,
        ALL,
        PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED,
        NOTHING
    }

    /**
     * Everything that is saved and restored: clang location, argument lists, inclusion mode, the
     * per-document map and the native index handle. Map access goes through the data_* helpers,
     * which lock on the map itself.
     */
    public static class State implements Serializable {

        private boolean isInit;

        private File clang_path;
        private File libFolder; // папка библиотек Arduino
        private List<String> libFolders; //список используемых библиотек
        /**
         * Appended after prefix when updatePreamble builds the preamble.
         */
        private String const_prefix;
        private String prefix;
        /**
         * Names subtracted from the includes clang reports before they are compared, so these
         * never cause a second parse.
         */
        private String[] const_inclusions;
        /**
         * Folders passed as -I ahead of all derived library folders.
         */
        private List<String> inclusions;
        private List<String> linkInclusions;
        private List<String> linkLibraries;
        /**
         * Appended last to every argument array. buildArguments calls addAll on it without a null
         * check, so it must be set before the first parse.
         */
        private List<String> cmdLineArguments;
        private InclusionMode inclusionMode;
        /**
         * The key comparison is whatever the MapFactory's map uses; with IdentityMapFactory, two
         * equal but distinct documents get separate entries.
         */
        private Map<Document, SourceFileData> data;
        /**
         * Native index created in initClang, shared by every parse, and released in disposeAll.
         */
        private Index index;
        private boolean autoDiagnostics;
        private boolean autoIndex;

        /**
         * Every data_* helper holds the map's monitor, the same one removeData and parseCallback
         * lock on, so worker and UI threads never interleave inside the map.
         */
        public SourceFileData data_get(Document source) {
            synchronized (data) {
                logger.debug("get for " + source + " in thread " + Thread.currentThread());
                return data.get(source);
            }
        }

        public void data_put(Document source, SourceFileData st) {
            synchronized (data) {
                logger.debug("put " + st + " for " + source + " in thread " + Thread.currentThread());
                data.put(source, st);
            }
        }

        public void data_remove(Document source) {
            synchronized (data) {
                data.remove(source);
            }
        }

        public boolean data_containsKey(Document source) {
            synchronized (data) {
                return data.containsKey(source);
            }
        }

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

        public void setLibFolders(List<String> librariesUsed) {
            this.libFolders = librariesUsed;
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

        public void setInit(boolean isInit) {
            this.isInit = isInit;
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
     * Replaced as a whole by setState. Every member reads through this field, so a swap takes
     * effect on the next access.
     */
    private State state;

    /**
     * Lets the caller choose the map behind State.data. The constructor creates it once; a
     * restored State brings its own map.
     */
    public static interface MapFactory {
        Map create();
    }

    /**
     * Compares keys by reference (==), which matches getUnsavedFiles, where the current document
     * is also skipped by reference.
     */
    public static class IdentityMapFactory implements MapFactory {
        @Override
        public Map create() {
            return new IdentityHashMap();
        }
    }

    private MapFactory factory;
    private boolean stateLoaded;

    /**
     * Detaches a document's cache so it can be reattached later through putData. removeData
     * disposes the native unit and drops the entry, and tu is nulled so the returned object never
     * refers to the freed unit. It throws when the document has no entry, and an entry whose tu
     * was already null stays in the map.
     */
    public Object releaseData(Document source) {
        SourceFileData data = state.data_get(source);
        removeData(source);
        data.tu = null;
        return data;
    }

    /**
     * Reattaches an object obtained from releaseData; the cast fails for anything else. With tu
     * null, the next edit of that document parses from scratch.
     */
    public void putData(Document source, Object data) {
        SourceFileData sf_data = (SourceFileData)data;
        state.data_put(source, sf_data);
    }

    /**
     * The document must already have an entry, or the field access throws.
     */
    public boolean hasTranslationUnit(Document source) {
        SourceFileData data = state.data_get(source);
        return data.tu != null;
    }

    /**
     * Defaults: ARDUINO inclusion mode, automatic diagnostics and indexing on, and no restored
     * state yet.
     */
    public SmartEngine(MapFactory factory) {
        this.factory = factory;

        state = new State();

        state.inclusionMode = InclusionMode.ARDUINO;

        state.data = factory.create();

        // этим флагом помечаем, что состояние не восстановлено
        this.state.isInit = false;
        state.autoDiagnostics = true;
        state.autoIndex = true;

        this.stateLoaded = false;
    }

    /**
     * Taking indexLock makes the swap wait for any indexing, completion or unit replacement in
     * progress.
     */
    public void setEntityListener(EntityListener entityListener) {
        synchronized (indexLock) {
            this.entityListener = entityListener;
        }
    }

    /**
     * Taking tokenizeLock means the listener cannot change while tokenizeCallback is delivering
     * highlights.
     */
    public void setHighlightListener(HighlightListener highlightListener) {
        synchronized (tokenizeLock) {
            this.highlightListener = highlightListener;
        }
    }

    public void setBlockListener(BlockListener blockListener) {
        this.blockListener = blockListener;
    }

    public void setDiagnosticsListener(DiagnosticListener diagnosticsListener) {
        synchronized (diagnosticsLock) {
            this.diagnosticsListener = diagnosticsListener;
        }
    }

    /**
     * Does the native setup once per init/dispose cycle: it loads the libraries, creates the index
     * and relinks every cached chain to a new wrapper. Any Throwable leaves isInit false and
     * returns false, so init can be retried. When isInit is already true, including in a restored
     * State, it returns true without doing anything.
     */
    public boolean init() {

        boolean res = true;

        if (!this.state.isInit) {
            try {
                initClang();

                // reinit
                relinkData();

                this.state.isInit = true;
            } catch (Throwable ex) {
                res = false;
            }
        }

        return res;
    }

    /**
     * The extraction flag is true only below API level 23 (Build.VERSION_CODES.M).
     */
    private static void prepareLibrary(File clangFolder) {
        boolean solibsExtracted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        clang_wrapper.loadLibraries(clangFolder, solibsExtracted);
    }

    private void initClang() {
        prepareLibrary(state.clang_path);

        // создаём индекс
        this.state.index = clang_wrapper.createIndex(false);
        logger.error("created index (#{})", state.index.getPointer());
    }

    /**
     * Does nothing unless init succeeded, so calling it twice is harmless.
     */
    public void dispose() {
        if (this.state.isInit) {
            logger.warn("dispose from release");

            disposeAll();

            this.state.isInit = false;
        }
    }

    /**
     * Only when the document has a unit does this dispose it, drop the entry and return true;
     * entries with a null tu stay and false is returned. The outer lock is the same monitor that
     * data_get and data_remove take, and Java lets it be re-entered, so lookup and removal happen
     * as one step.
     */
    public boolean removeData(Document source) {
        logger.error("remove for {}", source);

        synchronized (state.data) {
            SourceFileData data = state.data_get(source);
            boolean res;
            if (data != null && data.tu != null) {
                logger.error("dispose tu (#{})", data.tu.getPointer());
                clang_wrapper.dispose(data.tu);
                state.data_remove(source);
                res = true;
            } else {
                logger.error("tu not found for {}", source);
                res = false;
            }

            return res;
        }
    }

    /**
     * The keys are copied first because removeData deletes entries from the map being iterated.
     */
    private void disposeAll() {
        // обработка отключений файлов
        Set<Document> set = new HashSet(state.data.keySet());
        for (Document source : set) {
            removeData(source);
        }
        set.clear();

        if (this.state.index != null) {
            logger.error("dispose index (#{})", this.state.index.getPointer());
            clang_wrapper.dispose(this.state.index);
            this.state.index = null;
        }

        state.isInit = false;
    }

    /**
     * Runs on the caller's thread; the parse itself is handed off to a worker by
     * processSourceFileChanged.
     */
    @Override
    public void onDocumentChanged(final Document source) {
        logger.debug("onChanged(isourcefile) in thread " + Thread.currentThread());

        processSourceFileChanged(source);
    }

    /**
     * Unlike dispose, this also forgets the current document, so the next edit goes through
     * setCurrentFile's lookup again.
     */
    public void clear() {
        if (this.state.isInit) {
            logger.warn("dispose from clear");

            disposeAll();

            currentFile = null;
            currentData = null;
        }
    }

    // completion context flags
    public List<CompletionResult> completeAt(Document source, Point point) {
        return complete(source, point, 3123);
    }

    public List<CompletionResult> completeMember(Document source, Point point) {
        return complete(source, point, 3155);
    }

    public List<CompletionResult> completeFunction(Document source, Point point) {
        return complete(source, point, 1060723);
    }

    private List<CompletionResult> complete(Document source, Point point, int flags) {

        synchronized (indexLock) {
            // Получаем координаты курсора
            int line = point.x + preambleLines;
            int column = point.y;

            return completeInternal(source, line, column, flags);
        }
    }

    /**
     * Sends fresh unsaved copies of every known document, the current one first, so clang
     * completes against the editor text. Throws when the document has no entry.
     */
    private List<CompletionResult> completeInternal(Document source, int line, int column, int flags) {
        SourceFileData data = state.data_get(source);
        TranslationUnit tu = data.tu;
        UnsavedFile unsavedFile = createUnsavedFile(source);

        List<UnsavedFile> unsavedFiles = getUnsavedFiles(source, unsavedFile);

        return clangWrapper.complete(tu, unsavedFile.getFilename(), line, column, unsavedFiles.toArray(new UnsavedFile[unsavedFiles.size()]), flags, true);
    }

    /**
     * Counts newlines, which is how far the document's first line moves down. "a\nb\n" gives 2
     * lines and 4 characters; "a\nb" gives 1 line and 3 characters, because the text then starts
     * on the preamble's last line. Cached deltas stay as they were until initArduinoInclusions
     * runs again.
     */
    public void updatePreamble() {

        StringBuilder sb = new StringBuilder();
        if (state.prefix != null) {
            sb.append(state.prefix);
        }

        if (state.const_prefix != null) {
            sb.append(state.const_prefix);
        }

        preamble = sb.toString();
        preambleLength = preamble.length();

        // определяем число строк в прелюдии
        int count = 0;
        for (int i = 0; i < preambleLength; i++) {
            if (preamble.charAt(i) == '\n') {
                count++;
            }
        }
        preambleLines = count;
    }

    /**
     * True while a parse runs or waits. The tokenize, index and diagnostics workers check it and
     * return early when it is set.
     */
    public boolean isParsing() {
        synchronized (parseLock) {
            return parseWorker != null;
        }
    }

    public void setPriority(int priority) {
        this.priority_.set(priority);
    }

    /**
     * The field is assigned before running, so isIndexing reports the worker from then on. With
     * async false, run() executes on the caller's thread; with true, the worker gets its own
     * thread at priority_.
     */
    private void startIndexWorker(Document source, TranslationUnit tu, String fullFileName, boolean async) {

        indexWorker = new IndexWorker(source, tu, fullFileName);
        indexWorker.setListener(indexCallback);

        logger.error("starting indexing worker");

        if (async) {
            indexWorker.setPriority(priority_.get());
            indexWorker.start();
        } else {
            indexWorker.run();
        }
    }

    /**
     * True while any of the four kinds of worker is still registered; each field is cleared by its
     * callback.
     */
    public boolean isBusy() {
        return isParsing() || isTokenizing() || isDiagnosing() || isIndexing();
    }

    /**
     * Only the newest runnable is kept. It runs once, after the next parse that is neither
     * cancelled nor unit-less.
     */
    public void setPendingRunnable(Runnable runnable) {
        pendingRunnable_.set(runnable);
    }

    /**
     * The worker is stored under diagnosticsLock before it runs, so isDiagnosing, and with it a
     * waiting ParseWorker, sees it from the moment it exists.
     */
    private void startDiagnosticsWorker(TranslationUnit tu, Document source, String fileName, boolean async) {
        DiagnosticsWorker worker = new DiagnosticsWorker(tu, source, fileName);
        worker.setListener(diagnosticsCallback);

        synchronized (diagnosticsLock) {
            diagnosticsWorker = worker;
        }

        logger.error("starting diagnostics worker");

        if (async) {
            worker.setPriority(priority_.get());
            worker.start();
        } else {
            worker.run();
        }
    }

    public static int getParseFlags() {
        int flags = 0x01 | 0x02 | 0x04;
        return flags;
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
     * Gives each clang token exactly one span with the token's own offsets. The first rule in
     * tokenRules order that matches decides the kind, so a token several rules accept gets the
     * earliest one's kind; a token no rule accepts gets UNKNOWN. Null input yields an empty list.
     */
    public static List<HighlightToken> toHighlightTokens(Token[] tokens) {
        List<HighlightToken> hlTokens = new ArrayList<HighlightToken>();
        if (tokens != null) {
            for (int i = 0; i < tokens.length; i++) {
                HighlightTokenKind highlightKind = null;
                TokenRule rule = findRule(tokens, i);
                if (rule != null) {
                    highlightKind = rule.getHighlightKind(tokens, i);
                } else {
                    highlightKind = HighlightTokenKind.UNKNOWN;
                }

                HighlightToken hlToken = new HighlightToken(tokens[i].getLocation().getOffset(), tokens[i].getLocation().getEnd(), highlightKind);
                hlTokens.add(hlToken);
            }
        }
        return hlTokens;
    }

    /**
     * Runs on the caller's thread and only prepares and hands off work. It selects the document,
     * resets its location deltas and builds unsaved copies of all known documents. It then queues
     * a ParseWorker built from the document's current tu: null means a fresh parse, otherwise a
     * reparse.
     */
    public void processSourceFileChanged(Document source) {
        logger.debug("processSourceFileChanged() for " + source);

        try {
            // An interrupt during the one-millisecond sleep is swallowed and processing continues.
            Thread.sleep(1);
        } catch (InterruptedException ex) {
        }

        setCurrentFile(source);
        // Passes true for whichever document is edited, so its deltas are set from the current
        // preamble on every change.
        currentData.initArduinoInclusions(true, preambleLines, preambleLength);

        UnsavedFile unsavedFile = createUnsavedFile(source);
        List<UnsavedFile> unsavedFiles = getUnsavedFiles(source, unsavedFile);

        synchronized (parseLock) {
            // An active parse is told to finish, and the new worker is only stored; the finishing
            // worker's callback starts it. When nothing was parsing, it starts here.
            boolean wasParsing = parseWorker != null;
            if (wasParsing) {
                logger.error("cancelling current parseWorker " + parseWorker);
                parseWorker.finish();
            }

            UnsavedFile[] files = unsavedFiles.toArray(new UnsavedFile[unsavedFiles.size()]);
            ParseWorker worker = new ParseWorker(currentData.tu, source, state.index, unsavedFile.getFilename(), files);
            worker.setListener(parseCallback);
            // MAX_PRIORITY is overwritten with priority_ at both places that start the worker.
            worker.setPriority(Thread.MAX_PRIORITY);
            logger.error("created parseWorker " + worker);

            synchronized (parseLock) {
                parseWorker = worker;
            }

            // a running parse worker starts the waiting one when it finishes
            if (!wasParsing) {
                logger.error("starting parseWorker " + parseWorker);
                worker.setPriority(priority_.get());
                worker.start();
            } else {
                logger.error("saved waiting parseWorker");
            }
        }
    }

    /**
     * Holds a unit and the text it came from. doWork fills tokens, which tokenizeCallback stores.
     * When a parse is queued or running, doWork returns at once and tokens stay null.
     */
    private class TokenizeWorker extends WorkerThread {

        private Document source;
        private String fileName;
        private TranslationUnit unit;
        private String sourceText;
        private Token[] tokens;

        private Document getSourceFile() {
            return source;
        }

        private Token[] getTokens() {
            return tokens;
        }

        private TranslationUnit getUnit() {
            return unit;
        }

        private String getFileName() {
            return fileName;
        }

        public TokenizeWorker(TranslationUnit tu, Document source, String fileName, String sourceText) {
            this.unit = tu;
            this.source = source;
            this.fileName = fileName;
            this.sourceText = sourceText;

            setName("TokenizeWorker for tu #" + tu.getPointer());
        }

        @Override
        protected void doWork() {
            if (isParsing()) {
                logger.error("exiting tokenize worker as parseWorker is not null");
                return;
            }

            SourceFileData data = state.data_get(source);

            // токенизируем
            logger.error("tokenize()");

            // используем корректный токенизатор
            data.correctLocationUtfTokenizable.setSource(sourceText);
            // The UTF wrapper is given the exact text clang parsed before the chain is asked to
            // tokenize; the file title passed along names which file's tokens are wanted.
            this.tokens = data.finalTokenizable.tokenize(this.unit, source.getFileTitle());

            logger.error("tokenize() done: {} tokens", this.tokens.length);
        }
    }

    /**
     * Indexing runs under indexLock, so completion, entity-listener changes and unit replacement
     * wait while it runs. The filename filter is set to this parse's main file first.
     */
    private class IndexWorker extends WorkerThread {

        private Document source;
        private String fileName;
        private TranslationUnit unit;
        private List<? extends Entity> entities;

        private Document getSourceFile() {
            return source;
        }

        private List<? extends Entity> getEntities() {
            return entities;
        }

        public IndexWorker(Document source, TranslationUnit unit, String fileName) {
            this.source = source;
            this.unit = unit;
            this.fileName = fileName;

            setName("IndexWorker for tu #" + unit.getPointer());
        }

        @Override
        protected void doWork() {
            if (isParsing()) {
                logger.error("exiting tokenize worker as parseWorker is not null");
                return;
            }

            synchronized (indexLock) {
                SourceFileData data = state.data_get(source);

                // используем фильтр файлов
                data.filterIndexable.setFilename(fileName);

                // запускаем основную индексацию
                logger.error("indexSourceFile()");

                entities = data.finalIndexable.indexTranslationUnit(state.index, unit, 0, fileName);

                logger.error("indexSourceFile() done: {}", entities.size());
            }
        }
    }

    /**
     * Like IndexWorker, but it collects diagnostics through the filtered, location-shifted chain
     * and does not hold indexLock. It returns early while a parse is pending.
     */
    private class DiagnosticsWorker extends WorkerThread {

        private Document source;
        private String fileName;
        private TranslationUnit unit;
        private Diagnostic[] diagnostics;

        private Document getSourceFile() {
            return source;
        }

        private Diagnostic[] getDiagnostics() {
            return diagnostics;
        }

        public DiagnosticsWorker(TranslationUnit unit, Document source, String fileName) {
            this.source = source;
            this.unit = unit;
            this.fileName = fileName;

            setName("DiagnosticsWorker for tu #" + unit.getPointer());
        }

        @Override
        protected void doWork() {
            if (isParsing()) {
                logger.error("exiting diagnostics worker as parseWorker is not null");
                return;
            }

            SourceFileData data = state.data_get(source);

            // используем фильтр файлов
            data.filterDiagnosticable.setFilename(fileName);

            // запускаем основную диагностику
            logger.error("getDiagnostics()");

            this.diagnostics = data.finalDiagnosticable.getDiagnostics(this.unit);

            logger.error("getDiagnostics() done: {}", this.diagnostics.length);
        }
    }

    /**
     * Created with the document's last unit. doWork picks the include folders, waits for the other
     * workers to clear, then parses or reparses. In the two inclusion-tracking modes it parses
     * once more when clang reports different includes. parseCallback reads back unit and both
     * inclusion lists.
     */
    private class ParseWorker extends WorkerThread {
        private Document source;

        private Index index;
        private String fileName;
        private List<String> fileInclusions;
        private List<String> folderInclusions;
        private UnsavedFile[] unsavedFiles;
        private String[] args;
        private TranslationUnit unit;

        public Document getSourceFile() {
            return source;
        }

        private String getFileName() {
            return fileName;
        }

        private UnsavedFile[] getUnsavedFiles() {
            return unsavedFiles;
        }

        public TranslationUnit getUnit() {
            return unit;
        }

        private List<String> getFileInclusions() {
            return fileInclusions;
        }

        private List<String> getFolderInclusions() {
            return folderInclusions;
        }

        public ParseWorker(TranslationUnit unit, Document source, Index index, String fileName, UnsavedFile[] unsavedFiles) {
            this.unit = unit;

            this.source = source;
            this.index = index;
            this.fileName = fileName;
            this.unsavedFiles = unsavedFiles;

            if (unit != null) {
                setName("ParseWorker for tu #" + unit.getPointer());
            } else {
                setName("ParseWorker for file " + source.getFilePath());
            }
        }

        @Override
        protected void doWork() {
            // A worker told to finish before it began, such as one replaced while waiting, does no
            // work.
            if (finished.get()) {
                return;
            }

            SourceFileData data = state.data_get(source);

            // выясняем, какие нужно задать инклюды
            if (state.inclusionMode == InclusionMode.ALL) {
                // In ALL mode, state.libFolders is copied (empty when unset) and each entry is
                // expanded through buildLibraryIncludes.
                this.fileInclusions = state.libFolders != null ? new ArrayList(state.libFolders) : null;
                if (this.fileInclusions == null) {
                    this.fileInclusions = Collections.EMPTY_LIST;
                }

                folderInclusions = buildLibraryIncludes(fileInclusions);
            } else if (state.inclusionMode == InclusionMode.ARDUINO || state.inclusionMode == InclusionMode.PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED) {
                // The tracking modes reuse what the previous parse of this document found; a
                // document's first parse starts with no derived folders.
                fileInclusions = data.fileInclusions;
                if (fileInclusions == null) {
                    fileInclusions = Collections.EMPTY_LIST;
                }

                folderInclusions = data.folderInclusions;
                if (folderInclusions == null) {
                    folderInclusions = Collections.EMPTY_LIST;
                }
            } else {
                fileInclusions = Collections.EMPTY_LIST;
                folderInclusions = Collections.EMPTY_LIST;
            }

            // The arguments are built once here and rebuilt only if the inclusions change after
            // parsing.
            this.args = buildArguments(source, folderInclusions);

            // освобождаем токенизацию, диагностику и индексацию
            while (isTokenizing() || isDiagnosing() || isIndexing()) {
                // Polls every 10 ms until the tokenize, diagnostics and index fields are all
                // cleared, since those workers were handed this document's unit. A finish()
                // request ends both the wait and the parse.
                SystemClock.sleep(10);

                if (finished.get()) {
                    return;
                }

                logger.error("waiting for workers");
            }

            // парсим
            if (this.unit == null) {
                logger.error("parseTranslationUnit()");
                try {
                    // If the first attempt throws or returns null, one more attempt follows after
                    // 100 ms. A unit that is still null reaches parseCallback, which then takes
                    // its failure branch.
                    this.unit = clang_wrapper.parseTranslationUnit(this.index, fileName, this.args, this.unsavedFiles, getParseFlags());
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    logger.error("failed to parse", ex);
                }

                if (this.unit != null) {
                    logger.error("parseTranslationUnit() done (#{})", this.unit.getPointer());
                } else {
                    logger.error("parsing failed, trying again in 100 ms");
                    SystemClock.sleep(100);
                    this.unit = clang_wrapper.parseTranslationUnit(this.index, fileName, this.args, this.unsavedFiles, getParseFlags());
                    if (this.unit == null) {
                        logger.error("failed to parse again");
                    }
                }
            } else {
                logger.error("reparseTranslationUnit()");
                // An existing unit is reparsed in place with the new unsaved text. Changed folders
                // take effect only through the from-scratch parse below.
                clang_wrapper.reparseTranslationUnit(this.unit, this.unsavedFiles);
                logger.error("reparseTranslationUnit() #{} done", this.unit.getPointer());
            }

            // ARDUINO example: a first parse uses no derived folders. Clang then reports the
            // included names, const_inclusions are subtracted, and the result differs from the
            // empty list. Folders are built from it and the document is parsed again from scratch.
            // Later edits start from the stored list and need one parse unless the includes
            // change.
            if (!finished.get() && this.unit != null && (state.inclusionMode == InclusionMode.ARDUINO || state.inclusionMode == InclusionMode.PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED)) {
                // получаем инклюды второй раз и если они поменялись, то продолжаем
                List<String> foundInclusions = clangWrapper.getIncludes(this.unit, fileName);

                // удаляем инклюды из списка
                if (state.const_inclusions != null) {
                    for (String s : state.const_inclusions) {
                        foundInclusions.remove(s);
                    }
                }

                if (!sameInclusions(foundInclusions, this.fileInclusions)) {
                    fileInclusions = foundInclusions;
                    // Only ARDUINO turns the names into folders;
                    // PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED parses again with the new names
                    // but no derived folders.
                    folderInclusions = (state.inclusionMode == InclusionMode.ARDUINO) ? buildLibraryIncludes(foundInclusions) : Collections.EMPTY_LIST;

                    this.args = buildArguments(this.source, folderInclusions);

                    // очистка данных
                    data.clear();

                    // пока делаем простой перепарсинг
                    // Completion reads the file data's unit under indexLock, so the old unit is
                    // replaced there and disposed under that lock once the new one is parsed.
                    TranslationUnit oldUnit = this.unit;
                    logger.error("parseTranslationUnit() with changed inclusions");
                    this.unit = clang_wrapper.parseTranslationUnit(this.index, fileName, this.args, this.unsavedFiles, getParseFlags());
                    logger.error("parseTranslationUnit() done");
                    synchronized (indexLock) {
                        data.tu = this.unit;
                        clang_wrapper.dispose(oldUnit);
                    }
                }
            }
        }
    }

    /**
     * Expands library names into -I folders, but only when state.libFolders is set. For example,
     * "Servo" yields libFolder/Servo, then Servo/src and Servo/src/avr if they exist, and
     * Servo/utility if it exists. The first path uses getPath, the others getAbsolutePath.
     */
    private List<String> buildLibraryIncludes(List<String> libraries) {
        List<String> inclusions = new ArrayList();
        if (state.libFolders != null) {
            for (String library : libraries) {
                File file = new File(state.libFolder, library);
                inclusions.add(file.getPath());

                // пытаемся найти папку src внутри библиотеки
                File srcFile = new File(file, "src");
                if (srcFile.exists()) {
                    inclusions.add(srcFile.getAbsolutePath());

                    File srcAvrFile = new File(srcFile, "avr");
                    if (srcAvrFile.exists()) {
                        inclusions.add(srcAvrFile.getAbsolutePath());
                    }
                }

                File utilFile = new File(file, "utility");
                if (utilFile.exists()) {
                    inclusions.add(utilFile.getAbsolutePath());
                }
            }
        }

        return inclusions;
    }

    /**
     * Compares as sets of equal size, so order is ignored. ["a","a","b"] against ["a","b","b"] is
     * equal: both have size 3 and the same set. ["a","a"] against ["a","b"] is not, because "b" is
     * left over.
     */
    private boolean sameInclusions(List<String> a, List<String> b) {
        boolean res = false;
        if (a.size() == b.size()) {
            if (a.size() == 0 && b.size() == 0) {
                res = true;
            } else {
                Set<String> left = new HashSet(b);
                left.removeAll(a);
                if (left.size() == 0) {
                    Set<String> right = new HashSet(a);
                    right.removeAll(b);
                    if (right.size() == 0) {
                        res = true;
                    }
                }
            }
        }

        return res;
    }

    protected String resolveFileName(String title) {
        // Known C and C++ extensions keep their name, and anything else gets ".cpp" appended:
        // "Blink" becomes "./Blink.cpp", while "foo.h" stays "./foo.h".
        return title.endsWith(".c") || title.endsWith(".cpp") || title.endsWith(".h") ? "./" + title : "./" + title + ".cpp";
    }

    /**
     * Every document, primary or not, gets the preamble put in front of its program text; a null
     * program contributes nothing.
     */
    protected UnsavedFile createUnsavedFile(Document source) {
        UnsavedFile unsavedFile = new UnsavedFile();
        unsavedFile.setFilename(resolveFileName(source.getFileTitle()));

        StringBuilder sb = new StringBuilder();
        if (preamble != null) {
            sb.append(preamble);
        }

        if (source.getProgram() != null) {
            sb.append(source.getProgram());
        }

        // non-ASCII characters are replaced with spaces
        for (int i = 0; i < sb.length(); i++) {
            // Replacing in place keeps the length, so each character index in the text sent to
            // clang still matches preamble plus document. For example, a non-ASCII character at
            // index 5 becomes a space at index 5.
            char ch = sb.charAt(i);
            if (ch > 127) {
                sb.setCharAt(i, ' ');
            }
        }

        unsavedFile.setSource(sb.toString());
        return unsavedFile;
    }

    /**
     * The given file always comes first, which parseCallback relies on when it reads index 0.
     * Every other key in the map gets a fresh copy built from its current text.
     */
    protected List<UnsavedFile> getUnsavedFiles(Document source, UnsavedFile currentFile) {
        List<UnsavedFile> unsavedFiles = new ArrayList<UnsavedFile>();
        unsavedFiles.add(currentFile);

        for (Document otherSource : state.data.keySet()) {
            if (otherSource != source) {
                unsavedFiles.add(createUnsavedFile(otherSource));
            }
        }

        return unsavedFiles;
    }

    /**
     * Replays the current document's cached results to the listeners without running any worker,
     * and does nothing when the document has no entry. Values can be null after a parse cleared
     * them and before a worker refilled them.
     */
    public void notifyListeners() {
        SourceFileData data = state.data_get(currentFile);
        if (data != null) {
            if (diagnosticsListener != null) {
                diagnosticsListener.onDiagnostics(currentFile, data.diagnostics);
            }

            synchronized (indexLock) {
                if (entityListener != null) {
                    entityListener.onEntities(currentFile, data.entities);
                }
            }
        }
    }

    static {
        // Fills the highlight rule list when the class initializes, before any token conversion.
        initTokenRules();
    }

    private Object tokenizeLock = new Object();
    private Object diagnosticsLock = new Object();
    /**
     * Holds tokenizeLock while storing, converting and delivering, so isTokenizing turns false
     * only together with the stored result, and setHighlightListener waits until delivery ends. A
     * cancelled run stores nothing and leaves the field set.
     */
    private WorkerThread.Callback tokenizeCallback = new WorkerThread.Callback() {
        @Override
        public void onFinished(WorkerThread worker, boolean cancelled) {
            logger.error("tokenize callback invoked");

            TokenizeWorker tokenizeWorker = (TokenizeWorker) worker;

            if (!cancelled) {
                synchronized (tokenizeLock) {

                    SourceFileData data = state.data_get(tokenizeWorker.getSourceFile());

                    data.tokens = tokenizeWorker.getTokens();
                    logger.error("converting tokens");
                    data.hlTokens = toHighlightTokens(data.tokens);

                    SmartEngine.this.tokenizeWorker = null;

                    if (highlightListener != null) {
                        // обратный вызов
                        logger.error("running tokenize listener");
                        highlightListener.onHighlight(tokenizeWorker.getSourceFile(), data.hlTokens);
                    }
                }
            } else {
                logger.error("tokenizeWorker cancelled");
            }
        }
    };

    private WorkerThread.Callback diagnosticsCallback = new WorkerThread.Callback() {
        @Override
        public void onFinished(WorkerThread worker, boolean cancelled) {
            // The target document is read from the engine's diagnosticsWorker field, and the field
            // is then cleared under diagnosticsLock so a waiting parse may continue. The stored
            // and delivered diagnostics come from the finished worker.
            if (!cancelled) {
                SourceFileData sfData;
                synchronized (diagnosticsLock) {
                    // получаем свежий геттер данных после парсинга
                    sfData = state.data_get(diagnosticsWorker.getSourceFile());
                    diagnosticsWorker = null;
                }

                DiagnosticsWorker diagnosticsWorker = (DiagnosticsWorker) worker;

                // устанавливаем диагностики
                sfData.diagnostics = diagnosticsWorker.getDiagnostics();

                synchronized (diagnosticsLock) {
                    if (diagnosticsListener != null) {
                        // обратный вызов
                        diagnosticsListener.onDiagnostics(diagnosticsWorker.getSourceFile(), diagnosticsWorker.getDiagnostics());
                    }
                }

            } else {
                logger.error("diagnosticsWorker cancelled");
            }
        }
    };

    private boolean isIndexing() {
        synchronized (indexLock) {
            return indexWorker != null;
        }
    }

    /**
     * Guards indexing, completion, the entity listener and the unit swap after changed inclusions,
     * so none of them overlaps another.
     */
    private Object indexLock = new Object();

    /**
     * There is no cancelled branch: entities are stored and the field is cleared either way. The
     * document comes from the engine's indexWorker field, and the entities from the finished
     * worker. The listener is called after the lock is released.
     */
    private WorkerThread.Callback indexCallback = new WorkerThread.Callback() {
        @Override
        public void onFinished(WorkerThread worker, boolean cancelled) {

            IndexWorker indexWorker = (IndexWorker) worker;

            synchronized (indexLock) {
                // пока обходимся без отмен

                SourceFileData sfData = state.data_get(SmartEngine.this.indexWorker.getSourceFile());

                sfData.entities = indexWorker.getEntities();

                SmartEngine.this.indexWorker = null;
            }

            if (entityListener != null) {
                // обратный вызов
                entityListener.onEntities(indexWorker.getSourceFile(), indexWorker.getEntities());
            }
        }
    };

    private void addInclude(List<String> args, String inclusion) {
        args.add("-I" + inclusion);
    }

    private void addLinkPath(List<String> args, String inclusion) {
        args.add("-L" + inclusion);
    }

    /**
     * Order: manual -I folders, derived -I folders, -L paths, -l libraries, then the raw
     * arguments. For example, inclusions ["/inc"], derived ["/lib/Servo"], link paths ["/l"],
     * libraries ["m"] and arguments ["-x","c++"] give -I/inc, -I/lib/Servo, -L/l, -lm, -x, c++.
     */
    private String[] buildArguments(Document source, List<String> arduinoInclusions) {
        List<String> args = new ArrayList<String>();

        // сначала те, что были заданы руками
        if (state.inclusions != null) {
            for (String inclusion : state.inclusions) {
                addInclude(args, inclusion);
            }
        }

        if (arduinoInclusions != null) {
            for (String inclusion : arduinoInclusions) {
                addInclude(args, inclusion);
            }
        }

        // link inclusions
        if (state.linkInclusions != null) {
            for (String linkInclusion : state.linkInclusions) {
                addLinkPath(args, linkInclusion);
            }
        }

        // link libraries
        if (state.linkLibraries != null) {
            for (String linkLibrary : state.linkLibraries) {
                args.add("-l" + linkLibrary);
            }
        }

        // настроечные параметры
        args.addAll(state.cmdLineArguments);

        return args.toArray(new String[args.size()]);
    }

    public Document getCurrentFile() {
        return currentFile;
    }

    /**
     * Expects currentFile to be set already, because isPrimary is read from it, and clangWrapper
     * to exist for link(). The new entry becomes currentData and is put into the map.
     */
    public void createData(Document source) {
        currentData = new SourceFileData();
        currentData.alloc();
        currentData.link(clangWrapper);
        currentData.initArduinoInclusions(currentFile.isPrimary(), preambleLines, preambleLength);
        state.data_put(source, currentData);
    }

    public void setCurrentFile(Document source) {
        // Switches only when the reference differs, and the lookup keeps an existing entry. The
        // source must not be null, because the log call reads its title.
        if (source == null || currentFile == null || source != currentFile) {
            logger.error("setting currentSourceFile: " + source.getFileTitle());

            currentFile = source;
            currentData = state.data_get(currentFile);
            if (currentData == null) {
                createData(source);
            }
        } else {
            logger.error("currentSourceFile not changed: " + source.getFileTitle());
        }
    }

    /**
     * Acts only on a caret with no selection: it resets the block listener, then reports the
     * enclosing brace block and parenthesis pair at that offset, when found. A current document
     * without an entry throws.
     */
    @Override
    public void onSelectionChanged(int start, int end) {
        logger.debug("onChanged(start,end) " + Thread.currentThread().getName());

        if (state.isInit && this.currentFile != null) {
            if (start == end) {
                if (this.blockListener != null) {
                    this.blockListener.reset();

                    SourceFileData sfData = state.data_get(currentFile);
                    if (sfData == null) {
                        throw new RuntimeException("state.data_get() was expected to be not null!");
                    }

                    OpenCloseMap.IOpenClosable openClosable = sfData.blocksWrapper.getOpenClosable(start);
                    if (openClosable != null) {
                        this.blockListener.showBlock(currentFile, openClosable);
                    }

                    openClosable = sfData.bracketsWrapper.getOpenClosable(start);
                    if (openClosable != null) {
                        this.blockListener.showBlock(currentFile, openClosable);
                    }
                }
            }
        }
    }

    /**
     * Returns the spans cached by the last tokenize callback and never calls clang; the Editable
     * is not read. Before any result exists it returns an empty list.
     */
    @Override
    public List<HighlightToken> tokenize(Editable editable) {

        logger.error("parse() get HighlightToken for " + currentFile.getFileTitle());

        List<HighlightToken> hlTokens = currentData.hlTokens;

        logger.error("{} tokens", hlTokens != null ? hlTokens.size() : "null");

        return hlTokens != null ? hlTokens : Collections.EMPTY_LIST;
    }

    /**
     * This declaration must stay without an initializer: static initializers run in textual order,
     * so one here would run after the static block above and replace the filled list.
     */
    private static List<TokenRule> tokenRules;

    private static void initTokenRules() {
        tokenRules = new ArrayList<TokenRule>();
        tokenRules.add(new CommentHighlighter());
        tokenRules.add(new NumericTokenHighlighter());
        tokenRules.add(new TypeHighlighter());
        tokenRules.add(new PreprocessorHighlighter());
        tokenRules.add(new KeywordHighlighter());
        tokenRules.add(new OperatorHighlighter());
        tokenRules.add(new LiteralHighlighter());
    }

    /**
     * Linear scan in insertion order; the first match wins, and null means no rule applies.
     */
    private static TokenRule findRule(Token[] tokens, int i) {

        for (TokenRule rule : tokenRules) {
            if (rule.matches(tokens, i)) {
                return rule;
            }
        }

        return null;
    }

    @Override
    public int getColor(HighlightToken hlToken, Theme theme, Editable editable) {
        // The colour depends only on the span's kind and the theme.
        return theme.getTokenKindColor(hlToken.getKind());
    }

    /**
     * Reads the nesting depth at the offset from the brace wrapper of the current document, which
     * must have an entry.
     */
    public int getLevel(int offset) {
        SourceFileData data = state.data_get(currentFile);
        return data.blocksWrapper.getLevel(offset);
    }

    /**
     * Rebuilds the preamble at once, so unsaved copies created afterwards use the new prefix.
     */
    public void setConstPrefix(String const_prefix) {
        state.setConst_prefix(const_prefix);
        updatePreamble();
    }

    public State getState() {
        logger.debug("get state " + state);
        return state;
    }

    public boolean isStateLoaded() {
        return stateLoaded;
    }

    /**
     * Swaps in a restored State. The transient chain entry points of its cached data stay null
     * until relinkData links them; init() does that only while the state's isInit is false.
     */
    public void setState(State state) {
        logger.debug("set state " + state);
        this.state = state;
        this.stateLoaded = true;
    }

    /**
     * Reloads the libraries, builds a new wrapper, turns on clang's crash recovery and relinks
     * every cached document's chains to that wrapper.
     */
    public void relinkData() {

        // reinit
        prepareLibrary(state.clang_path);

        // создать аналог обёртки для сишной либы
        clangWrapper = new clang_wrapper();
        clang_wrapper.toggleCrashRecovery(true);

        for (SourceFileData data : state.data.values()) {
            data.link(clangWrapper);
        }
    }
}
