// Stand-in for VuDroid's page, with the members that MainActivity calls: the page's size in PDF
// points, and a slice of it rendered by Apache PDFBox into an Android Bitmap.
package org.vudroid.core.codec;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class CodecPage {

    private final PDFRenderer renderer;
    private final int pageIndex;
    private final PDRectangle box;

    public CodecPage(PDFRenderer renderer, int pageIndex, PDRectangle box) {
        this.renderer = renderer;
        this.pageIndex = pageIndex;
        this.box = box;
    }

    public int getWidth() {
        return (int) box.getWidth();
    }

    public int getHeight() {
        return (int) box.getHeight();
    }

    /**
     * Renders pageSlice (fractions of the page, 0,0,1,1 for the whole page) into a white
     * width x height bitmap.
     */
    public Bitmap renderBitmap(int width, int height, RectF pageSlice) {
        float scaleX = width / (box.getWidth() * pageSlice.width());
        float scaleY = height / (box.getHeight() * pageSlice.height());

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // PDFBox clears the page area with the background colour before drawing; the whole image
        // is cleared too, as the page's size in points need not be whole
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        graphics.translate(-pageSlice.left * box.getWidth() * scaleX, -pageSlice.top * box.getHeight() * scaleY);
        try {
            renderer.renderPageToGraphics(pageIndex, graphics, scaleX, scaleY);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }

        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
