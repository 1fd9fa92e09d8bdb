/*
 * Wraps a JPEG picture in an MMS MIME message, writes it to a file, reads the file back through
 * MimeUtil's parser, and checks that the picture bytes, a thumbnail and a cache entry all come out
 * the other side. A second test sends a picture whose file has been deleted and expects no message
 * file to be left over.
 */
package flyp.android.util.mms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import flyp.android.enums.MmsType;
import flyp.android.pojo.mms.Image;
import flyp.android.pojo.mms.Mms;
import flyp.android.storage.MmsCacheDAO;
import flyp.android.util.file.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MimeUtilTest {

    @Test
    public void aPictureMessageReadsBackAsTheSamePictureAndIsCached() throws Exception {
        FileManager files = FileManager.getInstance(RuntimeEnvironment.getApplication());
        File photo = files.createEmptyFile(".jpg");
        // A 64 by 48 solid blue bitmap compressed at quality 90 gives a real JPEG for the Image
        // part to carry.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MimeUtil mime = MimeUtil.getInstance();
        File sent = mime.saveMimeAsFile(RuntimeEnvironment.getApplication(),
                mime.generateMime("+12125550100", "+12125550111", new Image(PhotoUtil.getInstance(), files, photo)));

        // The message file's contents, read as a string, go through createMimeFromResult and
        // parseMime, with contact-1 and comm-1 as the ids the parts are filed under.
        List<Mms> parts = mime.parseMime(mime.createMimeFromResult(new String(Files.readAllBytes(sent.toPath()))),
                files, PhotoUtil.getInstance(), "contact-1", "comm-1");
        assertEquals(1, parts.size());
        assertEquals(MmsType.IMAGE, parts.get(0).getType());
        // The parsed part's file must hold byte for byte the JPEG written above.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(parts.get(0).getFile().toPath()));
        Image part = (Image) parts.get(0);
        assertNotNull(part.getThumbBitmap());
        part.loadImageBitmap();
        assertFalse(part.getImageBitmap().isRecycled());
        // Parsing is expected to have cached the part under contact-1, comm-1 and part "1".
        assertEquals(MmsType.IMAGE, new MmsCacheDAO(files).fetch("contact-1", "comm-1", "1").getType());
    }

    @Test
    public void aMessageThatCannotBeWrittenLeavesNoEarlierOneToSend() throws Exception {
        FileManager files = FileManager.getInstance(RuntimeEnvironment.getApplication());
        File photo = files.createEmptyFile(".jpg");
        MimeUtil mime = MimeUtil.getInstance();
        mime.saveMimeAsFile(RuntimeEnvironment.getApplication(), mime.generateMime("+12125550100", "+12125550111", new Image(PhotoUtil.getInstance(), files, photo)));
        // the picture's file is gone (the cache was cleared) before it is sent again
        photo.delete();
        // The second generateMime reuses the same File, which no longer exists on disk; the
        // returned file is expected to be absent, so nothing from the first call can be sent by
        // mistake.
        File sent = mime.saveMimeAsFile(RuntimeEnvironment.getApplication(),
                mime.generateMime("+12125550100", "+12125550111", new Image(PhotoUtil.getInstance(), files, photo)));
        assertFalse(sent.exists());
    }
}
