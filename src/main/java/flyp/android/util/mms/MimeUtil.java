/*
 * Builds outgoing MIME messages around one MMS file, writes them to a private app file, and parses
 * received MIME text back into Text, Image, Video and Audio objects cached through FileManager. A
 * lazily created singleton holds one mail Session, built from system properties, that both
 * building and parsing use. Sending goes generateMime then saveMimeAsFile; receiving goes
 * createMimeFromResult then parseMime. Errors are logged and swallowed, so callers get incomplete
 * messages, null or shorter lists instead of exceptions.
 */
package flyp.android.util.mms;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import flyp.android.enums.MmsType;
import flyp.android.logging.Log;
import flyp.android.pojo.mms.Audio;
import flyp.android.pojo.mms.Image;
import flyp.android.pojo.mms.Mms;
import flyp.android.pojo.mms.Text;
import flyp.android.pojo.mms.Video;
import flyp.android.util.file.FileManager;
import flyp.android.util.file.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Utility class for MMS related tasks
 */
public class MimeUtil {

    private static final String TAG = "MimeUtil";
    private static final String filename = "mime";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static MimeUtil instance;
    private Session session = Session.getInstance(System.getProperties());
    /**
     * Reassigned on every saveMimeAsFile call; it only lives for the duration of one write.
     */
    private FileOutputStream outputStream;
    private FileUtil fileUtil;
    private Log log;

    private static final String MULTIPART = "multipart";

    // content types
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String TYPE_TEXT = "text/";
    private static final String TYPE_IMAGE = "image/";
    private static final String TYPE_VIDEO = "video/";
    private static final String TYPE_AUDIO = "audio/";
    private static final String TYPE_OCTET_STREAM = "application/octet-stream";

    public static MimeUtil getInstance() {
        if (instance == null) {
            instance = new MimeUtil();
        }
        return instance;
    }

    private MimeUtil() {
        fileUtil = FileUtil.getInstance();
        log = Log.getInstance();
    }

    /**
     * Generates a new MimeMessage from the given attributes
     */
    public Message generateMime(String fromAddress, String toAddress, Mms mms) {
        // Each step below has its own try, so a bad sender address still leaves the recipient,
        // header and attachment steps to run, and the message is returned even if some steps
        // failed.
        Message rawMessage = new MimeMessage(session);

        // add sender address
        try {
            rawMessage.addFrom(new Address[]{new InternetAddress(fromAddress)});
        } catch (Throwable any) {
            log.e(any);
        }

        // add recipient address
        try {
            rawMessage.addRecipients(Message.RecipientType.TO, new Address[]{new InternetAddress(toAddress)});
        } catch (Throwable any) {
            log.e(any);
        }

        File file = mms.getFile();
        // add content-type header
        try {
            // The header is the type prefix plus the extension minus its first character; an IMAGE
            // file whose extension comes back as ".jpg" gives "image/jpg". An MmsType without a
            // case in getContentType makes the builder append the text "null".
            StringBuilder builder = new StringBuilder();
            builder.append(getContentType(mms.getType()));
            builder.append(fileUtil.getFileExtension(file.getName()).substring(1));
            rawMessage.addHeader(CONTENT_TYPE, builder.toString());
        } catch (Throwable any) {
            log.e(any);
        }

        // add attachment
        MimeBodyPart mimeBodyPart = new MimeBodyPart();
        // The file becomes the single body part of a multipart, keeping its original name, and
        // that multipart is the whole message content.
        FileDataSource attachment = new FileDataSource(file);
        Multipart multipart = new MimeMultipart();
        try {
            mimeBodyPart.setDataHandler(new DataHandler(attachment));
            mimeBodyPart.setFileName(file.getName());
            multipart.addBodyPart(mimeBodyPart);
            rawMessage.setContent(multipart);
        } catch (Throwable any) {
            log.e(any);
        }

        return rawMessage;
    }

