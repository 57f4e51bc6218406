package com.garsalor.directorychooserdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder browser dialog. It lists the sub-folders of the current folder ("..", first, goes up),
 * opens one on a tap, makes a new folder when that is enabled, and on OK hands the current
 * folder's path, without a trailing slash, to the listener.
 */
public class DirectoryChooserDialog {

    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    private final Context context;
    private final ChosenDirectoryListener listener;
    private boolean newFolderEnabled = true;
    private File dir;
    private final List<String> subdirs = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private AlertDialog dialog;

    public DirectoryChooserDialog(Context context, ChosenDirectoryListener chosenDirectoryListener) {
        this.context = context;
        this.listener = chosenDirectoryListener;
    }

    public void setNewFolderEnabled(boolean isNewFolderEnabled) {
        newFolderEnabled = isNewFolderEnabled;
    }

    /**
     * Opens the dialog at dirPath, or at the external storage folder when dirPath is "" or not a
     * folder.
     */
    public void chooseDirectory(String dirPath) {
        dir = new File(dirPath);
        if (dirPath.equals("") || !dir.isDirectory()) {
            dir = Environment.getExternalStorageDirectory();
        }
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, subdirs);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(dir.getAbsolutePath())
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        String name = subdirs.get(which);
                        open(name.equals("..") ? dir.getParentFile() : new File(dir, name));
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        listener.onChosenDir(dir.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (newFolderEnabled) {
            builder.setNeutralButton("New folder", null);
        }
        dialog = builder.create();
        dialog.show();
        // Set after show(), so that the button does not close the dialog.
        if (newFolderEnabled) {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    newFolder();
                }
            });
        }
        open(dir);
    }

    private void open(File folder) {
        if (folder == null) {
            return;
        }
        dir = folder;
        subdirs.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    subdirs.add(file.getName());
                }
            }
        }
        Collections.sort(subdirs);
        if (dir.getParentFile() != null) {
            subdirs.add(0, "..");
        }
        adapter.notifyDataSetChanged();
        dialog.setTitle(dir.getAbsolutePath());
    }

    private void newFolder() {
        final EditText name = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle("New folder")
                .setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        File folder = new File(dir, name.getText().toString());
                        if (folder.mkdir()) {
                            open(folder);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
