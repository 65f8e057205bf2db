package com.shockwave.pdfium;

import android.graphics.RectF;

/** Stand-in for pdfium's document handle: the document as PDFBox reads it. */
public class PdfDocument {
    org.apache.pdfbox.pdmodel.PDDocument document;

    public static class Meta {
    }

    public static class Bookmark {
    }

    /** The stand-in finds no links in a page, so none is made. */
    public static class Link {
        public RectF getBounds() { return null; }
        public Integer getDestPageIdx() { return null; }
        public String getUri() { return null; }
    }
}
