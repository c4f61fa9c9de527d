/*
 * Tests ZipChannelHelper, which reads key=value lines from an APK's zip comment. apk() builds that
 * comment as a two-byte magic value, a two-byte property length, the property bytes and three
 * trailing bytes. getChannel reads "c", getEncryptType reads "encryptType", and readZipValue reads
 * any key, giving null when it is absent. A different magic value raises ProtocolException, while
 * a zip without a comment gives null. getSubChannel reads the APK at the context's package
 * resource path and decrypts "c" with AES/CBC from Base64, giving "" when there is no "c".
 */
package cn.dallevan.base.utils.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;
import android.util.Base64;

import cn.dallevan.base.utils.AppContextHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ProtocolException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ZipChannelHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        AppContextHelper.init(RuntimeEnvironment.getApplication());
    }

    /** An APK whose zip comment is magic, length, properties and extra bytes, as the packer writes it. */
    private File apk(int magic, String properties) throws Exception {
        // ISO-8859-1 maps one char to one byte, so props.length is the byte count written into the
        // length field.
        byte[] props = properties.getBytes("ISO-8859-1");
        ByteArrayOutputStream comment = new ByteArrayOutputStream();
        comment.write(new ZipCommentReader.ZipShort(magic).getBytes());
        comment.write(new ZipCommentReader.ZipShort(props.length).getBytes());
        comment.write(props);
        // These bytes follow the properties, so the reader must stop at the length field instead
        // of reading to the end.
        comment.write(new byte[]{1, 2, 3});
        // the comment is raw bytes: a zip without one, whose length field (its last two bytes) is then set
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.closeEntry();
        zip.close();
        byte[] zipBytes = bytes.toByteArray();
        // A zip closed without a comment ends in a two-byte comment length of zero. Overwriting it
        // and appending the comment makes the file a valid zip with a comment. For the first test,
        // 29 property bytes give a comment of 2 + 2 + 29 + 3 = 36.
        System.arraycopy(new ZipCommentReader.ZipShort(comment.size()).getBytes(), 0, zipBytes, zipBytes.length - 2, 2);
        File file = tmp.newFile();
        FileOutputStream out = new FileOutputStream(file);
        out.write(zipBytes);
        comment.writeTo(out);
        out.close();
        return file;
    }

    @Test
    public void readsValuesFromTheComment() throws Exception {
        // Properties are newline-separated key=value lines.
        String path = apk(0x4D98, "c=channel_42\nencryptType=aes\n").getPath();
        assertEquals("channel_42", ZipChannelHelper.getChannel(path));
        assertEquals("aes", ZipChannelHelper.getEncryptType(path));
        assertNull(ZipChannelHelper.readZipValue(path, "missing"));
    }

    @Test
    public void wrongMagicAndNoCommentAreTold() throws Exception {
        try {
            // A magic value other than the one the reader expects must raise ProtocolException
            // instead of returning a value.
            ZipChannelHelper.getChannel(apk(0x1234, "c=x\n").getPath());
            fail();
        } catch (ProtocolException expected) {
        }
        File plain = tmp.newFile();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(plain));
        zip.putNextEntry(new ZipEntry("a"));
        zip.closeEntry();
        zip.close();
        // A zip with no comment at all gives null, not an exception.
        assertNull(ZipChannelHelper.getChannel(plain.getPath()));
    }

    @Test
    public void subChannelIsDecrypted() throws Exception {
        // Encrypts "sub_7" with the key, IV and mode that getSubChannel must undo. NO_WRAP keeps
        // the Base64 text on one line, so it fits into a single property line.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES"),
                new IvParameterSpec("YOUR_AES_IV_16BY".getBytes()));
        String sub = Base64.encodeToString(cipher.doFinal("sub_7".getBytes()), Base64.NO_WRAP);
        final File withSub = apk(0x4D98, "c=" + sub + "\n");
        final File withoutSub = apk(0x4D98, "encryptType=aes\n");
        assertEquals("sub_7", ZipChannelHelper.getSubChannel(contextWithApk(withSub)));
        // Without a "c" line, the sub channel is "" rather than null.
        assertEquals("", ZipChannelHelper.getSubChannel(contextWithApk(withoutSub)));
    }

    /**
     * The override points getPackageResourcePath at the test file, which is where getSubChannel
     * looks for the APK.
     */
    private static ContextWrapper contextWithApk(final File apk) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageResourcePath() {
                return apk.getPath();
            }
        };
    }
}
