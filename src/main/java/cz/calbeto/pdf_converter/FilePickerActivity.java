/*
 * Shows one folder at a time as a list, starting at external storage, and lets the user walk into
 * subfolders or back up through a ".." entry. Tapping a PDF returns its absolute path. In folder
 * mode, files are hidden and a button saves the folder on screen to shared preferences and returns
 * its name. showFolder keeps the lists files and names in step, so a tapped position picks the
 * matching File.
 */
package cz.calbeto.pdf_converter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and PDF files of a folder, starting at external storage. A tapped PDF is
 * returned as "file_path". With the extra "select_folder" only folders are listed, and the button
 * saves the folder shown as MainActivity's DIRECTORY_PATH and returns its name as "directoryName".
 */
public class FilePickerActivity extends AppCompatActivity {

    /**
     * Read once in onCreate from the "select_folder" extra; it hides PDFs in showFolder and
     * decides whether the choose button gets a listener or is hidden.
     */
    boolean selectFolder;

    /**
     * Set by every showFolder call, so the choose button saves whichever folder is on screen when
     * it is tapped.
     */
    File currentFolder;

    //Entries shown, the first one going up to the parent folder
    List<File> files = new ArrayList<File>();
    /**
     * Labels at the same index as files; folders end in "/", so "sub" shows as "sub/".
     */
    List<String> names = new ArrayList<String>();

    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);

        selectFolder = getIntent().getBooleanExtra("select_folder", false);

        ListView lvFiles = (ListView) findViewById(R.id.lv_files);
        Button btnChooseFolder = (Button) findViewById(R.id.btn_choose_folder);

        // The adapter works on the names list itself, so showFolder refills that list in place and
        // then only needs notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        lvFiles.setAdapter(adapter);

        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);

                if (file.isDirectory()) {
                    showFolder(file);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("file_path", file.getAbsolutePath()));
                    finish();
                }
            }
        });

        if (selectFolder) {
            btnChooseFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSharedPreferences("PDF_Converter", MODE_PRIVATE).edit()
                            .putString("directoryPath", currentFolder.getAbsolutePath()).apply();

                    setResult(RESULT_OK, new Intent().putExtra("directoryName", currentFolder.getName()));
                    finish();
                }
            });
        } else {
            btnChooseFolder.setVisibility(View.GONE);
        }

        showFolder(Environment.getExternalStorageDirectory());
    }

    public void showFolder(File folder) {
        currentFolder = folder;
        setTitle(folder.getAbsolutePath());

        files.clear();
        names.clear();

        // The filesystem root has no parent, so it gets no ".." entry.
        if (folder.getParentFile() != null) {
            files.add(folder.getParentFile());
            names.add("..");
        }

        // listFiles gives null when the folder cannot be listed, which leaves only the ".." entry.
        File[] children = folder.listFiles();

        if (children != null) {
            Arrays.sort(children);

            for (File child : children) {
                if (child.isDirectory()) {
                    files.add(child);
                    names.add(child.getName() + "/");
                } else if (!selectFolder && child.getName().toLowerCase().endsWith(".pdf")) {
                    files.add(child);
                    names.add(child.getName());
                }
            }
        }

        adapter.notifyDataSetChanged();
    }
}
