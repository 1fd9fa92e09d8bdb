/*
 * Exercises the conversation screen for one persona and one contact against a BackendServer whose
 * state the tests seed and inspect directly. setUp gives every test a new server, persona and
 * contact. A test then seeds comms, MMS bodies or plans, opens the feed through open (which waits
 * until the expected number of message rows is shown), and acts through views, menu items, dialogs
 * or the PopupMenuListener callbacks. Results are checked on screen through shown and row, which
 * lay out the list at a fixed size first, and on the server through comms and mimeOf.
 */
package flyp.android.activities;

import static flyp.android.PaidNumber.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.dialogs.GenericImageDialogFragment;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.mms.Image;
import flyp.android.pojo.persona.Persona;
import flyp.android.storage.MmsCacheDAO;
import flyp.android.util.audio.AudioState;
import flyp.android.util.file.FileManager;
import flyp.android.util.mms.MimeUtil;
import flyp.android.util.mms.PhotoUtil;
import flyp.android.views.activities.ContactFeedView;
import flyp.android.volley.backend.JsonParser;
import flyp.backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The conversation screen against the backend stand-in, with a paid number.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactFeedActivityTest {
    /**
     * receive always uses this number, so received comms go to the contact made in setUp and not
     * to one made later by contactOnServer.
     */
    private static final String NUMBER = "+12125550188";

    /**
     * Reassigned by setUp before every test, so no test sees another test's comms or contacts.
     */
    private BackendServer server;
    private Persona persona;
    private Contact contact;
    private Activity activity;
    private ActivityController<ContactFeedActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = PaidNumber.startBackend();
        persona = PaidNumber.create(server, "solo-us-30");
        contact = contactOnServer(NUMBER);
    }

    /**
     * Takes the server's record for this number through contactFor while holding server.state's
     * monitor, then, outside the lock, parses it into the app's Contact type and stores it in the
     * local DAO so the feed can load it by id.
     */
    private Contact contactOnServer(String number) {
        JsonObject c;
        synchronized (server.state) {
            c = server.state.contactFor(persona.getId(), number);
        }
        Contact contact = JsonParser.getObject(c.toString(), Contact.class);
        FlypApp.getInstance().getContactDAO().update(contact);
        return contact;
    }

    /**
     * Returns the id of the new comm, which the MMS test uses as the key for that comm's MIME
     * body.
     */
    private String receive(String commType, String content) {
        synchronized (server.state) {
            return server.state.receive(persona.getId(), NUMBER, commType, content).get("id").getAsString();
        }
    }

    /** Opens the conversation as the list does, and waits for the stand-in's history (comms rows). */
    private void open(int comms) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactFeedActivity.class).putExtra("CONTACT_ID", contact.getId());
        // The intent carries only CONTACT_ID, so the feed has to find the contact in the local DAO
        // where setUp or contactOnServer put it.
        controller = Robolectric.buildActivity(ContactFeedActivity.class, intent).setup();
        activity = controller.get();
        waitFor(() -> commsShown() == comms);
    }

    private int commsShown() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.cf_list)).getAdapter();
        int n = 0;
        // The null check covers polling before the feed has set its adapter. Items of view type 0
        // are date rows and are not counted, so an adapter with one date row and two texts gives
        // 2.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) != 0) n++; // not a date
        }
        return n;
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.cf_list);
        // Measures and lays out the list at 1080 by 1920 so that its child views match the adapter
        // before they are read; only children that fit in that height are visited.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The texts on screen, top to bottom. */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.licf_messageText);
            // Rows without a message text view, such as date rows or MMS rows, are skipped.
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    private View row(int viewId) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(viewId);
            if (v != null) return v;
        }
        // Thrown when no laid-out row holds the view, for example before the feed has loaded it.
        throw new AssertionError("no row with " + viewId);
    }

    private static void answer(boolean yes) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The feed's dialogs may be support-library or framework AlertDialogs, so both are
        // handled; any other dialog type fails the cast. yes picks the positive button, otherwise
        // the negative one.
        View b = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(yes ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE)
                : ((android.app.AlertDialog) d).getButton(yes ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE);
        b.performClick();
    }

    /** This number's comms on the stand-in (the tests of this class share it). */
    private List<JsonObject> comms() {
        synchronized (server.state) {
            // Comms are kept only when their personaId matches this test's persona.
            return server.state.comms.stream().filter(c -> persona.getId().equals(c.get("personaId").getAsString())).collect(Collectors.toList());
        }
    }

    private String mimeOf(String commType) throws Exception {
        // Waits until a comm of this type exists and the server has stored its MIME body in
        // state.mms under the comm's id.
        waitFor(() -> comms().stream().anyMatch(c -> commType.equals(c.get("commType").getAsString())
                && server.state.mms.containsKey(c.get("id").getAsString())));
        for (JsonObject c : comms())
            if (commType.equals(c.get("commType").getAsString())) return new String(server.state.mms.get(c.get("id").getAsString()));
        return null;
    }

    private static File picture(File file) throws Exception {
        // The class runs in NATIVE graphics mode, so this 640x480 bitmap is really filled and
        // compressed to a JPEG at quality 90.
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.rgb(200, 60, 40));
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void showsTheHistoryTheStandInHolds() throws Exception {
        receive("inbound text", "Are you coming tonight?");
        receive("inbound text", "Bring the cake");
        // Two received texts give two message rows, so open waits for 2.
        open(2);
        assertEquals(List.of("Are you coming tonight?", "Bring the cake"), shown());
    }

    @Test
    public void aTypedTextIsSentShownAndReachesTheStandIn() throws Exception {
        receive("inbound text", "Hi there");
        open(1);
        ((EditText) activity.findViewById(R.id.cf_message)).setText("On my way \uD83D\uDE00 \\o/");
        activity.findViewById(R.id.cf_send).performClick();
        waitFor(() -> shown().size() == 2);
        // The input field is emptied once the message is sent.
        assertEquals("", ((EditText) activity.findViewById(R.id.cf_message)).getText().toString());
        synchronized (server.state) {
            // The sent comm is the last one the server recorded.
            JsonObject sent = server.state.comms.get(server.state.comms.size() - 1);
            assertEquals("outbound text", sent.get("commType").getAsString());
            assertEquals("On my way \uD83D\uDE00 \\o/", sent.get("content").getAsString());
            assertEquals(sent.get("content").getAsString(), shown().get(1));
        }
    }

    @Test
    public void aFeedOpenedOnTopLeavesTheFirstWithItsContact() throws Exception {
        open(0);
        // The first feed is paused and stopped, not destroyed, so it can be resumed after the
        // second feed.
        ActivityController<ContactFeedActivity> first = controller.pause().stop();
        String mine = contact.getId();
        // The second feed shows a different contact, so its lifecycle must not change the contact
        // the first one reports or sends to.
        contact = contactOnServer("+12125550199");
        open(0);
        controller.pause().stop().destroy();
        first.restart().resume();
        // After the second feed is destroyed and the first resumes, the static lookup reports the
        // first feed's contact.
        assertEquals(mine, ContactFeedActivity.ifVisibleGetContactId());
        ((EditText) first.get().findViewById(R.id.cf_message)).setText("Still you?");
        first.get().findViewById(R.id.cf_send).performClick();
        waitFor(() -> !comms().isEmpty());
        assertEquals(mine, comms().get(0).get("contactId").getAsString());
    }

    /** Taps the camera button with a camera on the device: the capture intent the feed started. */
    private Intent capture() {
        PackageManager pm = activity.getPackageManager();
        // The device is given a camera feature and an activity that resolves ACTION_IMAGE_CAPTURE,
        // so the feed can start the capture intent and not stop early.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ((ContactFeedView.PopupMenuListener) activity).onCameraPressed();
        // The shadow records the intent passed to startActivityForResult, which carries the
        // EXTRA_OUTPUT Uri the feed chose.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void aPhotoIsSentAsMmsWithItsPicture() throws Exception {
        open(0);
        Intent capture = capture();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes the photo where it was asked to, and answers with no data
        picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // the processing dialog, then the picture to confirm
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dgi_image) != null);
        answer(true);

        String mime = mimeOf("outbound mms");
        // The MIME body must hold a JPEG part and a file name of mms; the full body is the failure
        // message.
        assertTrue(mime, mime.contains("Content-Type: image/jpeg"));
        assertTrue(mime.contains("filename=mms"));
        waitFor(() -> row(R.id.licf_mms_image).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aCameraThatWroteNoPhotoEndsTheProcessing() throws Exception {
        open(0);
        // No file is written at the output path this time, so the feed must still close its
        // processing dialog.
        shadowOf(activity).receiveResult(capture(), Activity.RESULT_OK, null);
        // The processing dialog is taken right after the result, before it closes.
        Dialog processing = ShadowDialog.getLatestDialog();
        waitFor(() -> !processing.isShowing());
    }

    @Test
    public void aVoiceClipIsSentAsMms() throws Exception {
        open(0);
        ((ContactFeedView.PopupMenuListener) activity).onMicrophonePressed();
        Intent record = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AudioRecordActivity.class.getName(), record.getComponent().getClassName());
        File clip = new File(activity.getFilesDir(), "tempAudio.wav");
        try (OutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[16044]); // a second of silence after a WAV header's room
        }
        // The recording's result carries its path in the filepath extra, which the feed reads.
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("filepath", clip.getAbsolutePath()));

        String mime = mimeOf("outbound mms audio");
        // The clip is sent as an audio/x-wav part that keeps its file name.
        assertTrue(mime, mime.contains("Content-Type: audio/x-wav"));
        assertTrue(mime.contains("tempAudio.wav"));
    }

    @Test
    public void aReceivedMmsIsDownloadedViewedAndExported() throws Exception {
        File photo = picture(File.createTempFile("beach", ".jpg"));
        ByteArrayOutputStream mime = new ByteArrayOutputStream();
        // Builds a real MIME body with the app's own MimeUtil around a JPEG, so the feed downloads
        // the same format it sends.
        MimeUtil.getInstance().generateMime(NUMBER, persona.getNumber(),
                new Image(PhotoUtil.getInstance(), FileManager.getInstance(), photo)).writeTo(mime);
        String commId = receive("inbound mms", "");
        synchronized (server.state) {
            // The inbound comm has empty content, and its MMS body is stored in state.mms under
            // the comm id, which is where the download reads it.
            server.state.mms.put(commId, mime.toByteArray());
        }
        open(1);
        // Before download, the MMS row shows the press-to-load text in place of a timestamp.
        assertEquals(activity.getString(R.string.mms_press_to_load), ((TextView) row(R.id.licf_mms_timestamp)).getText().toString());

        row(R.id.licf_mms_button).performClick();
        waitFor(() -> row(R.id.licf_mms_image).getVisibility() == View.VISIBLE);
        // Once the image is loaded, tapping the row opens MmsViewerActivity with the comm id as
        // MMS_COMMRECORD_ID.
        row(R.id.licf_mms_root).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(MmsViewerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(commId, view.getStringExtra("MMS_COMMRECORD_ID"));

        ActivityController<MmsViewerActivity> viewing = Robolectric.buildActivity(MmsViewerActivity.class, view).setup();
        Activity viewer = viewing.get();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.mv_image).getVisibility());
        shadowOf(viewer).clickMenuItem(R.id.export_mms);
        // Export is reported by a toast; the test waits for its exact text.
        waitFor(() -> "Image exported to your Pictures folder".equals(ShadowToast.getTextOfLatestToast()));

        // the app is killed in the background, and the viewer comes back from its saved state
        Bundle saved = new Bundle();
        // The state is saved into a bundle after pause and stop, and a new viewer is set up from
        // it, the same intent and that bundle.
        viewing.pause().stop().saveInstanceState(saved);
        Activity restored = Robolectric.buildActivity(MmsViewerActivity.class, view).setup(saved).get();
        assertEquals(View.VISIBLE, restored.findViewById(R.id.mv_image).getVisibility());
    }

    @Test
    public void aVoicemailPlaysToItsEnd() throws Exception {
        String url = server.getBaseUrl() + "media/vm-1";
        // ShadowMediaPlayer needs media info registered for a data source before it can play it;
        // MediaInfo(3000, 0) gives a 3000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        receive("voicemail", url);
        open(1);
        ContactFeedView feed = activity.findViewById(R.id.cf_root);

        row(R.id.licf_inbound).performClick();
        waitFor(() -> feed.getAudioState() == AudioState.PLAYING);
        // Idling 4 s passes the 3 s clip's end, so the completion has run and the feed reports
        // STOPPED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(AudioState.STOPPED, feed.getAudioState());
    }

    @Test
    public void deleteThreadEmptiesItOnTheStandIn() throws Exception {
        receive("inbound text", "Delete me");
        open(1);
        shadowOf(activity).clickMenuItem(R.id.delete_thread);
        // Confirms the delete dialog with its positive button.
        answer(true);
        waitFor(() -> activity.isFinishing());
        // Deleting the thread closes the feed and starts MainActivity.
        assertEquals("flyp.android.activities.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(comms().isEmpty());
    }

    @Test
    public void blockThenUnblockTheContact() throws Exception {
        open(0);
        // The same menu item toggles: the first press blocks and the second unblocks.
        shadowOf(activity).clickMenuItem(R.id.block_contact);
        waitFor(() -> "Contact Blocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cf_blocked).getVisibility());
        // blockedOnServer reads the blocked flag on the server's record for the contact.
        assertTrue(blockedOnServer());

        shadowOf(activity).clickMenuItem(R.id.block_contact);
        waitFor(() -> "Contact Unblocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.cf_blocked).getVisibility());
        assertFalse(blockedOnServer());
    }

    private boolean blockedOnServer() {
        synchronized (server.state) {
            return server.state.contacts.get(contact.getId()).get("blocked").getAsBoolean();
        }
    }

    @Test
    public void clearCacheEmptiesIt() throws Exception {
        File clip = File.createTempFile("clip", ".wav");
        // Caches one audio part for comm id comm-x, backed by a real temporary file.
        flyp.android.pojo.mms.Audio part = new flyp.android.pojo.mms.Audio(contact.getId(), "comm-x", "1", clip);
        FileManager.getInstance().cacheFile(part);
        open(0);
        shadowOf(activity).clickMenuItem(R.id.clear_cache);
        // Clearing the cache reports 1 item removed, leaves no parts for comm-x and deletes the
        // file.
        waitFor(() -> "Cache cleared - 1 item removed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new MmsCacheDAO(FileManager.getInstance()).fetchParts("comm-x").isEmpty());
        assertFalse(clip.exists());
    }

    @Test
    public void contactMenusOpenTheContactScreens() throws Exception {
        // an unsaved number: save it, or add it to a contact
        open(0);
        // The contact from setUp is an unsaved number, so the menu offers saving it and adding it
        // to a contact.
        shadowOf(activity).clickMenuItem(R.id.save_contact);
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals("flyp.android.activities.ContactDetailsActivity", save.getComponent().getClassName());
        assertEquals("WRITE", save.getStringExtra("OPERATION"));
        // Saving opens the details screen in WRITE mode for this contact's id.
        assertEquals(contact.getId(), save.getStringExtra("CONTACT_ID"));

        shadowOf(activity).clickMenuItem(R.id.add_to_contact);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals("flyp.android.activities.AddToContactActivity", add.getComponent().getClassName());
        // Adding to a contact passes the number itself as NEW_NUMBER.
        assertEquals(NUMBER, add.getStringExtra("NEW_NUMBER"));

        // a saved contact is viewed
        contact.setVisible(true);
        // Marking the contact visible in the local DAO makes it a saved contact when the feed
        // opens again.
        FlypApp.getInstance().getContactDAO().update(contact);
        open(0);
        shadowOf(activity).clickMenuItem(R.id.view_contact);
        Intent view = shadowOf(activity).getNextStartedActivity();
        // Viewing a saved contact opens the details screen in READ mode.
        assertEquals("READ", view.getStringExtra("OPERATION"));
    }

    @Test
    public void aPlanWithoutTextsStopsTheText() throws Exception {
        // Stores a plan with the id used by PaidNumber.create that has texts turned off.
        FlypApp.getInstance().getPlanDAO().save(List.of(JsonParser.getObject(
                "{\"systemPlanId\":\"solo-us-30\",\"voiceEnabled\":true,\"smsEnabled\":false,\"mmsEnabled\":true}",
                flyp.android.pojo.purchase.SystemPlan.class)));
        open(0);
        ((EditText) activity.findViewById(R.id.cf_message)).setText("Blocked by plan");
        activity.findViewById(R.id.cf_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal is a support dialog fragment under the tag ContactFeedActivity, read from
        // the fragment manager.
        android.support.v4.app.Fragment dialog = ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("ContactFeedActivity");
        assertEquals(activity.getString(R.string.disabled_sms_title), dialog.getArguments().getString("title"));
        // The text never reaches the server.
        assertTrue(comms().isEmpty());
    }

    @Test
    public void aPlanWithoutMmsStopsPicturesAndClips() throws Exception {
        // Stores a plan with the same id and MMS turned off.
        FlypApp.getInstance().getPlanDAO().save(List.of(JsonParser.getObject(
                "{\"systemPlanId\":\"solo-us-30\",\"voiceEnabled\":true,\"smsEnabled\":true,\"mmsEnabled\":false}",
                flyp.android.pojo.purchase.SystemPlan.class)));
        open(0);
        ((ContactFeedView.PopupMenuListener) activity).onMicrophonePressed();
        ((ContactFeedView.PopupMenuListener) activity).onAttachImagePressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the microphone nor the attach-image callback starts an activity, and a dialog is
        // shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPictureDialogAnswersAfterTheScreenTurns() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactFeedActivity.class).putExtra("CONTACT_ID", contact.getId());
        ActivityController<ContactFeedActivity> screen = Robolectric.buildActivity(ContactFeedActivity.class, intent).setup();
        // The dialog fragment is shown with the feed activity passed as its last argument, then
        // the activity is recreated as on a screen turn.
        GenericImageDialogFragment.newInstance("Send image", "Send this image?", "Send", "Cancel", null, screen.get())
                .show(screen.get().getSupportFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();

        activity = screen.recreate().get();
        // The positive answer is given on the recreated screen's dialog.
        answer(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The dialog closes after the answer, and nothing reaches the server.
        assertTrue(comms().isEmpty());
    }
}
