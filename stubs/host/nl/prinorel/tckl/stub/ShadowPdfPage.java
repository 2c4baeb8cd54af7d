/*
 * Stand-in for a page of Android's PdfRenderer under Robolectric (see ShadowPdfRenderer): it has
 * the page's size and renders nothing.
 */
package nl.prinorel.tckl.stub;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private int[] size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pageSizes.get(index);
    }

    @Implementation
    protected int getWidth() {
        return size[0];
    }

    @Implementation
    protected int getHeight() {
        return size[1];
    }

    /**
     * render leaves the destination bitmap untouched in this stub, unlike PdfRenderer, which draws
     * the page into it.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
    }

    @Implementation
    protected void close() {
    }
}
