/*
 * Stand-in for the outside file-dialog library (com.lamerman), which no registry serves: a working
 * file picker over the IFileSystemFactory handed in its intent, written from the app's callers.
 */
package com.lamerman;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import name.mivitec.android.cppdroid.R;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.FileEntry;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.IFileSystemFactory;

/**
 * Lists the folder at START_PATH (the root when absent) with its subfolders and the files whose
 * extension is in FORMAT_FILTER. A folder click enters it. SELECTION_MODE 1 (open) returns the
 * clicked file; 0 (save) takes a typed name. The result holds RESULT_FOLDER (an AbsolutePathId),
 * RESULT_NAME and FILE_SYSTEM_FACTORY.
 */
public class FileDialogActivity extends Activity {
    private static final int MODE_CREATE = 0;
    private static final int MODE_OPEN = 1;

    private IFileSystemFactory factory;
    private FileSystem fileSystem;
    private AbsolutePathId folder;
    private String[] formatFilter;
    private int selectionMode;
    private ColorStateList folderColor;
    private IProgressDialogFactory progressDialogFactory;

    private final List<FileEntry> entries = new ArrayList<FileEntry>();
    private final List<String> names = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView pathText;
    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        Intent intent = getIntent();
        factory = (IFileSystemFactory) intent.getSerializableExtra("FILE_SYSTEM_FACTORY");
        folder = (AbsolutePathId) intent.getSerializableExtra("START_PATH");
        formatFilter = intent.getStringArrayExtra("FORMAT_FILTER");
        selectionMode = intent.getIntExtra("SELECTION_MODE", MODE_CREATE);
        folderColor = intent.getParcelableExtra("COLOR_STATE_LIST");
        progressDialogFactory = (IProgressDialogFactory) intent.getSerializableExtra("PROGRESS_DIALOG_FACTORY");
        if (intent.hasExtra("TITLE")) {
            setTitle(intent.getStringExtra("TITLE"));
        }

        pathText = (TextView) findViewById(R.id.FileDialog_path);
        nameEdit = (EditText) findViewById(R.id.FileDialog_name);
        Button selectButton = (Button) findViewById(R.id.FileDialog_select);
        boolean create = selectionMode == MODE_CREATE;
        nameEdit.setVisibility(create ? View.VISIBLE : View.GONE);
        selectButton.setVisibility(create ? View.VISIBLE : View.GONE);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameEdit.getText().toString().trim();
                if (name.length() == 0) {
                    Toast.makeText(FileDialogActivity.this, R.string.FileDialog_emptyName, Toast.LENGTH_SHORT).show();
                } else {
                    finishWith(name);
                }
            }
        });

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh row each time, so a recycled folder row does not keep its colour.
                TextView view = (TextView) super.getView(position, null, parent);
                if (folderColor != null && isFolder(entries.get(position))) {
                    view.setTextColor(folderColor);
                }
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.FileDialog_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(entries.get(position));
            }
        });

        setResult(RESULT_CANCELED);
        showFolder(folder);
    }

    private boolean isFolder(FileEntry entry) {
        try {
            return entry == null || entry.isFolder();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null entry stands for the parent folder.
     */
    private void onEntryClick(FileEntry entry) {
        if (entry == null) {
            showFolder(new AbsolutePathId(parentOf(folder)));
        } else if (isFolder(entry)) {
            showFolder(entry.getPath());
        } else if (selectionMode == MODE_OPEN) {
            finishWith(entry.getName());
        } else {
            nameEdit.setText(entry.getName());
        }
    }

    private String parentOf(AbsolutePathId path) {
        try {
            return fileSystem.getParentPath(path);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean accepts(FileEntry entry) {
        if (isFolder(entry) || formatFilter == null) {
            return true;
        }
        String name = entry.getName().toLowerCase();
        for (String extension : formatFilter) {
            if (name.endsWith("." + extension.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the folder on a worker thread, since remote file systems reach the network, and shows
     * it on the UI thread. A folder that cannot be read leaves the shown one in place.
     */
    private void showFolder(final AbsolutePathId path) {
        final Dialog progress = progressDialogFactory != null ? progressDialogFactory.build(this, null) : null;
        if (progress != null) {
            progressDialogFactory.show(progress);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                AbsolutePathId shown = path;
                final List<FileEntry> found = new ArrayList<FileEntry>();
                try {
                    if (fileSystem == null) {
                        fileSystem = factory.build();
                    }
                    if (shown == null) {
                        shown = fileSystem.getRootPath();
                    }
                    if (parentOf(shown) != null) {
                        found.add(null);
                    }
                    List<FileEntry> children = new ArrayList<FileEntry>();
                    for (FileEntry entry : fileSystem.listChildren(shown)) {
                        if (accepts(entry)) {
                            children.add(entry);
                        }
                    }
                    Collections.sort(children, new Comparator<FileEntry>() {
                        @Override
                        public int compare(FileEntry a, FileEntry b) {
                            if (isFolder(a) != isFolder(b)) {
                                return isFolder(a) ? -1 : 1;
                            }
                            return a.getName().compareToIgnoreCase(b.getName());
                        }
                    });
                    found.addAll(children);
                } catch (Exception e) {
                    error = e;
                }
                final Exception failure = error;
                final AbsolutePathId shownPath = shown;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        if (failure != null) {
                            Toast.makeText(FileDialogActivity.this, failure.getMessage(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        folder = shownPath;
                        pathText.setText(folder.getAbsolutePath());
                        entries.clear();
                        entries.addAll(found);
                        names.clear();
                        for (FileEntry entry : found) {
                            names.add(entry == null ? ".." : entry.getName());
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private void finishWith(String name) {
        Intent result = new Intent();
        result.putExtra("RESULT_FOLDER", folder);
        result.putExtra("RESULT_NAME", name);
        result.putExtra("FILE_SYSTEM_FACTORY", factory);
        setResult(RESULT_OK, result);
        finish();
    }
}
