/*
 * Stand-in for the host's PDF page renderer (android.graphics.pdf.PdfRenderer.Page) under
 * Robolectric: sizes in points from the page's crop box, and render() draws the page with Apache
 * PDFBox over the Bitmap's current pixels. Needs Robolectric's NATIVE graphics mode.
 */
package com.calviren.printservice.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.renderer = Shadow.extract(renderer);
        this.index = index;
    }

    private PDRectangle box() {
        return renderer.document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return (int) box().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) box().getHeight();
    }

    /**
     * Fits the page to destClip (the whole bitmap when null); a transform is not supported.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        // renderMode is ignored and the bitmap's config is never checked, whereas Android's render
        // throws IllegalArgumentException for other modes or for a bitmap that isn't ARGB_8888.
        Rect clip = destClip != null ? destClip
                : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        int w = clip.width();
        int h = clip.height();
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = layer.createGraphics();
        try {
            g.setBackground(new java.awt.Color(0, 0, 0, 0));
            g.clearRect(0, 0, w, h);
            new PDFRenderer(renderer.document).renderPageToGraphics(index, g,
                    w / box().getWidth(), h / box().getHeight());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            g.dispose();
        }
        int[] under = new int[w * h];
        destination.getPixels(under, 0, w, clip.left, clip.top, w, h);
        int[] over = layer.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < under.length; i++) {
            under[i] = blend(over[i], under[i]);
        }
        destination.setPixels(under, 0, w, clip.left, clip.top, w, h);
    }

    private static int blend(int src, int dst) {
        int a = src >>> 24;
        if (a == 255) return src;
        if (a == 0) return dst;
        int out = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int s = (src >> shift) & 0xFF;
            int d = (dst >> shift) & 0xFF;
            out |= ((s * a + d * (255 - a)) / 255) << shift;
        }
        return out;
    }

    /**
     * Does nothing here; on Android, close frees the page so the renderer can open another, and a
     * closed page throws IllegalStateException when used.
     */
    @Implementation
    protected void close() {
    }
}
