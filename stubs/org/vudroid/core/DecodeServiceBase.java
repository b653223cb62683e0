// Stand-in for VuDroid's decode service, with the members that MainActivity calls; it opens the
// document through the content resolver and hands decoding and rendering to Apache PDFBox.
package org.vudroid.core;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.vudroid.core.codec.CodecPage;
import org.vudroid.pdfdroid.codec.PdfContext;

public class DecodeServiceBase {

    private ContentResolver contentResolver;
    private PDDocument document;
    private PDFRenderer renderer;

    public DecodeServiceBase(PdfContext codecContext) {
    }

    public void setContentResolver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public void open(Uri fileUri) throws IOException {
        try (InputStream in = contentResolver.openInputStream(fileUri)) {
            document = Loader.loadPDF(in.readAllBytes());
        }
        renderer = new PDFRenderer(document);
    }

    public int getPageCount() {
        return document.getNumberOfPages();
    }

    public CodecPage getPage(int pageNumber) {
        return new CodecPage(renderer, pageNumber, document.getPage(pageNumber).getCropBox());
    }

    public void recycle() throws IOException {
        document.close();
    }
}
