/*
 * Checks SafetyFile, which stores a byte array in a file under an id and keeps a hash for that id
 * so that a read can tell when the content was changed. With the defaults, the file does not hold
 * the plain bytes and the hash goes into PrefStore.MD5_STORE. A custom encrypter and MD5 keeper
 * replace both. A read of changed content gives null, deletes the file and drops the hash.
 */
package cn.dallevan.base.security.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.dallevan.base.file.FileHandle;
import cn.dallevan.base.stream.StreamUtil;
import cn.dallevan.base.utils.AppContextHelper;
import cn.dallevan.base.utils.pref.PrefStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SafetyFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        AppContextHelper.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void writesEncryptedAndReadsBack() throws Exception {
        // The "dir" folder does not exist yet, so write must create the parent folder itself.
        File file = new File(tmp.getRoot(), "dir/save.dat");
        SafetyFile safety = new SafetyFile(new FileHandle(file.getPath()), "save");
        byte[] data = "level=3".getBytes("UTF-8");
        assertTrue(safety.write(data));
        // ISO-8859-1 turns every byte into one char, so any content decodes and contains searches
        // the raw bytes for the plain text.
        assertFalse(new String(StreamUtil.readAndClose(new FileInputStream(file)), "ISO-8859-1").contains("level"));
        assertFalse(PrefStore.MD5_STORE.get("save", "").isEmpty());
        assertArrayEquals(data, safety.read());
    }

    @Test
    public void changedFileReadsAsNullAndIsDeleted() throws Exception {
        File file = tmp.newFile();
        SafetyFile safety = new SafetyFile(new FileHandle(file.getPath()), "tampered");
        safety.write("coins=10".getBytes("UTF-8"));
        // Appending one zero byte after the write changes the content, so its hash no longer
        // matches the kept one.
        FileOutputStream out = new FileOutputStream(file, true);
        out.write(0);
        out.close();
        assertNull(safety.read());
        assertFalse(file.exists());
        assertEquals("", PrefStore.MD5_STORE.get("tampered", ""));
    }

    @Test
    public void customKeeperAndEncrypterAreUsed() throws Exception {
        File file = tmp.newFile();
        // An in-memory keeper. The checks below show the hash goes here, while MD5_STORE keeps no
        // entry for "custom".
        final Map<String, String> hashes = new HashMap<String, String>();
        SafetyFile safety = new SafetyFile(new FileHandle(file.getPath()), "custom");
        // With IdentityEncrypter the file holds the bytes unchanged, which the plain-text read of
        // the file confirms.
        safety.setEncrypter(new SafetyFile.IdentityEncrypter());
        safety.setMD5Keeper(new SafetyFile.FileMD5Keeper() {
            public String getMD5(String id) {
                return hashes.get(id);
            }

            public void update(String id, String md5) {
                hashes.put(id, md5);
            }

            public void remove(String id) {
                hashes.remove(id);
            }
        });
        safety.write("plain".getBytes("UTF-8"));
        assertEquals("plain", new String(StreamUtil.readAndClose(new FileInputStream(file)), "UTF-8"));
        assertTrue(hashes.containsKey("custom"));
        assertEquals("", PrefStore.MD5_STORE.get("custom", ""));
        assertEquals("plain", new String(safety.read(), "UTF-8"));
    }
}
