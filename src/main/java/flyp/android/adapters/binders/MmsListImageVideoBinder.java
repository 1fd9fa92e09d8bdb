/*
 * Fills a reused list-item holder from one MMS part and wires a tap on its root to the feed
 * listener's viewMms. The holder setter is picked by the part's type. thumbnail makes an image's
 * thumbnail lazily and then keeps returning whatever the image holds.
 */
package flyp.android.adapters.binders;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import flyp.android.adapters.holders.ListItemImageVideoHolder;
import flyp.android.pojo.mms.Image;
import flyp.android.pojo.mms.Mms;
import flyp.android.pojo.mms.Text;
import flyp.android.views.activities.ContactFeedView;

/**
 * Binds a picture, video or text of an MMS list; a tap opens it in the viewer.
 */
public class MmsListImageVideoBinder {
    private ContactFeedView.ContactFeedViewListener listener;

    public MmsListImageVideoBinder(ContactFeedView.ContactFeedViewListener listener) {
        this.listener = listener;
    }

    /**
     * AUDIO and any other type set no content here. The click listener on root is still replaced,
     * so a recycled holder opens the part it now shows.
     */
    public void displayMms(ListItemImageVideoHolder holder, final Mms mms) {
        switch (mms.getType()) {
            case IMAGE:
                holder.setImage(thumbnail((Image) mms));
                break;
            case TEXT:
                holder.setTextContent(((Text) mms).getContent());
                break;
            case VIDEO:
                holder.setVideo(Uri.fromFile(mms.getFile()));
                break;
        }
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.viewMms(mms);
            }
        });
    }

    /**
     * A cached picture has its thumbnail made on first showing.
     */
    public static Bitmap thumbnail(Image image) {
        // Generation is tried only while no thumbnail is held and a file exists. Without a file
        // the result is what getThumbBitmap holds, possibly null.
        if (image.getThumbBitmap() == null && image.getFile() != null) {
            image.generateThumbBitmap();
        }
        return image.getThumbBitmap();
    }
}
