/*
 * Exercises the storage layer inside Robolectric's application: personas with their greetings and
 * contacts saved by SavePersonasTask, lookups and deletes scoped to one persona, client
 * credentials written by ClientDAO, and pruning of the MMS cache. Tasks run on a same-thread
 * executor. The callbacks they post to the main looper are delivered by idling that looper before
 * any assertion. A restart calls onCreate again on the same application after clearing a
 * singleton, so the values checked afterwards have to come from what was stored rather than from
 * objects still in memory.
 */
package flyp.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import flyp.android.FlypApp;
import flyp.android.models.Greetings;
import flyp.android.pojo.Client;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.mms.Text;
import flyp.android.pojo.mms.Video;
import flyp.android.pojo.persona.Persona;
import flyp.android.tasks.mms.PruneMmsCacheTask;
import flyp.android.tasks.persona.SavePersonasTask;
import flyp.android.util.file.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Runs each task on the calling thread, so executeOnExecutor finishes the background work
     * before it returns.
     */
    private static final Executor NOW = Runnable::run;
    /**
     * Gson's lenient reading accepts these unquoted keys and single quotes. p1 has two greetings
     * and contact c1, and p2 has contact c2 and no greetings. The tests below rely on these ids
     * and numbers, and on "Busy" being greeting index 1 of p1.
     */
    private static final String PERSONAS = "[{id:'p1',number:'+12125550101',createdAt:'2020-01-01T00:00:00Z',"
            + "greetings:[{id:'g0',personaId:'p1',text:'Leave a message'},{id:'g1',personaId:'p1',text:'Busy'}],"
            + "contacts:[{id:'c1',name:'Ann',number:'+12125550199'}]},"
            + "{id:'p2',number:'+12125550102',createdAt:'2021-01-01T00:00:00Z',contacts:[{id:'c2',name:'Bob',number:'+12125550198'}]}]";

    /**
     * Calls onCreate a second time on the same application instance, which is how these tests
     * model a fresh start.
     */
    private FlypApp restart() {
        FlypApp app = (FlypApp) RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    private FlypApp savePersonas() {
        FlypApp app = (FlypApp) RuntimeEnvironment.getApplication();
        List<Persona> personas = new Gson().fromJson(PERSONAS, new TypeToken<List<Persona>>() {}.getType());
        // A one-element array, because the lambda can capture only effectively final locals and
        // still has to store the result.
        final int[] result = {0};
        new SavePersonasTask(app.getPersonaDAO(), app.getGreetingDAO(), app.getContactDAO(), personas,
                r -> result[0] = r).executeOnExecutor(NOW);
        // The result callback sits queued on the main looper and only runs once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result[0]);
        return app;
    }

    @Test
    public void personasComeBackWithTheirGreetingsAndContactsAfterARestart() {
        savePersonas();
        ReflectionHelpers.setStaticField(Greetings.class, "instance", null); // none held in a new process
        FlypApp app = restart();

        List<Persona> personas = app.getPersonaDAO().getAllPersonas();
        assertEquals(2, personas.size());
        assertEquals("p1", personas.get(0).getId());
        assertEquals("+12125550101", personas.get(0).getNumber());
        // Greetings was cleared above, so this has to be reloaded from what was saved; index 1 of
        // p1 is "Busy" in PERSONAS.
        assertEquals("Busy", Greetings.getInstance().getGreeting("p1", 1).getText());
        assertEquals("Ann", app.getContactDAO().getContactforId("c1").getName());
        // c1 has no personaId in the JSON, so this checks that the save attached it from the
        // persona that holds it.
        assertEquals("p1", app.getContactDAO().getContactforId("c1").getPersonaId());
    }

    @Test
    public void aContactIsFoundByNumberOnlyWithinItsPersona() {
        ContactDAO contacts = savePersonas().getContactDAO();
        assertEquals("c1", contacts.getContactForNumber("p1", "+12125550199").getId());
        // The same number under p2 is expected to give null, since the number belongs to c1 only
        // within p1.
        assertNull(contacts.getContactForNumber("p2", "+12125550199"));
    }

    @Test
    public void deletingAPersonasRowsLeavesTheOthers() {
        FlypApp app = savePersonas();
        Gson gson = new Gson();
        // Gson fills only the three fields given; m1 ties p1 to c1 and m2 ties p2 to c2, so
        // removing p1's rows should leave only the m2 side.
        app.getCommContactDAO().save(gson.fromJson("{id:'m1',personaId:'p1',contactId:'c1'}", Communication.class));
        app.getCommContactDAO().save(gson.fromJson("{id:'m2',personaId:'p2',contactId:'c2'}", Communication.class));

        // Removes p1's communications, then its contacts, then the persona itself; c2, m2 and p2
        // must come through untouched.
        app.getCommContactDAO().deleteAllForPersonaId("p1");
        app.getContactDAO().deleteAllForPersona("p1");
        app.getPersonaDAO().delete("p1");

        assertNull(app.getContactDAO().getContactforId("c1"));
        assertEquals("c2", app.getContactDAO().getContactforId("c2").getId());
        assertEquals(0, app.getCommContactDAO().getCommsForContact("c1").size());
        assertEquals(1, app.getCommContactDAO().getCommsForContact("c2").size());
        assertEquals(1, app.getPersonaDAO().getAllPersonas().size());
    }

    @Test
    public void theClientsUserIdAndTokenSurviveARestart() throws Exception {
        Client client = Client.getInstance();
        client.setUserId("u1");
        client.setAuthToken("t1");
        new ClientDAO().updateClient(client);

        // Clearing the private static instance field through reflection drops the Client set up
        // above, so the values checked after the restart have to come from what updateClient
        // wrote.
        Field instance = Client.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        restart();

        assertEquals("u1", Client.getInstance().getUserId());
        assertEquals("t1", Client.getInstance().getAuthToken());
        // back to the one FlypAPI holds (it keeps the first Client of the run)
        instance.set(null, client);
    }

    @Test
    public void pruningRemovesOnlyWhatWasCachedBeforeTheCutOff() throws Exception {
        FileManager fileManager = FileManager.getInstance();
        MmsCacheDAO cache = new MmsCacheDAO(fileManager);
        File old = fileManager.createEmptyFile(".mp4");
        cache.cache(new Video("t", "r1", "1", old));
        // The two sleeps keep the cut-off strictly between the two cache times even on a coarse
        // clock. r1 is cached at least 5 ms before cutoff and r2 at least 5 ms after it, so only
        // r1 falls before it.
        Thread.sleep(5);
        long cutoff = System.currentTimeMillis();
        Thread.sleep(5);
        cache.cache(new Text("t", "r2", "1", "hi"));

        final int[] deleted = {-1};
        // The callback gets a status and a count. Starting at -1 means a callback that never runs
        // fails the count check instead of passing as 0.
        new PruneMmsCacheTask(fileManager, cutoff, (status, n) -> deleted[0] = n).executeOnExecutor(NOW);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the video cached before the cut-off should go, along with its file on disk and its
        // parts; the text cached after it stays readable.
        assertEquals(1, deleted[0]);
        assertFalse(old.exists());
        assertNull(cache.fetch("t", "r1", "1"));
        assertEquals("hi", ((Text) cache.fetch("t", "r2", "1")).getContent());
        assertTrue(cache.fetchParts("r1").isEmpty());
    }
}
