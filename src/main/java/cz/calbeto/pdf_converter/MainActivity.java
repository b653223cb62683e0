/*
 * Displays a PDF page by page and exports its pages as PNG, JPG or WEBP images. A document arrives
 * through a VIEW or SEND intent in onCreate or through FilePickerActivity in onActivityResult.
 * Either way, loadPDFDocument renders every page on a worker thread into the shared bitmaps list,
 * and rlToolbarAdapt then sets navigation from actualPage. The options menu opens an export dialog
 * that starts a worker thread calling convertPageToImage or convertAllPageToImages. Both read
 * bitmaps and write into the folder stored under DIRECTORY_PATH, falling back to "Converted PDF"
 * on external storage. Export is offered only while bitmaps holds at least one page.
 */
package cz.calbeto.pdf_converter;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.vudroid.core.DecodeServiceBase;
import org.vudroid.core.codec.CodecPage;
import org.vudroid.pdfdroid.codec.PdfContext;

/**
 * State lives in plain fields shared between the UI thread and the worker threads started by
 * loadPDFDocument and the export dialog.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code for FilePickerActivity when picking a PDF. onCreate also passes it as the
     * storage permission request code, which is why onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_PICK_FILE = 1;
    /**
     * Request code for FilePickerActivity in folder mode, started from the choose-folder dialog
     * with the select_folder extra.
     */
    private static final int REQUEST_PICK_FOLDER = 2;

    /**
     * Preference key for the export folder. Every reader falls back to the same "Converted PDF"
     * folder on external storage when the key is missing.
     */
    private static final String DIRECTORY_PATH = "directoryPath";

    SharedPreferences sharedPreferences;

    Button btnNextPage, btnPrevPage, btnSelectPDF;
    ImageView ivPDFView;
    TextView tvInfoBar;

    /**
     * The export dialog uses only its name. onActivityResult also turns it into the file URI that
     * gets loaded.
     */
    File selectedFile;

    /**
     * actualPage is the zero-based index into bitmaps of the page on screen. pageCount is the
     * count the decoder reported, and the export dialog uses it to decide whether "all pages" can
     * be chosen.
     */
    int actualPage, pageCount;

    /**
     * Order matters: the spinner position in the export dialog is passed on as the format code, so
     * indexes 0, 1 and 2 must stay PNG, JPG and WEBP.
     */
    List<String> imageFormats = new ArrayList<String>();

    /**
     * Holds every rendered page at once, with list index equal to page number. loadPDFDocument
     * refills it, and all display and export code reads from it.
     */
    List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    //Max length of page's longer side in pixels and current render scale
    double maxSizeSide = 5000, ratio = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup runs in this order: views, hidden navigation, preferences and output folder,
        // listeners, then any incoming intent, the storage permission and finally the format list,
        // which is first read when the export dialog opens.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnNextPage = (Button) findViewById(R.id.btn_next_page);
        btnPrevPage = (Button) findViewById(R.id.btn_prev_page);
        btnSelectPDF = (Button) findViewById(R.id.btn_select_file);
        ivPDFView = (ImageView) findViewById(R.id.iv_pdf_view);
        tvInfoBar = (TextView) findViewById(R.id.tv_info_bar);

        btnNextPage.setVisibility(View.INVISIBLE);
        btnPrevPage.setVisibility(View.INVISIBLE);
        // The same preferences hold DIRECTORY_PATH, which every output path is built from.
        sharedPreferences = getSharedPreferences("PDF_Converter", MODE_PRIVATE);

        //Create folder on external storage when folder doesn´t exist
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Converted PDF");
        if (!folder.exists()) {
            folder.mkdir();
        }

        btnNextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no bounds check here. actualPage stays inside bitmaps only because
                // rlToolbarAdapt hides this button on the last page.
                actualPage++;

                ivPDFView.setImageBitmap(bitmaps.get(actualPage));
                rlToolbarAdapt();
            }
        });

        btnPrevPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rlToolbarAdapt hides this button at index 0, which keeps actualPage from going
                // negative.
                actualPage--;

                ivPDFView.setImageBitmap(bitmaps.get(actualPage));
                rlToolbarAdapt();
            }
        });

        btnSelectPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, FilePickerActivity.class);
                startActivityForResult(intent, REQUEST_PICK_FILE);
            }
        });

        //Open PDF file passed by a VIEW or SEND intent
        Intent intent = getIntent();

        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();

            // VIEW intents carry the file in getData, while SEND intents carry it in EXTRA_STREAM.
            // Both load the URI itself, file or content, and keep a File of its path for the name.
            if (Intent.ACTION_VIEW.equals(action) &&
                    type.endsWith("pdf")) {

                Uri file_uri = intent.getData();

                if (file_uri != null) {

                    try {
                        btnSelectPDF.setVisibility(View.INVISIBLE);
                        selectedFile = new File(file_uri.getPath());
                        loadPDFDocument(file_uri);
                        actualPage = 0;

                        ivPDFView.setImageBitmap(bitmaps.get(actualPage));
                        rlToolbarAdapt();
                    } catch (Exception e) {
                    }

                } else {
                    Toast.makeText(this, R.string.no_file, Toast.LENGTH_LONG).show();
                }
            } else if (Intent.ACTION_SEND.equals(action) && type.endsWith("pdf")) {

                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                try {
                    btnSelectPDF.setVisibility(View.INVISIBLE);
                    selectedFile = new File(uri.getPath());
                    loadPDFDocument(uri);
                    actualPage = 0;
                } catch (Exception e) {
                    Toast.makeText(this, "Něco se stalo při výběru souboru", Toast.LENGTH_SHORT).show();
                }
            }
        }

        //Grants for write on external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The permission is requested only when no rationale is due. A grant creates the
            // output folder in onRequestPermissionsResult, since the mkdir above needs write
            // access to external storage.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PICK_FILE);
            }
        }

        //List with extension
        imageFormats.add("PNG");
        imageFormats.add("JPG");
        imageFormats.add("WEBP");
    }

    //Shows page navigation buttons and page counter according to the current page
    public void rlToolbarAdapt() {

        // With 5 pages, index 0 shows only Next, index 4 shows only Previous, and indexes 1 to 3
        // show both. A single page hides both buttons.
        if (bitmaps.size() == 1) {
            btnPrevPage.setVisibility(View.INVISIBLE);
            btnNextPage.setVisibility(View.INVISIBLE);
        } else {
            if (actualPage == 0) {
                btnNextPage.setVisibility(View.VISIBLE);
                btnPrevPage.setVisibility(View.INVISIBLE);
            } else if (actualPage + 1 == bitmaps.size()) {
                btnNextPage.setVisibility(View.INVISIBLE);
                btnPrevPage.setVisibility(View.VISIBLE);
            } else {
                btnNextPage.setVisibility(View.VISIBLE);
                btnPrevPage.setVisibility(View.VISIBLE);
            }
        }

        // The counter is one-based, so index 2 of 5 reads "3/5".
        tvInfoBar.setText((actualPage + 1) + "/" + (bitmaps.size()));
    }

    /**
     * imageFormat is the spinner position and follows the order of imageFormats: 0 is PNG, 1 is
     * JPG, 2 is WEBP. Any other value writes nothing but still reports done. It runs on a worker thread,
     * hence runOnUiThread for the toasts.
     */
    public void convertPageToImage(final int pageNumber, final String nameOfImage, final int imageFormat) {

        // The output path is the preference folder, a slash, the name and the extension; for
        // example, name "report" with format 1 writes report.jpg. Quality 100 matters for JPG and
        // WEBP, while PNG is lossless and ignores it. Any exception, such as an out-of-range
        // pageNumber or an unwritable folder, ends in the fail toast instead of the done toast.
        try {
            //Save as PNG
            if (imageFormat == 0) {
                FileOutputStream os = new FileOutputStream(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF") + "/" + nameOfImage + ".png");
                bitmaps.get(pageNumber).compress(Bitmap.CompressFormat.PNG, 100, os);
                os.close();
            }
            //Save as JPG
            else if (imageFormat == 1) {
                FileOutputStream os = new FileOutputStream(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF") + "/" + nameOfImage + ".jpg");
                bitmaps.get(pageNumber).compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
            }
            //Save as WEBP
            else if (imageFormat == 2) {
                FileOutputStream os = new FileOutputStream(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF") + "/" + nameOfImage + ".webp");
                bitmaps.get(pageNumber).compress(Bitmap.CompressFormat.WEBP, 100, os);
                os.close();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, getString(R.string.done), Toast.LENGTH_LONG).show();
                }
            });

        } catch (Throwable throwable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, getString(R.string.fail), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Returns at once, and callers continue before any page exists. Rendering happens on a new
     * thread while a non-cancelable progress dialog covers the screen, and the first page is shown
     * by the UI-thread block after the loop.
     */
    public void loadPDFDocument(final Uri uri) {

        final ProgressDialog ringProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
        ringProgressDialog.setCancelable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing first keeps list index equal to page number. On a failure the list is
                    // cleared again and the old page is taken off the screen.
                    bitmaps.clear();

                    DecodeServiceBase decodeService = new DecodeServiceBase(new PdfContext());
                    decodeService.setContentResolver(getContentResolver());
                    decodeService.open(uri);

                    // pageCount is stored before rendering so the export dialog sees the decoder's
                    // count, and each page is then scaled by its own ratio.
                    pageCount = decodeService.getPageCount();

                    for (int i = 0; i < pageCount; i++) {

                        CodecPage page = decodeService.getPage(i);
                        RectF rectF = new RectF(0, 0, 1, 1);

                        // The field is overwritten for each page, so after the loop it holds the
                        // last page's value. For example, a 612 by 792 page gets ratio 4 and
                        // renders at 2448 by 3168, and a 10000 by 8000 page gets 0.5 and renders
                        // at 5000 by 4000.
                        ratio = getRatio(page.getWidth(), page.getHeight());

                        int newWidth = (int) (page.getWidth() * ratio);
                        int newHeight = (int) (page.getHeight() * ratio);

                        bitmaps.add(page.renderBitmap(newWidth, newHeight, rectF));
                    }
                    decodeService.recycle();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runs only after the loop, so index 0 exists for any document
                            // with at least one page. rlToolbarAdapt reads actualPage, which
                            // callers reset to 0.
                            ivPDFView.setImageBitmap(bitmaps.get(0));
                            rlToolbarAdapt();
                        }
                    });

                } catch (Throwable throwable) {
                    // A failure leaves the screen as if no document were loaded: empty list, no
                    // image, no counter, navigation hidden and the select button back. Export
                    // therefore stays refused until another load succeeds.
                    Log.e("Error", throwable.getMessage(), throwable);
                    bitmaps.clear();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivPDFView.setImageBitmap(null);
                            tvInfoBar.setText("");
                            btnNextPage.setVisibility(View.INVISIBLE);
                            btnPrevPage.setVisibility(View.INVISIBLE);
                            btnSelectPDF.setVisibility(View.VISIBLE);
                            Toast.makeText(MainActivity.this, R.string.no_file, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Dismissed from the worker thread after either branch, so the blocking dialog
                // does not stay up after a failure.
                ringProgressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Writes one file per bitmap, numbered from 1 in brackets; for example, "report" with three
     * pages and format 0 gives report(1).png, report(2).png and report(3).png. Format codes match
     * convertPageToImage, and an unknown code writes nothing yet still shows done. An exception
     * stops the loop at that page, keeps the files already written and shows the fail toast. It is
     * called from a worker thread, hence runOnUiThread.
     */
    public void convertAllPageToImages(String nameOfImages, int imageFormat) {

        try {
            for (int i = 0; i < bitmaps.size(); i++) {

                //Save as PNG
                if (imageFormat == 0) {
                    FileOutputStream os = new FileOutputStream(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF") + "/" + nameOfImages + "(" + (i + 1) + ").png");
                    bitmaps.get(i).compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.close();
                }
                //Save as JPG
                else if (imageFormat == 1) {
                    FileOutputStream os = new FileOutputStream(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF") + "/" + nameOfImages + "(" + (i + 1) + ").jpg");
                    bitmaps.get(i).compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.close();
                }
                //Save as WEBP
                else if (imageFormat == 2) {
                    FileOutputStream os = new FileOutputStream(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF") + "/" + nameOfImages + "(" + (i + 1) + ").webp");
                    bitmaps.get(i).compress(Bitmap.CompressFormat.WEBP, 100, os);
                    os.close();
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, getString(R.string.done), Toast.LENGTH_LONG).show();
                }
            });

        } catch (Throwable throwable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, getString(R.string.fail), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PICK_FILE: {

                // Only the storage permission request from onCreate uses this code. A grant
                // creates the output folder, because the mkdir in onCreate ran before the
                // permission was held.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new File(Environment.getExternalStorageDirectory() + File.separator + "Converted PDF").mkdir();
                }
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Uses the same picker and request code as the select button, so the result takes the same
        // path through onActivityResult.
        if (id == R.id.file_manager) {
            Intent intent = new Intent(MainActivity.this, FilePickerActivity.class);
            startActivityForResult(intent, REQUEST_PICK_FILE);
        } else if (id == R.id.more_apps) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
            startActivity(browserIntent);
        } else if (id == R.id.made_by_calbeto) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("http://developer.example"));
            startActivity(intent);
            // This item returns true itself, while every other item falls through to the
            // superclass call at the end.
            return true;
        } else if (id == R.id.choose_folder) {
            // The dialog shows only the last path segment through getName, for example "Converted
            // PDF" for the default folder.
            File folder = new File(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF"));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.target_directory_is) + " " + folder.getName());
            builder.setCancelable(true);
            builder.setPositiveButton(
                    R.string.select_another_folder,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The picker in folder mode answers under REQUEST_PICK_FOLDER.
                            // onActivityResult only reports the chosen name and writes no
                            // DIRECTORY_PATH itself.
                            Intent intent = new Intent(MainActivity.this, FilePickerActivity.class);
                            intent.putExtra("select_folder", true);
                            startActivityForResult(intent, REQUEST_PICK_FOLDER);

                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else if (id == R.id.convert) {
            // An empty list means nothing is loaded, either never or after a failed load, so
            // export is refused with a toast.
            if (bitmaps.size() != 0) {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.convert_dialog);
                dialog.setTitle(R.string.convert_pdf);

                final EditText etName = (EditText) dialog.findViewById(R.id.et_name_of_image);
                // Prefills the name from the chosen file, so report.pdf becomes report. replace
                // removes every ".pdf" occurrence, not only a trailing one.
                etName.setText(selectedFile.getName().replace(".pdf", ""));

                Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
                Button btnConvert = (Button) dialog.findViewById(R.id.btn_convert_pdf);
                final RadioButton rbAll = (RadioButton) dialog.findViewById(R.id.rb_all_page);
                final RadioButton rbActual = (RadioButton) dialog.findViewById(R.id.rb_actual_page);
                final Spinner spinner = (Spinner) dialog.findViewById(R.id.sp_image_format);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, imageFormats);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);

                // With one page, "all pages" is disabled and the current page is preselected;
                // otherwise "all pages" is the default.
                if (pageCount == 1) {
                    rbAll.setEnabled(false);
                    rbActual.setChecked(true);
                } else {
                    rbAll.setEnabled(true);
                    rbAll.setChecked(true);
                }

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btnConvert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // These are the files an export could collide with, built from the same
                        // folder and name the converters use.
                        File fJPG = new File(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF") + "/" + etName.getText().toString() + ".jpg");
                        File fPNG = new File(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF") + "/" + etName.getText().toString() + ".png");
                        File fJPGM = new File(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF") + "/" + etName.getText().toString() + "(1).jpg");
                        File fPNGM = new File(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF") + "/" + etName.getText().toString() + "(1).png");
                        File fWEBP = new File(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF") + "/" + etName.getText().toString() + ".webp");
                        File fWEBPM = new File(sharedPreferences.getString(DIRECTORY_PATH, Environment.getExternalStorageDirectory().getAbsolutePath() + "/Converted PDF") + "/" + etName.getText().toString() + "(1).webp");

                        // A name is refused when a matching file exists in any of the three
                        // formats, whatever format the spinner holds. For all pages, only the
                        // first numbered file is checked, such as report(1).jpg; for the current
                        // page, the plain name is checked, such as report.png.
                        if (rbAll.isChecked() && !fPNGM.exists() && !fJPGM.exists() && !fWEBPM.exists()) {
                            dialog.dismiss();

                            final ProgressDialog ringProgressDialog = ProgressDialog.show(MainActivity.this, null, getString(R.string.converting), true);
                            ringProgressDialog.setCancelable(false);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // The spinner position is passed as the format code, which
                                        // relies on the order of imageFormats. Conversion runs off
                                        // the UI thread, and the progress dialog is dismissed once
                                        // it returns.
                                        convertAllPageToImages(etName.getText().toString(), spinner.getSelectedItemPosition());
                                    } catch (Exception e) {
                                    }
                                    ringProgressDialog.dismiss();
                                }
                            }).start();
                        } else if (rbActual.isChecked() && !fPNG.exists() && !fJPG.exists() && !fWEBP.exists()) {
                            dialog.dismiss();

                            final ProgressDialog ringProgressDialog = ProgressDialog.show(MainActivity.this, null, getString(R.string.converting), true);
                            ringProgressDialog.setCancelable(false);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // Exports the page on screen, with actualPage read when
                                        // the thread runs.
                                        convertPageToImage(actualPage, etName.getText().toString(), spinner.getSelectedItemPosition());
                                    } catch (Exception e) {

                                    }
                                    ringProgressDialog.dismiss();
                                }
                            }).start();
                        } else {
                            Toast.makeText(MainActivity.this, R.string.file_exist, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                dialog.show();
            } else {
                Toast.makeText(this, R.string.select_file, Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pages under maxSizeSide on both sides get the largest whole multiple from 1 to 4 that keeps
     * both sides below it. Larger pages are scaled down so their longer side equals maxSizeSide.
     * For example, 1500 by 2000 takes multiple 2, giving 3000 by 4000, because 3 would give 4500
     * by 6000.
     */
    double getRatio(int widthOfPDFPage, int heightOfPDFPage) {
        double ratio;

        // With both sides under the limit, multiple 1 always passes, so scale ends between 1 and 4
        // and is never 0.
        if (widthOfPDFPage < maxSizeSide && heightOfPDFPage < maxSizeSide) {

            //set maximal multiple
            int scale = 0;

            for (int i = 1; i < 5; i++) {
                if (widthOfPDFPage * i < maxSizeSide && heightOfPDFPage * i < maxSizeSide) {
                    scale = i;
                } else {
                    break;
                }
            }

            ratio = scale;
        } else if (widthOfPDFPage > heightOfPDFPage) {
            ratio = maxSizeSide / widthOfPDFPage;
        } else {
            ratio = maxSizeSide / heightOfPDFPage;
        }

        return ratio;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. A picked file arrives as the file_path extra and is
        // loaded through a file URI.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICK_FILE:

                    if (data.hasExtra("file_path")) {

                        selectedFile = new File(data.getStringExtra("file_path"));

                        try {
                            btnSelectPDF.setVisibility(View.INVISIBLE);
                            loadPDFDocument(Uri.fromFile(selectedFile));
                            actualPage = 0;
                        } catch (Exception e) {
                            Toast.makeText(this, getString(R.string.no_file), Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                case REQUEST_PICK_FOLDER:

                    // Only reports the folder name from the directoryName extra; this activity
                    // itself stores no DIRECTORY_PATH.
                    Toast.makeText(this, getString(R.string.choosen_folder) + " " + data.getStringExtra("directoryName"), Toast.LENGTH_LONG).show();

                    break;
            }
        }
    }
}
