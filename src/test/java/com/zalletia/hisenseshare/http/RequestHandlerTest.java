/*
 * Runs the WebServer service under Robolectric and talks to it over HttpURLConnection as a browser
 * would. The test lists a folder with its upload form, uploads a file in a multipart POST, deletes
 * one by query parameter and gets 404 for a missing file. Every URL starts from the folder's path
 * encoded by PathEncoder, on the port the app reports once the service is created.
 */
package com.zalletia.hisenseshare.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.PathEncoder;
import com.zalletia.hisenseshare.WebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class RequestHandlerTest {

    private static String read(HttpURLConnection con) throws Exception {
        // At 400 and above getInputStream throws, so the error stream holds the body.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at the end of the stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void aBrowserListsAFolderUploadsIntoItAndDeletesFromIt() throws Exception {
        ServiceController<WebServer> webServer = Robolectric.buildService(WebServer.class).create();
        int port = ((ContextApp) RuntimeEnvironment.getApplication()).getServerPort();
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        new File(dir, "old file.txt").createNewFile();
        // Each request below appends to this encoded base.
        String base = "http://127.0.0.1:" + port + PathEncoder.encode(dir.getAbsolutePath());

        HttpURLConnection list = (HttpURLConnection) new URL(base + "/").openConnection();
        String page = read(list);
        assertEquals(200, list.getResponseCode());
        assertTrue(page, page.contains("old file.txt") && page.contains("multipart/form-data"));

        HttpURLConnection upload = (HttpURLConnection) new URL(base + "/").openConnection();
        upload.setDoOutput(true);
        upload.setRequestMethod("POST");
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        OutputStream body = upload.getOutputStream();
        // The part's content is A, B, CR, LF, C, D; the CRLF before the closing boundary belongs
        // to the delimiter, so the saved file must be exactly 6 bytes.
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"new.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nAB\r\nCD\r\n--XyZ--\r\n").getBytes("UTF-8"));
        body.close();
        assertTrue(read(upload).contains("new.bin"));
        assertEquals(6, new File(dir, "new.bin").length());

        // %20 decodes to the space in the file's name.
        HttpURLConnection delete = (HttpURLConnection) new URL(base + "?delete=old%20file.txt").openConnection();
        // getResponseCode alone sends the request.
        assertEquals(200, delete.getResponseCode());
        assertFalse(new File(dir, "old file.txt").exists());

        HttpURLConnection missing = (HttpURLConnection) new URL(base + "/nothing.txt").openConnection();
        assertEquals(404, missing.getResponseCode());
        webServer.destroy();
    }
}
