/*
 * Lets the user browse folders under the public Downloads directory and hands the chosen file, as
 * a path relative to Downloads, to the listener. show() always restarts at Downloads, and each
 * click on a folder row calls showFolder, which refills the shared entries list and notifies the
 * adapter. The adapter draws the entry that equals the current folder's parent as "..". That row
 * is added everywhere except at Downloads itself, so browsing never goes above it. Clicking a file
 * dismisses the dialog and then calls the listener.
 */
package jp.ac.qualerio.nctrans;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//Downloadフォルダ以下からNCファイルを選ぶダイアログ
public class FileSelector {
    //これより上には戻らない
    private final File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    private final OnHandleFileListener listener;
    private final Dialog dialog;
    //表示中のフォルダ
    private File current;
    //一覧(上へ戻る項目は親フォルダ)
    private final List<File> entries = new ArrayList<>();
    /**
     * Backed directly by entries, so showFolder only has to edit that list and call
     * notifyDataSetChanged.
     */
    private final ArrayAdapter<File> adapter;

    public FileSelector(Context context, OnHandleFileListener l) {
        listener = l;
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.file_dialog);

        adapter = new ArrayAdapter<File>(context, R.layout.rowtext, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                File f = getItem(position);
                // The parent row is recognised by equality with current's parent rather than by
                // position, so getView needs current to be set, which show() does before the
                // dialog appears.
                boolean up = f.equals(current.getParentFile());
                row.setText(up ? ".." : f.getName());
                row.setCompoundDrawablesWithIntrinsicBounds(
                        up ? R.drawable.up_folder : f.isDirectory() ? R.drawable.folder : R.drawable.file, 0, 0, 0);
                return row;
            }
        };
        ListView fileList = dialog.findViewById(R.id.fileList);
        fileList.setAdapter(adapter);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map one to one onto entries because the adapter adds no rows of its
                // own.
                File f = entries.get(position);
                if (f.isDirectory()) {
                    showFolder(f);
                } else {
                    dialog.dismiss();
                    //Downloadからの相対パスを渡す
                    listener.handleFile(root.toURI().relativize(f.toURI()).getPath());
                }
            }
        });
    }

    public void show() {
        showFolder(root);
        dialog.show();
    }

    private void showFolder(File folder) {
        current = folder;
        dialog.setTitle(folder.getName());
        entries.clear();
        // At Downloads no parent row is added, which is what stops upward navigation.
        if (!folder.equals(root)) {
            entries.add(folder.getParentFile());
        }
        // listFiles returns null when the folder can't be listed; the list then holds only the
        // parent row.
        File[] files = folder.listFiles();
        if (files != null) {
            // File sorts by its full pathname, so folders and files are mixed in name order, e.g.
            // "prog.nc" before "sub".
            Arrays.sort(files);
            for (File f : files) {
                // Folders are always listed so they can be opened; files appear only when
                // FileUtils.accept lets them through.
                if (f.isDirectory() || FileUtils.accept(f)) {
                    entries.add(f);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
