/*
 * Exercises file transfer through the UI: uploads, cancelling one mid-send, resuming a pending
 * upload after a restart, and saving, viewing and previewing files. It also calls UploadQueue and
 * DocxPreview directly. UploadQueue works in two steps: prepare copies the content into the app's
 * files directory and records a pending upload, and send pushes it to the server and clears the
 * record. Several tests sign in through a plain Api, whose saved session the next activity
 * restores.
 */
package ru.brimelor.oblako;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Uploads, downloads and opening files, and the rules of UploadQueue and DocxPreview. */
public class TransferTest extends Harness {
    /**
     * A progress sink that ignores updates and never asks to cancel, for calls made outside the
     * UI.
     */
    static final UploadQueue.Progress IDLE = new UploadQueue.Progress() {
        @Override public void update(long uploaded, long total) {}
        @Override public boolean cancelled() { return false; }
    };

    static byte[] bytes(int size) {
        byte[] value = new byte[size];
        // Seeding with size makes the same size always give the same bytes, so content can be
        // rebuilt and compared later.
        new Random(size).nextBytes(value);
        return value;
    }

    /**
     * Builds a minimal archive with only word/document.xml, which is what these tests hand to
     * DocxPreview.
     */
    static byte[] docx(String xml) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return output.toByteArray();
    }

    /** Signs in through a plain Api, whose session the next activity restores; gives the account id. */
    static String account(Api api) throws Exception {
        // Saves the session into the app's SessionStore, so a later start() opens signed in as
        // this fresh account.
        api.session((JSONObject) api.json("POST", "/api/auth/login", Api.object("email", email(), "password", "p"), false));
        return ((JSONObject) api.json("GET", "/api/me", null, true)).getString("id");
    }

    @Test
    public void uploadsSmallAndChunkedFiles() throws Exception {
        start();
        signIn(email());
        upload("small.txt", bytes(10));
        assertEquals("Файл загружен", toast());
        // At 2,500,000 bytes this file is far larger than the 10-byte one. It must still arrive
        // whole, with its size shown as the activity formats 2,500,000.
        upload("large.bin", bytes(2_500_000));
        assertTrue(shows("Папок: 0  ·  Файлов: 2"));
        assertTrue(find(row("large.bin"), activity.size(2_500_000)) != null);
    }

    @Test
    public void cancelsAnUploadDuringSend() throws Exception {
        start();
        signIn(email());
        // pick opens the picker and writes the file but does not answer. The started intent is
        // taken here so it can be answered while the Api lock is held.
        Uri source = pick("cancel.bin", bytes(3_000_000));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This queue only watches pending(). It sees the record the activity's own queue writes
        // during the local copy.
        UploadQueue queue = new UploadQueue(activity);
        // Holding the Api stops the send at its first request, after the local copy is made.
        synchronized (activity.api) {
            shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK, new Intent().setData(source));
            while (queue.pending() == null) Thread.sleep(5);
            find(activity.page, "Отменить").performClick();
        }
        await();
        assertEquals("Загрузка отменена", toast());
        // Cancelling clears the pending record, and no file reaches the server.
        assertNull(queue.pending());
        assertTrue(shows("Папок: 0  ·  Файлов: 0"));
    }

    @Test
    public void resumesPendingUploadAfterRestart() throws Exception {
        String owner = account(new Api(new SessionStore(RuntimeEnvironment.getApplication())));
        // Prepares an upload but never sends it, leaving a pending record as if the app had
        // stopped mid-upload. The next start() restores the session and offers to resume, which
        // confirm(null) accepts.
        new UploadQueue(RuntimeEnvironment.getApplication()).prepare(new ByteArrayInputStream(bytes(100)), owner, null, "pending.txt", "text/plain", IDLE);
        start();
        confirm(null);
        assertEquals("Файл загружен", toast());
        assertTrue(row("pending.txt") != null);
    }

    @Test
    public void downloadsAndOpensFiles() throws Exception {
        start();
        signIn(email());
        // photo.png and data.bin share this content, so both the saved copy and the viewed copy
        // are compared with one array.
        byte[] content = bytes(5000);
        upload("photo.png", content);
        upload("letter.docx", docx("<w:p>Привет,<w:tab/>мир</w:p>"));
        upload("data.bin", content);

        act("data.bin", "Скачать");
        File saved = File.createTempFile("saved", ".bin");
        // Answering the create-document request with a temporary file Uri makes the app write the
        // download there. The suggested title is the file's name.
        Intent chooser = answer(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(saved));
        assertEquals("data.bin", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Файл сохранён", toast());
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));

        open("photo.png");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The viewer gets an image/png ACTION_VIEW intent with read permission on a Uri whose
        // bytes match the upload.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(content, input.readAllBytes());
        }

        open("letter.docx");
        // The preview turns <w:tab/> into a tab and ends the paragraph with a newline.
        assertTrue(shows("Привет,\tмир\n"));
        activity.onBackPressed();
        await();
        open("data.bin");
        // A .bin file has no viewer or preview, so opening it falls back to saving.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void downloadFailsOnIntegrity() throws Exception {
        start();
        signIn(email());
        upload("a.txt", bytes(10));
        JSONObject file = new CloudService(activity.api).files(null, null).getJSONObject(0);
        // put changes the listed metadata to 11 bytes although 10 were stored, so the check after
        // saving fails.
        activity.chooseDownload(file.put("size", 11));
        answer(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(File.createTempFile("bad", ".txt")));
        assertEquals("DOWNLOAD_INTEGRITY_FAILED", toast());
    }

    @Test
    public void queueChecksAccountIntegrityAndResumesAtServerOffset() throws Exception {
        Api api = new Api(new SessionStore(RuntimeEnvironment.getApplication()));
        String owner = account(api);
        UploadQueue queue = new UploadQueue(RuntimeEnvironment.getApplication());
        byte[] content = bytes(1_500_000);
        // 1,500,000 bytes: the first chunk below is 1 << 20 = 1,048,576 bytes, leaving 451,424 for
        // send.
        queue.prepare(new ByteArrayInputStream(content), owner, null, "resume.bin", null, IDLE);
        try { queue.send(api, "someone-else", IDLE); fail(); } catch (IOException error) { assertEquals("UPLOAD_ACCOUNT_MISMATCH", error.getMessage()); }
        // The first MiB reaches the server before send runs, so send must go on from there.
        JSONObject session = (JSONObject) api.json("POST", "/api/uploads/init", queue.pending(), true);
        // The server accepts a chunk only at its received count, so send must start at 1,048,576
        // or be refused with OFFSET_MISMATCH.
        api.chunk(session.getString("id"), 0, Arrays.copyOf(content, 1 << 20));
        queue.send(api, owner, IDLE);
        assertNull(queue.pending());
        JSONObject file = new CloudService(api).files(null, null).getJSONObject(0);
        // The stored file's hash must equal UploadQueue.digest of the same 1,500,000 bytes.
        assertEquals(UploadQueue.digest(writeTemp(content)), file.getString("sha256"));

        queue.prepare(new ByteArrayInputStream(content), owner, null, "changed.bin", null, IDLE);
        // Seven bytes replace the prepared local copy, so its size and hash no longer match the
        // pending record.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "pending-upload.bin").toPath(), bytes(7));
        try { queue.send(api, owner, IDLE); fail(); } catch (IOException error) { assertEquals("LOCAL_INTEGRITY_FAILED", error.getMessage()); }
    }

    private static File writeTemp(byte[] content) throws Exception {
        File file = File.createTempFile("content", ".bin");
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void docxPreviewStripsTagsAndRejectsDoctype() throws Exception {
        // <w:tab/> becomes a tab, and both <w:br/> and the end of the paragraph become newlines.
        // "&amp;lt;" is decoded once, to "&lt;", not twice.
        assertEquals("a\tb\nc\n&lt;", DocxPreview.text(writeTemp(docx("<w:p>a<w:tab/>b<w:br/>c</w:p>&amp;lt;"))));
        // A DOCTYPE that declares an entity is refused as INVALID_DOCX rather than expanded.
        try { DocxPreview.text(writeTemp(docx("<!DOCTYPE x [<!ENTITY e \"x\">]><w:p>&e;</w:p>"))); fail(); }
        catch (IOException error) { assertEquals("INVALID_DOCX", error.getMessage()); }
        // Random bytes are not a zip archive and must still fail with an IOException.
        try { DocxPreview.text(writeTemp(bytes(100))); fail(); } catch (IOException expected) { }
    }
}
