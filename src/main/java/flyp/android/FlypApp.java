package flyp.android;

import android.app.Application;
import android.content.Context;

import flyp.android.models.Greetings;
import flyp.android.pojo.Client;
import flyp.android.pojo.persona.Persona;
import flyp.android.storage.ClientDAO;
import flyp.android.storage.CommContactDAO;
import flyp.android.storage.CommGlobalDAO;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.GreetingDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.storage.PlanDAO;
import flyp.android.util.analytics.StatTracker;
import flyp.android.util.file.FileManager;

/**
 * FlypApp - the application: holds the app context, the DAOs and the persona selected. Set up
 * before any activity class loads, since their static fields read it.
 */
public class FlypApp extends Application {

    private static FlypApp instance;
    private static StatTracker statTracker;
    private static Persona selectedPersona;

    private PersonaDAO personaDAO;
    private ContactDAO contactDAO;
    private GreetingDAO greetingDAO;
    private PlanDAO planDAO;
    private CommGlobalDAO commGlobalDAO;
    private CommContactDAO commContactDAO;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // before the client is restored: setting its user id updates the tracker
        statTracker = StatTracker.getInstance();

        personaDAO = new PersonaDAO();
        contactDAO = new ContactDAO();
        greetingDAO = new GreetingDAO();
        planDAO = new PlanDAO();
        commGlobalDAO = new CommGlobalDAO();
        commContactDAO = new CommContactDAO();

        new ClientDAO().loadClient(Client.getInstance());
        for (Persona p : personaDAO.getAllPersonas()) {
            Greetings.getInstance().setGreetings(p.getId(), greetingDAO.getGreetings(p.getId()));
        }
        FileManager.getInstance(this);
    }

    public static FlypApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static StatTracker getStatTracker() {
        return statTracker;
    }

    public static Persona getSelectedPersona() {
        return selectedPersona;
    }

    public static void setSelectedPersona(Persona persona) {
        selectedPersona = persona;
    }

    public PersonaDAO getPersonaDAO() {
        return personaDAO;
    }

    public ContactDAO getContactDAO() {
        return contactDAO;
    }

    public GreetingDAO getGreetingDAO() {
        return greetingDAO;
    }

    public PlanDAO getPlanDAO() {
        return planDAO;
    }

    public CommGlobalDAO getCommGlobalDAO() {
        return commGlobalDAO;
    }

    public CommContactDAO getCommContactDAO() {
        return commContactDAO;
    }
}
