// Replacement for the Upyun SDK and its storage server, which can't be had here: a form upload
// stores the file in a local folder standing in for the bucket, <java.io.tmpdir>/upyun/<bucket>,
// under its save-key.
package com.upyun.library.common;

import com.upyun.library.listener.UpCompleteListener;
import com.upyun.library.listener.UpProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class UploadEngine {
    private static final UploadEngine INSTANCE = new UploadEngine();

    public static UploadEngine getInstance() {
        return INSTANCE;
    }

    /**
     * operator and passwordMd5 are ignored here, unlike the Upyun SDK, which uses them to sign the
     * upload request it sends to the server.
     */
    public void formUpload(File file, Map<String, Object> params, String operator, String passwordMd5,
                           UpCompleteListener completeListener, UpProgressListener progressListener) {
        String saveKey = String.valueOf(params.get("save-key"));
        File bucket = new File(new File(System.getProperty("java.io.tmpdir"), "upyun"), String.valueOf(params.get("bucket")));
        File stored = new File(bucket, saveKey);
        long length = file.length();
        try (InputStream in = new FileInputStream(file)) {
            stored.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(stored)) {
                byte[] buffer = new byte[8192];
                long written = 0;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    written += len;
                    progressListener.onRequestProgress(written, length);
                }
            }
        } catch (IOException e) {
            completeListener.onComplete(false, e.toString());
            return;
        }
        completeListener.onComplete(true, "{\"url\":\"" + saveKey + "\",\"code\":200}");
    }
}
