/*
 * Robolectric tests drive MainActivity the way a user would. They launch it with the launcher,
 * view and send intents, click its menu items and buttons, run FilePickerActivity on the intent it
 * starts and feed the result back, and fill in the convert dialog. PDFs are written with Apache
 * PDFBox into the emulated external storage. Every step that starts background work is followed by
 * finishWork, which waits for the progress dialog to go away. Converted images are checked by
 * their header bytes, their size at ratio 4 and two sample pixels.
 */
package cz.calbeto.pdf_converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Page sizes in points: each renders at ratio 4, and no two pages have the same size
    static final int[][] TWO_PAGES = {{100, 150}, {150, 100}};

    @Test
    public void startShowsMainScreenAndAsksForStorage() {
        MainActivity main = launch(null);

        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_select_file).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_next_page).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_prev_page).getVisibility());
        assertNotNull(main.getSupportActionBar());
        PopupMenu popup = new PopupMenu(main, null);
        main.onCreateOptionsMenu(popup.getMenu());
        // Five entries are expected in the options menu, inflated here into the menu of a
        // standalone PopupMenu.
        assertEquals(5, popup.getMenu().size());
        // The output folder "Converted PDF" is expected to exist right after start, before any
        // conversion.
        assertTrue(storage("Converted PDF").isDirectory());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void menuLinksOpenTheBrowser() {
        MainActivity main = launch(null);

        shadowOf(main).clickMenuItem(R.id.more_apps);
        // getNextStartedActivity consumes each intent, so the second click's intent is the one
        // read next.
        Intent moreApps = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", moreApps.getDataString());

        shadowOf(main).clickMenuItem(R.id.made_by_calbeto);
        Intent madeBy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, madeBy.getAction());
        assertEquals("http://developer.example", madeBy.getDataString());
    }

    @Test
    public void pickedPdfIsShownFromItsFirstPage() throws Exception {
        pdf("docs/two.pdf", TWO_PAGES);
        Files.createDirectories(storage("docs/sub").toPath());
        Files.createFile(storage("docs/notes.txt").toPath());
        MainActivity main = launch(null);

        shadowOf(main).clickMenuItem(R.id.file_manager);
        assertPicker(shadowOf(main).getNextStartedActivity(), false);

        main.findViewById(R.id.btn_select_file).performClick();
        // Taps into docs, back up with "..", and into docs again, so parent navigation is checked
        // along the way.
        FilePickerActivity picker = pick(main, "docs/", "..", "docs/");
        // notes.txt is left out as it is not a PDF, and the entries come sorted after the ".."
        // entry.
        assertEquals(Arrays.asList("..", "sub/", "two.pdf"), picker.names);
        tap(picker, "two.pdf");
        returnResult(main, picker);

        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_select_file).getVisibility());
        assertShown(main, 0, "1/2");

        // A file that fails to decode takes the last document off the screen
        Files.write(storage("docs/broken.pdf").toPath(), "not a pdf".getBytes());
        // The menu's file manager item starts a fresh picker, which pick reads without consuming
        // the intent.
        shadowOf(main).clickMenuItem(R.id.file_manager);
        returnResult(main, pick(main, "docs/", "broken.pdf"));
        assertEquals(main.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
        assertNull(shownPage(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_next_page).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_select_file).getVisibility());
    }

    @Test
    public void viewIntentOpensPdfAtRenderScale() throws Exception {
        File a4 = pdf("a4.pdf", new int[][]{{595, 842}, {595, 842}});
        MainActivity main = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(a4), "application/pdf"));

        assertShown(main, 0, "1/2");
        Bitmap page = shownPage(main);
        // 595 x 842 points at ratio 4 gives 2380 x 3368 pixels.
        assertEquals(2380, page.getWidth());
        assertEquals(3368, page.getHeight());
    }

    @Test
    public void sendIntentOpensPdf() throws Exception {
        File file = pdf("shared.pdf", TWO_PAGES);
        MainActivity main = launch(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));

        assertShown(main, 0, "1/2");
        assertNull(ShadowToast.getTextOfLatestToast());

        // Another app's content URI is read through the content resolver
        Uri content = Uri.parse("content://com.example.files/document/42");
        // The shadow resolver serves the file's bytes for this URI, so the PDF can only be reached
        // through the content resolver.
        shadowOf(main.getContentResolver()).registerInputStream(content, new FileInputStream(file));
        main = launch(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, content));
        assertShown(main, 0, "1/2");
    }

    @Test
    public void nextAndPreviousBrowsePages() throws Exception {
        // With three pages, next is hidden on the last page and previous on the first.
        MainActivity main = open("three.pdf", new int[][]{{100, 150}, {150, 100}, {120, 120}});
        View next = main.findViewById(R.id.btn_next_page);
        View prev = main.findViewById(R.id.btn_prev_page);

        next.performClick();
        assertShown(main, 1, "2/3");
        assertEquals(View.VISIBLE, prev.getVisibility());
        next.performClick();
        assertShown(main, 2, "3/3");
        assertEquals(View.INVISIBLE, next.getVisibility());
        prev.performClick();
        assertShown(main, 1, "2/3");
        prev.performClick();
        assertShown(main, 0, "1/3");
        assertEquals(View.INVISIBLE, prev.getVisibility());
    }

    @Test
    public void convertAllPagesWritesEveryPageInEachFormat() throws Exception {
        MainActivity main = open("scan.pdf", TWO_PAGES);
        String[] extensions = {"png", "jpg", "webp"};

        // Spinner positions 0, 1 and 2 match the extensions png, jpg and webp. Each pass uses its
        // own name, such as "scan1", so no run collides with the files of an earlier one.
        for (int format = 0; format < 3; format++) {
            Dialog dialog = convertDialog(main);
            // The name field is expected to be prefilled with the PDF's file name without ".pdf".
            assertEquals("scan", ((EditText) dialog.findViewById(R.id.et_name_of_image)).getText().toString());
            assertTrue(((RadioButton) dialog.findViewById(R.id.rb_all_page)).isChecked());
            convert(dialog, "scan" + format, format, true);

            assertEquals(main.getString(R.string.done), ShadowToast.getTextOfLatestToast());
            for (int page = 0; page < 2; page++) {
                // Pages are numbered from 1 in the file name, e.g. "scan2(2).webp" for the second
                // page in format 2.
                assertImage(storage("Converted PDF/scan" + format + "(" + (page + 1) + ")." + extensions[format]),
                        format, TWO_PAGES[page]);
            }
        }
    }

    @Test
    public void convertCurrentPageWritesOneFile() throws Exception {
        MainActivity main = open("scan.pdf", TWO_PAGES);
        // Moving to page two first shows that the current page is written, not the first: the 150
        // x 100 size is checked.
        main.findViewById(R.id.btn_next_page).performClick();

        convert(convertDialog(main), "second", 1, false);

        assertEquals(main.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        assertImage(storage("Converted PDF/second.jpg"), 1, TWO_PAGES[1]);
        // Only the one image is written, with no "(n)" suffix in its name.
        assertEquals(1, storage("Converted PDF").list().length);
    }

    @Test
    public void convertRefusesWithoutDocumentOrOverExistingFiles() throws Exception {
        MainActivity empty = launch(null);
        shadowOf(empty).clickMenuItem(R.id.convert);
        assertEquals(empty.getString(R.string.select_file), ShadowToast.getTextOfLatestToast());

        MainActivity main = open("one.pdf", new int[][]{{100, 150}});
        Dialog dialog = convertDialog(main);
        // With a single page, "all pages" is disabled and the current page is preselected.
        assertFalse(dialog.findViewById(R.id.rb_all_page).isEnabled());
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_actual_page)).isChecked());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());

        File folder = storage("Converted PDF");
        // Neither planted file has the png extension that format 0 writes, yet both conversions
        // are expected to be refused. A file with the same name before the extension is therefore
        // enough to count as existing.
        Files.createFile(new File(folder, "page.webp").toPath());
        Files.createFile(new File(folder, "pages(1).jpg").toPath());
        convert(convertDialog(main), "page", 0, false);
        assertEquals(main.getString(R.string.file_exist), ShadowToast.getTextOfLatestToast());

        main = open("two.pdf", TWO_PAGES);
        convert(convertDialog(main), "pages", 0, true);
        assertEquals(main.getString(R.string.file_exist), ShadowToast.getTextOfLatestToast());
        // Refused conversions write nothing, so only the two planted files remain.
        assertEquals(2, folder.list().length);
    }

    @Test
    public void chosenFolderReceivesConversions() throws Exception {
        Files.createDirectories(storage("images").toPath());
        MainActivity main = open("scan.pdf", TWO_PAGES);
        // Before any folder is chosen, the target is the default "Converted PDF" folder.
        assertEquals(main.getString(R.string.target_directory_is) + " Converted PDF", folderDialogMessage(main));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button starts the picker in folder mode, so the PDF in the storage
        // root is not listed.
        FilePickerActivity picker = pick(main);
        assertTrue(picker.names.contains("images/"));
        assertFalse(picker.names.contains("scan.pdf"));
        tap(picker, "images/");
        // The button saves the folder on screen, images, and returns its name.
        picker.findViewById(R.id.btn_choose_folder).performClick();
        returnResult(main, picker);

        assertEquals(main.getString(R.string.choosen_folder) + " images", ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.target_directory_is) + " images", folderDialogMessage(main));
        convert(convertDialog(main), "scan", 2, false);
        // A single-page conversion in format 2 writes images/scan.webp from the first page.
        assertImage(storage("images/scan.webp"), 2, TWO_PAGES[0]);
    }

    @Test
    public void getRatioScalesUpByWholeStepsOrDownToMaxSide() {
        MainActivity main = launch(null);

        // A 600 x 800 page is scaled up by the whole step 4 and 1500 x 2000 by 2. A 6000-point
        // side is scaled down so that it becomes 5000, whichever way the page is turned.
        assertEquals(4, main.getRatio(600, 800), 0);
        assertEquals(2, main.getRatio(1500, 2000), 0);
        assertEquals(5000.0 / 6000, main.getRatio(6000, 3000), 1e-9);
        assertEquals(5000.0 / 6000, main.getRatio(3000, 6000), 1e-9);
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    // Starts the activity that the manifest gives for the intent, the launcher's intent for null
    static MainActivity launch(Intent intent) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        if (intent == null) {
            intent = packageManager.getLaunchIntentForPackage("cz.calbeto.pdf_converter");
        }
        // Fails the test if the manifest's intent filters send this intent to any other activity.
        assertEquals(MainActivity.class.getName(), packageManager.resolveActivity(intent, 0).activityInfo.name);
        // setup runs create, start, resume and visible, so onCreate's handling of the intent has
        // run before finishWork waits.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        finishWork();
        return main;
    }

    static MainActivity open(String name, int[][] pages) throws Exception {
        return launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf(name, pages)), "application/pdf"));
    }

    // Writes a PDF whose pages have the given sizes in points, each with a filled square
    static File pdf(String name, int[][] pages) throws Exception {
        File file = storage(name);
        // Subfolders such as docs are created first, as saving to a file in a missing folder
        // fails.
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (int[] size : pages) {
                PDPage page = new PDPage(new PDRectangle(size[0], size[1]));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // The square spans 10 to 60 points from the page's lower left corner, in PDF
                    // coordinates.
                    content.addRect(10, 10, 50, 50);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    // Waits for the worker behind the latest progress dialog to dismiss it, running what it posts
    static void finishWork() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        try {
            // At most 1200 waits of 50 ms, about a minute. The loop ends at once if the latest
            // dialog is not a progress dialog or is no longer showing.
            for (int i = 0; i < 1200 && dialog instanceof ProgressDialog && dialog.isShowing(); i++) {
                Thread.sleep(50);
                // Idling the main looper runs whatever the worker posted, such as dismissing the
                // dialog and showing the page.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Fails if the progress dialog is still up after the time limit.
        assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }

    static Bitmap shownPage(MainActivity main) {
        return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.iv_pdf_view)).getDrawable()).getBitmap();
    }

    static void assertShown(MainActivity main, int page, String counter) {
        assertEquals(counter, ((TextView) main.findViewById(R.id.tv_info_bar)).getText().toString());
        // The image view must hold the bitmap that MainActivity keeps for that page in its bitmaps
        // list.
        assertEquals(main.bitmaps.get(page), shownPage(main));
        // On the first page next must be visible; on any other page, previous must be.
        assertEquals(View.VISIBLE, main.findViewById(page == 0 ? R.id.btn_next_page : R.id.btn_prev_page).getVisibility());
    }

    static void assertImage(File file, int format, int[] pageSize) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so the header can be compared as text.
        String head = new String(bytes, 0, 12, "ISO-8859-1");
        // Format 1 (jpg) is checked over three signature bytes; formats 0 (png) and 2 (webp) are
        // checked over four.
        assertTrue(file + " " + head, new String[]{"\u0089PNG", "\u00ff\u00d8\u00ff", "RIFF"}[format].regionMatches(0, head, 0, format == 1 ? 3 : 4));
        if (format == 2) {
            // For webp, bytes 8 to 11 of the RIFF header must read WEBP.
            assertEquals("WEBP", head.substring(8));
        }
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(pageSize[0] * 4, image.getWidth());
        assertEquals(pageSize[1] * 4, image.getHeight());
        // White page, black square from (10, 10) to (60, 60) points
        assertTrue(Color.red(image.getPixel(image.getWidth() - 1, 0)) > 240);
        // At ratio 4 the square covers pixels 40 to 240 from the bottom left. So (100, height -
        // 100) lies inside it, and the top right corner lies outside.
        assertTrue(Color.red(image.getPixel(100, image.getHeight() - 100)) < 16);
    }

    static void assertPicker(Intent started, boolean selectFolder) {
        assertEquals(FilePickerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(selectFolder, started.getBooleanExtra("select_folder", false));
    }

    // Hands the picker that MainActivity started the intent it was started with, and taps entries
    static FilePickerActivity pick(MainActivity main, String... entries) {
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent queued, so returnResult can later take it with
        // getNextStartedActivity.
        Intent started = shadowOf(main).peekNextStartedActivity();
        // Only the target class is really checked here; folder mode is taken from the intent
        // itself.
        assertPicker(started, started.hasExtra("select_folder"));
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started).setup().get();
        for (String entry : entries) {
            tap(picker, entry);
        }
        return picker;
    }

    static void tap(FilePickerActivity picker, String entry) {
        ListView list = (ListView) picker.findViewById(R.id.lv_files);
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i))) {
                // The list items are the names strings, so an entry is found by its label; the
                // position is also passed as the id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail(entry + " is not listed");
    }

    static void returnResult(MainActivity main, FilePickerActivity picker) {
        assertTrue(picker.isFinishing());
        // The consumed start intent tells MainActivity which request the result answers.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(),
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        finishWork();
    }

    static Dialog convertDialog(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.convert);
        // The dialog shown last is taken as the convert dialog.
        return ShadowDialog.getLatestDialog();
    }

    static void convert(Dialog dialog, String name, int format, boolean allPages) {
        ((EditText) dialog.findViewById(R.id.et_name_of_image)).setText(name);
        ((RadioButton) dialog.findViewById(allPages ? R.id.rb_all_page : R.id.rb_actual_page)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.sp_image_format)).setSelection(format);
        dialog.findViewById(R.id.btn_convert_pdf).performClick();
        // finishWork lets the conversion finish before files and toasts are checked.
        finishWork();
    }

    static String folderDialogMessage(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.choose_folder);
        // The message is read from the alert's standard message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
