package flyp.android.tasks.native_contacts;

import android.content.Context;
import android.os.AsyncTask;

import flyp.android.util.contact.NativeContactUtil;

/**
 * Puts a temporary entry in the phone book off the UI thread: the number dialled (the bridge)
 * under the name to show while the call runs. The listener then gets the number to dial.
 */
public class CreateNativeContactTask extends AsyncTask<Void, Void, Void> {

    private Context ctx;
    private String name;
    private String number;
    private String label;
    private NativeContactUtil nativeContactUtil;
    private String source;
    private CreateNativeContactListener listener;

    public CreateNativeContactTask(Context ctx, String name, String number, String label,
                                   NativeContactUtil nativeContactUtil, String source,
                                   CreateNativeContactListener listener) {
        this.ctx = ctx;
        this.name = name;
        this.number = number;
        this.label = label;
        this.nativeContactUtil = nativeContactUtil;
        this.source = source;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        nativeContactUtil.createContactEntry(ctx, name, number, label);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onNativeContactCreated(number, source);
    }

    public interface CreateNativeContactListener {
        void onNativeContactCreated(String number, String source);
    }
}
