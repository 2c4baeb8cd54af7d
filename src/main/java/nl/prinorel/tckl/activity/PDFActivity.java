/*
 * Downloads a PDF from a caller-supplied URL and shows its first two pages as zoomable images.
 * showPDF runs downloadPDF on a worker thread, sending the cookie passed with the intent, then
 * hops to the UI thread to open the cached file with PdfRenderer. The descriptor, renderer and
 * open page stay in fields so that onDestroy can release them through closeRenderer.
 */
package nl.prinorel.tckl.activity;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import nl.prinorel.tckl.R;
import nl.prinorel.tckl.utils.TouchImageView;

public class PDFActivity extends BaseActivity {
    private TouchImageView pdfView;
    private TouchImageView pdfView2;
    private File pdfFile;
    private String pdfUrl;
    private ProgressBar progressBar;
    private String cookie;
    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer.Page mCurrentPage;
    private PdfRenderer.Page nextPage;
    private PdfRenderer.Page currentPage;
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor fileDescriptor;


    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        // Both extras are expected; OverlayActivity supplies the url and the WebView cookie.
        pdfUrl = getIntent().getExtras().getString("url");
        cookie = getIntent().getExtras().getString("cookie");
        pdfView = (TouchImageView) findViewById(R.id.pdf_viewer);
        pdfView2 = (TouchImageView) findViewById(R.id.pdf_viewer2);
        progressBar = (ProgressBar) findViewById(R.id.progress_pdf_activity);

        setPDFSwipeListener();
        showPDF();
    }

    private void setPDFSwipeListener() {
    }

    private void showPDF() {
        // The network transfer runs off the UI thread. pdfFile is written on the worker and read
        // only after the hop to the UI thread.
        Thread downloadPDFThread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadPDF(pdfUrl);
                // Render on the UI thread once the download has finished
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is opened for a screen that was closed during the download
                        if(isDestroyed()) {
                            return;
                        }
                        // pdfFile is still null when downloadPDF failed, so this else branch is
                        // the user's only error message.
                        if(pdfFile != null) {
                            try {
                                openPDF(pdfFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(PDFActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        downloadPDFThread.start();
    }

    private void downloadPDF(String download_file_path){
        File file = null;
        // Every download goes to the same name in the app cache directory, overwriting the
        // previous document.
        String dest_file_path = "ticket.pdf";

        int downloadedSize = 0;

        try {
            URL url = new URL(download_file_path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // The cookie makes the server treat this request like the logged-in WebView session.
            urlConnection.setRequestProperty("cookie", cookie);

            urlConnection.connect();

            File internalRoot = getApplicationContext().getCacheDir();
            file = new File(internalRoot, dest_file_path);
            FileOutputStream fileOutput = new FileOutputStream(file);

            InputStream inputStream = urlConnection.getInputStream();

            int totalsize = urlConnection.getContentLength();

            // Reads in 4 MiB chunks (1024*1024*4 = 4,194,304 bytes) and copies until read returns
            // -1 at the end of the stream.
            byte[] buffer = new byte[1024*1024*4];
            int bufferLength = 0;

            while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
            }

            fileOutput.close();
            // Only a whole download is rendered
            pdfFile = file;

        } catch (MalformedURLException e) {
            // Any failure, from a malformed address to an I/O error mid-stream, is only logged and
            // leaves pdfFile unset.
            Log.d("Error: LinkActivity PDF", e.toString());

        } catch (IOException e) {
            Log.d("Error: LinkActivity PDF", e.toString());

        } catch (Exception e) {
            Log.d("Error: LinkActivity PDF", e.toString());
        }
    }

    private void openPDF(File file) throws IOException {
        // PdfRenderer needs a seekable read-only descriptor, which is why the document is saved to
        // a file first.
        fileDescriptor = ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
        pdfRenderer = new PdfRenderer(fileDescriptor);
        int pageCount = pdfRenderer.getPageCount();
        currentPage = pdfRenderer.openPage(0);


        int width = currentPage.getWidth();
        int height = currentPage.getHeight();
        Bitmap[] pdfPageBitmaps = new Bitmap[2];

        // Pages are rendered at twice their size so they stay sharp when zoomed
        pdfPageBitmaps[0] = Bitmap.createBitmap(width*2, height*2, Bitmap.Config.ARGB_8888);
        // With null clip and transform the page is scaled to fill the bitmap, so a 600 by 800 page
        // fills 1200 by 1600 pixels.
        currentPage.render(pdfPageBitmaps[0], null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        pdfView.setImageBitmap(pdfPageBitmaps[0]);

        // The renderer allows only one open page at a time, so page 0 is closed before page 1
        // opens.
        currentPage.close();
        currentPage = null;
        // A second page goes to pdfView2 and stays open until closeRenderer; a one-page document
        // leaves pdfView2 empty.
        if(pageCount > 1) {
            currentPage = pdfRenderer.openPage(1);
            width = currentPage.getWidth();
            height = currentPage.getHeight();
            pdfPageBitmaps[1] = Bitmap.createBitmap(width*2, height*2, Bitmap.Config.ARGB_8888);
            currentPage.render(pdfPageBitmaps[1], null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfView2.setImageBitmap(pdfPageBitmaps[1]);
        }

        progressBar.setVisibility(View.GONE);

    }


    private void showPDFPage(int index) {
        // Valid indexes run from 0 to pageCount-1, and the previous page is closed first because
        // only one page can be open. Index -1 gives the first-page toast, and an index equal to
        // pageCount gives the last-page toast.
        if(pdfRenderer.getPageCount() > index && index >= 0) {
            progressBar.setVisibility(View.VISIBLE);

            if(currentPage != null) {
                currentPage.close();
            }
            currentPage = pdfRenderer.openPage(index);

            int width = currentPage.getWidth();
            int height = currentPage.getHeight();

            Bitmap myBitmap = Bitmap.createBitmap(width*2, height*2, Bitmap.Config.ARGB_8888);
            currentPage.render(myBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pdfView.setImageBitmap(myBitmap);

            progressBar.setVisibility(View.GONE);
        } else if(index < 0) {
            Toast.makeText(this, "This is the first page", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "This is the last page", Toast.LENGTH_SHORT).show();
        }
    }


    private void closeRenderer() {
        // Closed in the order page, renderer, descriptor, since pages belong to the renderer and
        // the renderer reads through the descriptor. The null checks cover a screen closed before
        // anything was opened.
        if(currentPage != null) {
            currentPage.close();
        }

        if(pdfRenderer != null) {
            pdfRenderer.close();
        }
        try {
            if(fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        closeRenderer();
        super.onDestroy();
    }

}
