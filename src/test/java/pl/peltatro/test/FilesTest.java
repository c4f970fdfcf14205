/*
 * Drives MainActivity's file handling through its JavaScript bridges and its WebChromeClient under
 * Robolectric: page exports sent over NativeDownloads and ending in a save-as picker, the camera
 * and document pickers that answer onShowFileChooser, voice notes over NativeVoice, and microphone
 * requests from the page. Each test starts a fresh activity with start(true) and calls idle()
 * between a call and its checks, so that queued work has run before anything is asserted. Picker
 * and permission results are fed back by calling onActivityResult and onRequestPermissionsResult
 * directly, with the request codes the activity used.
 */
package pl.peltatro.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.peltatro.test.TestApp.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * An export goes through begin with a name, a type and a declared size, then base64 chunks
     * sent against the returned token, then finish; the save picker shows only after idle().
     */
    @Test public void pageExportIsSavedWhereTheUserPicks() throws Exception {
        MainActivity activity = start(true);
        MainActivity.DownloadsApi api = bridge(activity, "NativeDownloads");
        String token = api.begin("raport/v2:a.pdf", "application/pdf", 3);
        assertTrue(api.chunk(token, "AQID")); assertTrue(api.finish(token)); idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(300, picker.requestCode);
        // Characters that cannot stand in a file name become underscores, so "raport/v2:a.pdf" is
        // suggested as "raport_v2_a.pdf".
        assertEquals("raport_v2_a.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        savePicked(activity, "saved.pdf", 3);
    }

    @Test public void exportOfTheWrongSizeIsRefused() {
        MainActivity activity = start(true);
        MainActivity.DownloadsApi api = bridge(activity, "NativeDownloads");
        // The chunk that exactly fills the declared 3 bytes in the export test is more than a
        // declared 2, so chunk refuses it. Under a declared 4 the same chunk is taken, but finish
        // refuses the short total, and neither refusal opens a picker.
        String over = api.begin("a.pdf", "application/pdf", 2), under = api.begin("b.pdf", "application/pdf", 4);
        // begin reports a refused export with an empty token; this one is declared at 1 byte while
        // two other exports are still open.
        assertEquals("", api.begin("c.pdf", "application/pdf", 1));
        assertFalse(api.chunk(over, "AQID")); assertFalse(api.finish(over));
        assertTrue(api.chunk(under, "AQID")); assertFalse(api.finish(under)); idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    static WebChromeClient.FileChooserParams params(boolean capture, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test public void cameraPhotoGoesToThePage() throws Exception {
        MainActivity activity = start(true);
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> answer[0] = value;
        // With capture on and an image type, the chooser goes straight to the camera and returns
        // true, so WebView waits for the callback.
        assertTrue(shadowOf(activity.web).getWebChromeClient().onShowFileChooser(activity.web, callback, params(true, "image/*")));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(200, camera.requestCode);
        // The camera is given a CaptureProvider content URI to write into. Writing to it and
        // reading it back through the content resolver shows that the provider opens the same
        // cache file for both modes.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Robolectric.setupContentProvider(CaptureProvider.class, "pl.peltatro.test.capture");
        try (OutputStream out = app().getContentResolver().openOutputStream(photo, "w")) { out.write(new byte[]{7, 8}); }
        try (InputStream in = app().getContentResolver().openInputStream(photo)) { assertArrayEquals(new byte[]{7, 8}, in.readAllBytes()); }
        // The "x/../" path has three segments and "other.jpg" does not match capture-*.jpg, so
        // openFile throws for both before it opens any file.
        for (String other : new String[]{"x/../" + photo.getLastPathSegment(), "other.jpg"}) {
            try { app().getContentResolver().openInputStream(Uri.parse("content://pl.peltatro.test.capture/" + other)); fail(other); }
            catch (FileNotFoundException expected) {}
        }
        // The camera result carries no data intent, so the page is handed the URI the camera was
        // told to write to.
        activity.onActivityResult(200, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answer[0]);
    }

    @Test public void pickedFileGoesToThePageAndCancelGivesNothing() {
        MainActivity activity = start(true);
        // The answer starts non-null, so the cancel below proves that the callback was called with
        // null rather than not called at all.
        Uri[][] answer = {new Uri[0]};
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        chrome.onShowFileChooser(activity.web, value -> answer[0] = value, params(false, "image/png"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        activity.onActivityResult(200, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
        chrome.onShowFileChooser(activity.web, value -> answer[0] = value, params(false, "image/png", "application/pdf"));
        assertEquals("*/*", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
        Uri file = Uri.parse("content://docs/1");
        activity.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, answer[0]);
        chrome.onShowFileChooser(activity.web, value -> answer[0] = value, params(false));
        Uri second = Uri.parse("content://docs/2");
        // Several picked documents come back as ClipData items instead of through setData, and
        // they reach the page in clip order.
        android.content.ClipData both = android.content.ClipData.newRawUri("", file); both.addItem(new android.content.ClipData.Item(second));
        Intent several = new Intent(); several.setClipData(both);
        activity.onActivityResult(200, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{file, second}, answer[0]);
    }

    @Test public void voiceNoteIsSentOnReleaseAndDiscardedOnCancel() throws Exception {
        MainActivity activity = start(true);
        MainActivity.VoiceApi voice = bridge(activity, "NativeVoice");
        // Recording first asks for the microphone with code 103 and starts only once
        // onRequestPermissionsResult finds it granted.
        voice.start(USER); idle();
        assertEquals(103, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(103, new String[0], new int[0]); idle();
        // Putting known bytes in the recording file lets the test match the base64 audio that is
        // sent on release.
        java.nio.file.Files.write(activity.voice.file.toPath(), new byte[]{1, 2, 3});
        idleFor(400);
        voice.stop(false); idle();
        assertTrue(script(activity).contains("\"type\":\"recorded\"") && script(activity).contains("\"audio\":\"AQID\""));
        voice.start(USER); idle();
        assertNotNull(activity.voice.recorder);
        // stop(true) cancels instead of sending, and the page gets the cancellation message in
        // place of a recorded event.
        voice.stop(true); idle();
        assertTrue(script(activity).contains("Nagranie anulowane."));
    }

    /**
     * An audio-capture PermissionRequest from a given origin that records whether it was granted
     * or denied; an empty answer means it is still unanswered.
     */
    static class Microphone extends PermissionRequest {
        final String origin; String answer = "";
        Microphone(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { answer = "granted"; }
        public void deny() { answer = "denied"; }
    }

    @Test public void pageMicrophoneWaitsForTheSystemPermission() {
        MainActivity activity = start(true);
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        // Only one page request waits for the system dialog at a time: the second one from the
        // same origin is denied at once, and so is the one from another origin.
        Microphone parked = new Microphone(ORIGIN + "/"), second = new Microphone(ORIGIN + "/"), foreign = new Microphone("https://example.com/");
        chrome.onPermissionRequest(parked); chrome.onPermissionRequest(second); chrome.onPermissionRequest(foreign); idle();
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("", parked.answer); assertEquals("denied", second.answer); assertEquals("denied", foreign.answer);
        grant(Manifest.permission.RECORD_AUDIO);
        // The parked request is granted only when the system result arrives.
        activity.onRequestPermissionsResult(102, new String[0], new int[0]);
        assertEquals("granted", parked.answer);
    }

    @Test public void refusedMicrophoneIsReported() {
        MainActivity activity = start(true);
        ((MainActivity.VoiceApi) bridge(activity, "NativeVoice")).start(USER); idle();
        // No grant was given, so the result is a refusal and the page is told how to allow the
        // app.
        activity.onRequestPermissionsResult(103, new String[0], new int[0]); idle();
        assertTrue(script(activity).contains("Zezwól aplikacji"));
    }
}
