/*
 * Records a voicemail greeting through the voicemail screen and checks that the backend stores the
 * same WAV bytes. It also checks that deleting the greeting and switching to the default behave
 * differently. One BackendServer serves the whole class, and each test gets a fresh paid persona.
 * Robolectric's audio recorder is fed by a source that paces reads in real time, so recording for
 * a wall-clock interval yields a predictable amount of audio. Dialogs and posted work run only
 * when the main looper is idled, which is why clicks are followed by idle calls.
 */
package flyp.android.activities;

import static flyp.android.PaidNumber.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonObject;

import flyp.android.FlypApp;
import flyp.android.PaidNumber;
import flyp.android.R;
import flyp.android.models.Greetings;
import flyp.android.pojo.greeting.Greeting;
import flyp.android.pojo.persona.Persona;
import flyp.backend.BackendServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 34: record a voicemail greeting, save it to the backend, delete it back to the default.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailActivityTest {
    /**
     * Shared by all tests and stopped after the last one; in this class its state is read only
     * under a lock on server.state.
     */
    private static BackendServer server;
    private Persona persona;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = PaidNumber.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        persona = PaidNumber.create(server, "solo-us-30");
        Numbers.fetch();
        Numbers.nameNetworks();
        // the microphone: a steady tone, 0.1 s of it per read, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeping sizeInBytes / 16 ms paces data at 16 bytes per millisecond: a
                    // 1600-byte read blocks 100 ms, so one second yields 16000 bytes. An interrupt
                    // reports 0 bytes read.
                    Thread.sleep(sizeInBytes / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < sizeInBytes; i++) audioData[offsetInBytes + i] = (byte) (i % 32 * 4);
                return sizeInBytes;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private VoicemailActivity open() {
        Intent intent = new Intent(FlypApp.getAppContext(), VoicemailActivity.class).putExtra("PERSONA_ID", persona.getId());
        ActivityController<VoicemailActivity> c = Robolectric.buildActivity(VoicemailActivity.class, intent);
        return c.setup().get();
    }

    private Greeting greeting() {
        // Slot 0 of the persona's greetings as the app holds them locally.
        return Greetings.getInstance().getGreeting(persona.getId(), 0);
    }

    private JsonObject serverGreeting() {
        synchronized (server.state) {
            // A deep copy is returned so callers can read it after the lock is released while
            // backend threads go on changing the stored object.
            return server.state.greetings.get(persona.getId()).get(0).deepCopy();
        }
    }

    private static void confirm() {
        // The first idle lets the confirmation dialog show; the second runs whatever the positive
        // button posted.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records about a second and saves it; returns the screen. */
    private VoicemailActivity recordAndSave() throws Exception {
        final VoicemailActivity activity = open();
        activity.findViewById(R.id.vm_rbutton_custom).performClick();
        activity.findViewById(R.id.vm_button_record).performClick();
        // The sleep is real time because the source is paced by the wall clock: 1200 ms gives
        // about 19200 bytes, above the 16000 the first test requires.
        Thread.sleep(1200);
        activity.findViewById(R.id.vm_button_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.save);
        // Saving completes asynchronously, so the helper waits until the activity is finishing
        // before returning it.
        waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void recordedGreetingReachesTheBackendAndDeleteRestoresTheDefault() throws Exception {
        VoicemailActivity activity = recordAndSave();

        File saved = new File(activity.getFilesDir(), greeting().getId() + ".wav");
        // More than a 44-byte WAV header plus 16000 bytes, about one second of the paced source.
        assertTrue(saved.length() > 44 + 16000);
        JsonObject g = serverGreeting();
        assertEquals("user", g.get("type").getAsString());
        synchronized (server.state) {
            // The backend media stored under the greeting's id must match the local file byte for
            // byte.
            assertArrayEquals(Files.readAllBytes(saved.toPath()), server.state.media.get(g.get("id").getAsString()));
        }

        activity = open();
        activity.findViewById(R.id.vm_button_delete).performClick();
        confirm();
        // Deletion updates the backend and removes the local file asynchronously, so both are
        // awaited before the local greeting type is checked.
        waitFor(() -> "default".equals(serverGreeting().get("type").getAsString()));
        waitFor(() -> !saved.exists());
        assertEquals("default", greeting().getType());
    }

    @Test
    public void choosingTheDefaultOnlyDropsTheRecordingOnThePhone() throws Exception {
        recordAndSave();
        File saved = new File(FlypApp.getAppContext().getFilesDir(), greeting().getId() + ".wav");

        VoicemailActivity activity = open();
        // Choosing the default and saving asks for confirmation. Afterwards the screen closes and
        // only the local recording is gone, while the backend still holds the user greeting.
        activity.findViewById(R.id.vm_rbutton_default).performClick();
        shadowOf(activity).clickMenuItem(R.id.save);
        confirm();

        assertTrue(activity.isFinishing());
        assertFalse(saved.exists());
        assertEquals("user", serverGreeting().get("type").getAsString());
    }

    @Test
    public void withoutANumberTheScreenCloses() {
        // Both a missing and an empty persona id must make the screen finish during create alone.
        for (String id : new String[]{null, ""}) {
            Intent intent = new Intent(FlypApp.getAppContext(), VoicemailActivity.class).putExtra("PERSONA_ID", id);
            assertTrue(Robolectric.buildActivity(VoicemailActivity.class, intent).create().get().isFinishing());
        }
    }
}
