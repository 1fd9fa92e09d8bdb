/*
 * Reads JSON bodies into Persona and Communication with a plain Gson and checks the getters the
 * app relies on. The personas are a trial whose expiration has long passed and a paid one whose
 * expiration is far ahead. The communications are a voicemail with its ids and content, and a bare
 * entry holding only an id and a type.
 */
package flyp.android.pojo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import flyp.android.enums.CommType;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.persona.Persona;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Bodies read as Retrofit's GsonConverterFactory reads them: a plain Gson over the declared type.
 */
public class GsonReadTest {
    /**
     * One default Gson with no adapters registered, so each pojo field, or its serialized name,
     * must match the JSON key.
     */
    private final Gson gson = new Gson();

    @Test
    public void personaFromJson() {
        List<Persona> personas = gson.fromJson("[{\"id\":\"p1\",\"number\":\"+12125550100\",\"countryCode\":\"US\","
                + "\"colorIndex\":\"2\",\"planId\":\"plan-us\",\"status\":\"available\",\"subscriptionId\":\"trial\","
                + "\"expiration\":\"2001-01-01T00:00:00Z\"},"
                + "{\"id\":\"p2\",\"subscriptionId\":\"sub_9\",\"expiration\":\"2999-01-01T00:00:00Z\"}]",
                new TypeToken<List<Persona>>() {}.getType());

        Persona trial = personas.get(0);
        assertEquals("+12125550100", trial.getNumber());
        // colorIndex arrives as the JSON string "2" and the getter hands back a string, so the
        // test parses it.
        assertEquals(2, Integer.parseInt(trial.getColorIndex()));
        assertEquals("plan-us", trial.getPlanId());
        // The first persona's subscriptionId is "trial" and its expiration is long past, so it
        // must report trial, expired and inactive at once.
        assertTrue(trial.isTrial());
        assertTrue(trial.isExpired());
        assertTrue(trial.isInactive());
        // The day count also comes back as a string; for an expiration in the past it must parse
        // to a negative number.
        assertTrue(Integer.parseInt(trial.getDaysUntilExpiration(true, true)) < 0);

        Persona paid = personas.get(1);
        // A real subscription id and a future expiration: neither trial nor expired.
        assertFalse(paid.isTrial());
        assertFalse(paid.isExpired());
    }

    @Test
    public void communicationFromJson() {
        List<Communication> comms = gson.fromJson("[{\"id\":\"c1\",\"personaId\":\"p1\",\"contactId\":\"k1\","
                + "\"commType\":\"voicemail\",\"content\":\"http://host/vm.wav\",\"updatedAt\":\"2019-05-03T16:05:00Z\"},"
                + "{\"id\":\"c2\",\"commType\":\"inbound call received\"}]",
                new TypeToken<List<Communication>>() {}.getType());

        Communication vm = comms.get(0);
        assertEquals(CommType.VOICEMAIL, vm.getCommType());
        assertEquals("k1", vm.getContactId());
        assertEquals("http://host/vm.wav", vm.getContent());
        // Keys absent from the JSON leave these object fields null; Gson does not fill in empty
        // values.
        assertNull(vm.getMmsList());
        assertNull(vm.getCommState());
        // The enum must map the wire text "inbound call received" to this constant, spelled as the
        // code spells it.
        assertEquals(CommType.INBOUND_CALL_RECIEVED, comms.get(1).getCommType());
    }
}
