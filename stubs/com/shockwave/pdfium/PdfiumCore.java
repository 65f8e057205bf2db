package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for pdfium's native core, which can't load here: PDFBox reads the document, its page
 * count and page sizes; a page is drawn plain white (a renderer's stand-in).
 */
public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return newDocument(in.readAllBytes(), password);
        }
    }

    /** A file that is not a PDF throws IOException, which PDFView hands to its onError. */
    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        PdfDocument doc = new PdfDocument();
        doc.document = Loader.loadPDF(data, password == null ? "" : password);
        return doc;
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        doc.document.getPage(pageIndex);
        return pageIndex;
    }

    /** The crop box in points, turned with the page's /Rotate. */
    public Size getPageSize(PdfDocument doc, int index) {
        PDPage page = doc.document.getPage(index);
        PDRectangle box = page.getCropBox();
        int width = Math.round(box.getWidth());
        int height = Math.round(box.getHeight());
        return page.getRotation() % 180 == 0 ? new Size(width, height) : new Size(height, width);
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return new ArrayList<>();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        return coords;
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException ignored) {
        }
    }
}