    /**
     * Generates a File containing the data for a given MimeMessage.
     */
    public File saveMimeAsFile(Context context, Message rawMessage) {
        // The message is serialized to memory first so the same bytes can be logged and then
        // written to disk.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            rawMessage.writeTo(baos);
            byte[] bytes = baos.toByteArray();

            String mimeString = new String(bytes);
            log.d(TAG, "mime string: " + mimeString);

            // Always the same file name in the app's private files directory; MODE_PRIVATE
            // replaces any earlier content, so the file holds only the latest message.
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                outputStream.write(bytes);
            } finally {
                outputStream.close();
            }
        } catch (Throwable any) {
            log.e(any);
            context.deleteFile(filename);
        }

        // This path is returned even when writing failed. The file is then deleted, so reading it
        // fails instead of sending an earlier message.
        return new File(context.getFilesDir(), filename);
    }

    /**
     * Creates a new mime message from the given string
     */
    @TargetApi(19)
    public MimeMessage createMimeFromResult(String response) {
        // Stays null if parsing fails; passing that null to parseMime yields an empty list,
        // because the resulting exception is caught there.
        MimeMessage mimeMessage = null;
        try {
            InputStream inputStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
            mimeMessage = new MimeMessage(session, inputStream);
        } catch (Throwable any) {
            log.e(any);
        }
        return mimeMessage;
    }

    /**
     * Parse a Mime message to extract the Mms's attached to it
     */
    public List<Mms> parseMime(MimeMessage mimeMessage, FileManager fileManager, PhotoUtil photoUtil, String threadId, String commRecordId) {
        // Only a top-level type containing "multipart" is read; any other message returns an empty
        // list.
        List<Mms> mmsList = new ArrayList<>();
        try {
            String contentType = mimeMessage.getContentType();
            if (contentType.contains(MULTIPART)) {
                Multipart multipart = (Multipart) mimeMessage.getContent();
                int count = multipart.getCount();

                // loop through all parts of the message
                for (int i = 0; i < count; i++) {
                    MimeBodyPart mimeBodyPart = (MimeBodyPart) multipart.getBodyPart(i);

                    // check if there is enough space on the device for this file, if not then clear cached files
                    if (!fileManager.hasSufficientSpace(mimeBodyPart.getSize())) {
                        fileManager.deleteAll();
                    }

                    // A part without a Content-Type header is plain text, MIME's default.
                    String[] header = mimeBodyPart.getHeader(CONTENT_TYPE);
                    // Only the first Content-Type value is used, and matching below is by
                    // substring, so "text/html" also counts as text.
                    contentType = header == null ? "text/plain" : String.valueOf(header[0]);

                    printLog(mimeBodyPart);

                    // text body part
                    if (contentType.contains(TYPE_TEXT)) {
                        Text mms = new Text(threadId, commRecordId, String.valueOf(i + 1), String.valueOf(mimeBodyPart.getContent()));
                        fileManager.cacheFile(mms);
                        mmsList.add(mms);
                    } else {
                        // multimedia file
                        try {
                            // only handle attachments or parts that carry a file name
                            if (Part.ATTACHMENT.equalsIgnoreCase(mimeBodyPart.getDisposition())
                                    || mimeBodyPart.getFileName() != null) {
                                // create empty file
                                File file = fileManager.createEmptyFile(fileUtil.getFileExtension(mimeBodyPart.getFileName()));

                                // save file to it
                                mimeBodyPart.saveFile(file);

                                // create Image object
                                if (contentType.contains(TYPE_IMAGE)) {
                                    // Image is checked before video and audio; the first branch
                                    // whose prefix the type contains wins.
                                    Image mms = new Image(threadId, commRecordId, String.valueOf(i + 1), photoUtil, fileManager, file);
                                    // generate cached thumbnail
                                    mms.generateThumbBitmap();
                                    fileManager.cacheFile(mms);
                                    mmsList.add(mms);
                                    log.d(TAG, "new Image added to mmsList");
                                } else if (contentType.contains(TYPE_VIDEO) || contentType.contains(TYPE_OCTET_STREAM)) {
                                    // octet-stream parts are treated as video
                                    // create Video object
                                    Video mms = new Video(threadId, commRecordId, String.valueOf(i + 1), file);
                                    fileManager.cacheFile(mms);
                                    mmsList.add(mms);
                                    log.d(TAG, "new Video added to mmsList");
                                } else if (contentType.contains(TYPE_AUDIO)) {
                                    // create Audio object
                                    Audio mms = new Audio(threadId, commRecordId, String.valueOf(i + 1), file);
                                    fileManager.cacheFile(mms);
                                    mmsList.add(mms);
                                    log.d(TAG, "new Audio added to mmsList");
                                }
                            }
                        } catch (Throwable t) {
                            // Failure on one media part is logged and the loop moves on to the
                            // next part.
                            log.e(t);
                        }
                    }
                }
            }
        } catch (Throwable any) {
            log.e(any);
        }

        return mmsList;
    }

    /**
     * Extracts the extension for a file
     */
    public String getExtension(Context context, Uri uri) {
        // Content URIs are resolved through the ContentResolver's MIME type, so a type of
        // "image/jpeg" gives "jpg"; other URIs take the extension from the path's file URL. The
        // result has no leading dot and may be null or empty when nothing maps.
        String extension;

        // check URI schema
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            // file is a content URI
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            // file is a normal URI
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }

        log.d(TAG, " extension: " + extension);
        return extension;
    }

    /**
     * Converts the MmsType to a corresponding content type
     */
    private String getContentType(MmsType type) {
        // Returns a prefix ending in a slash for the four handled types; any other value returns
        // null.
        String content = null;
        switch (type) {
            case TEXT:
                content = TYPE_TEXT;
                break;
            case IMAGE:
                content = TYPE_IMAGE;
                break;
            case VIDEO:
                content = TYPE_VIDEO;
                break;
            case AUDIO:
                content = TYPE_AUDIO;
                break;
        }
        return content;
    }

    /**
     * Debug output only; any getter that throws is caught so parsing of the part continues.
     */
    private void printLog(MimeBodyPart mimeBodyPart) {
        try {
            log.d(TAG, " contentType: " + mimeBodyPart.getContentType());
            log.d(TAG, " filename: " + mimeBodyPart.getFileName());
            log.d(TAG, " encoding: " + mimeBodyPart.getEncoding());
            log.d(TAG, " size: " + mimeBodyPart.getSize());
            log.d(TAG, " contentID: " + mimeBodyPart.getContentID());
            log.d(TAG, " description: " + mimeBodyPart.getDescription());
            log.d(TAG, " disposition: " + mimeBodyPart.getDisposition());
            log.d(TAG, " allHeaders: " + mimeBodyPart.getAllHeaders());
            log.d(TAG, " allHeaderLines: " + mimeBodyPart.getAllHeaderLines());
            log.d(TAG, "extension: " + fileUtil.getFileExtension(mimeBodyPart.getFileName()));
        } catch (Throwable any) {
            log.e(any);
        }
    }
}
