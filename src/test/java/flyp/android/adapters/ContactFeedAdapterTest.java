/*
 * Tests two things: how the contact feed adapter lays out rows and merges server pages, and how
 * the MMS part adapter reuses one view holder. Communications are parsed from small JSON strings
 * in which only id, type and timestamp vary. Rows are compared as comma-joined view types.
 */
package flyp.android.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import flyp.android.R;
import flyp.android.adapters.binders.MmsListImageVideoBinder;
import flyp.android.adapters.holders.ListItemImageVideoHolder;
import flyp.android.enums.CommState;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.mms.Image;
import flyp.android.pojo.mms.Text;
import flyp.android.pojo.mms.Video;
import flyp.android.util.file.FileManager;
import flyp.android.util.mms.PhotoUtil;
import flyp.android.volley.backend.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactFeedAdapterTest {

    /**
     * Builds a communication the way server responses are parsed; the content is fixed because
     * only order, type and state matter here.
     */
    private static Communication comm(String id, String type, String at) {
        return JsonParser.getObject("{\"id\":\"" + id + "\",\"commType\":\"" + type + "\",\"content\":\"x\",\"updatedAt\":\"" + at + "\"}",
                Communication.class);
    }

    /** Rows as a string: a date opens each day, then that day's communications oldest first. */
    private static String rows(ContactFeedAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) out.add(String.valueOf(adapter.getItemViewType(i)));
        return String.join(",", out);
    }

    @Test
    public void oldestFirstWithADateOpeningEachDay() {
        // 0 date, 1 text, 2 call, 3 audio, 4 MMS
        ContactFeedAdapter adapter = new ContactFeedAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(
                comm("c3", "voicemail", "2019-05-04T09:00:00Z"),
                comm("c1", "inbound text", "2019-05-03T10:00:00Z"),
                comm("c2", "outbound call", "2019-05-03T11:00:00Z"))), "1", null);
        // Sorted oldest first: the first day's date, its text and call, then the second day's date
        // and the voicemail, even though the list was given with the voicemail first.
        assertEquals("0,1,2,0,3", rows(adapter));

        // the server's newest-first page: one known again, one new of the second day
        adapter.addItems(Arrays.asList(comm("c4", "inbound mms", "2019-05-04T12:00:00Z"), comm("c1", "inbound text", "2019-05-03T10:00:00Z")));
        // The known communication is not added twice. The new MMS lands after the voicemail under
        // the existing second-day date, so a two-item page adds a single row.
        assertEquals("0,1,2,0,3,4", rows(adapter));
    }

    @Test
    public void aServerCopyKeepsTheMmsStateKnownHere() {
        Communication loaded = comm("m1", "inbound mms", "2019-05-03T10:00:00Z");
        loaded.setCommState(CommState.LOADED);
        ContactFeedAdapter adapter = new ContactFeedAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(loaded)), "1", null);
        Communication again = comm("m1", "inbound mms", "2019-05-03T10:00:00Z");
        Communication fresh = comm("m2", "inbound mms", "2019-05-03T10:05:00Z");
        adapter.addItems(Arrays.asList(fresh, again));
        // A duplicate from the server takes over the LOADED state already known for that id, while
        // a new MMS starts EMPTY.
        assertEquals(CommState.LOADED, again.getCommState());
        assertEquals(CommState.EMPTY, fresh.getCommState());
    }

    @Test
    public void aRecycledMmsPartShowsOnlyItsOwnContent() {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        MmsListAdapter adapter = new MmsListAdapter(ctx, Arrays.asList(new Text("t", "c", "1", "Hello"),
                new Image(PhotoUtil.getInstance(), FileManager.getInstance()), new Video("t", "c", "3", new File("clip.mp4"))),
                new MmsListImageVideoBinder(null), null);
        // One holder is bound to part after part, as a recycled row would be, so each bind must
        // hide the views the previous part left visible.
        ListItemImageVideoHolder holder = (ListItemImageVideoHolder) adapter.onCreateViewHolder(new FrameLayout(ctx), 0);
        View text = holder.itemView.findViewById(R.id.licf_mms_text);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // An image bound after the text hides the text view.
        assertEquals(View.GONE, text.getVisibility());
        adapter.onBindViewHolder(holder, 2);
        // A video bound after the image hides the image view.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.licf_mms_image).getVisibility());
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 2);
        // Binding the text and then the video again leaves the text view hidden.
        assertEquals(View.GONE, text.getVisibility());
    }
}
