/*
 * Stores bytes in a file in encrypted form and guards them with an MD5 digest kept outside the
 * file under a key name. write encrypts, writes, and only after a successful write records the
 * digest of the encrypted bytes. read recomputes the digest of the raw file bytes and decrypts
 * only when it matches the stored one; otherwise it deletes both the file and the stored digest.
 * By default digests live in PrefStore.MD5_STORE and encryption goes through CipherManager, but
 * each instance can replace either, and IdentityEncrypter stores the data unchanged.
 */
package cn.dallevan.base.security.file;

import cn.dallevan.base.file.FileHandle;
import cn.dallevan.base.security.CipherManager;
import cn.dallevan.base.security.Md5Util;
import cn.dallevan.base.stream.StreamUtil;
import cn.dallevan.base.utils.Check;
import cn.dallevan.base.utils.StringUtil;
import cn.dallevan.base.utils.pref.PrefStore;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件的安全性保证, 策略: </p> <li>写入文件前对数据加密 <li>写入文件后记录MD5, 读取时效验
 */
public class SafetyFile {

    /**
     * Shared by all instances; entries are keyed only by md5KeyName, so two SafetyFiles given the
     * same key name overwrite each other's digest.
     */
    private static final FileMD5Keeper defaultMd5Keeper = new FileMD5Keeper() {

        @Override
        public String getMD5(String fileMD5Id) {

            // The empty default is what read compares against when no digest was ever recorded for
            // this key.
            return PrefStore.MD5_STORE.get(fileMD5Id, "");
        }

        @Override
        public void remove(String fileMD5Id) {

            PrefStore.MD5_STORE.remove(fileMD5Id);
        }

        @Override
        public void update(String fileMD5Id, String md5) {

            PrefStore.MD5_STORE.put(fileMD5Id, md5);
        }
    };

    private static final FileEncrypter defaultEncrypter = new FileEncrypter() {

        @Override
        public byte[] encrypt(byte[] src) {

            return CipherManager.getInstance().encrypt(src);
        }

        @Override
        public byte[] decrypt(byte[] src) {

            return CipherManager.getInstance().decrypt(src);
        }
    };

    private FileHandle file;
    private String md5KeyName;
    private FileMD5Keeper md5Keeper = defaultMd5Keeper;
    private FileEncrypter encrypter = defaultEncrypter;

    /**
     * @param filePath   文件路径
     * @param MD5KeyName 保存在MD5存储器中的键名称,可跟写入的文件名称相同但不能为{@code null},唯一标识
     */
    public SafetyFile(FileHandle filePath, String MD5KeyName) {

        this.file = filePath;
        this.md5KeyName = MD5KeyName;

        // The fields are assigned before this check, so they are stored whatever Check.d does with
        // a null file or empty key name.
        Check.d(file != null && !StringUtil.isEmpty(md5KeyName));
    }

    /**
     * 设置MD5存储器
     */
    public void setMD5Keeper(FileMD5Keeper keeper) {

        // A null keeper is reported through Check.d and ignored, leaving the current keeper in
        // place.
        if (keeper == null) {

            Check.d(false, "Parameter of keeper cannot be null.");
            return;
        }

        this.md5Keeper = keeper;
    }

    /**
     * 设置加密器
     */
    public void setEncrypter(FileEncrypter encrypter) {

        if (encrypter == null) {

            Check.d(false, "Parameter of encrypter cannot be null.");
            return;
        }

        this.encrypter = encrypter;
    }

    /**
     * 文件是否存在
     */
    public boolean exists() {

        return file.exists();
    }

    /**
     * 读文件内容, 如果解密时MD5效验失败则返回{@code null}
     *
     * @return 文件内容, 无法读取或效验失败时为{@code null}
     */
    public byte[] read() throws Exception {

        // A null stream means the file can't be opened; read then returns null without touching
        // the stored digest.
        InputStream inputStream = file.toInputStream();

        if (inputStream == null) {
            return null;
        }

        byte[] bytes = StreamUtil.readAndClose(inputStream);
        // The digest covers the bytes as stored on disk, that is the encrypted form, which matches
        // what write records.
        String calcMd5 = Md5Util.md5(bytes);
        String storeMd5 = md5Keeper.getMD5(md5KeyName);

        // The comparison ignores letter case in the two hex strings.
        if (StringUtil.equalsIgnoreCase(calcMd5, storeMd5)) {
            bytes = encrypter.decrypt(bytes);
        } else {
            //效验失败，则删除文件
            file.delete();
            // The stored digest is removed along with the file, so nothing remains to verify
            // against until the next successful write.
            md5Keeper.remove(md5KeyName);
            bytes = null;
        }

        return bytes;
    }

    /**
     * 写文件内容
     */
    public boolean write(byte[] data) throws Exception {

        OutputStream outputStream = file.toOutputStream();

        // data is reassigned here, so the digest recorded below is taken over the encrypted bytes,
        // the same bytes read hashes later.
        data = encrypter.encrypt(data);

        // The digest is updated only when the write succeeds; on failure the previously stored
        // digest is left as is and false is returned.
        if (StreamUtil.writeAndClose(data, outputStream)) {
            md5Keeper.update(md5KeyName, Md5Util.md5(data));
            return true;
        }

        return false;
    }

    @Override
    public String toString() {

        String ret = "{";
        ret += "File:" + file.toString() + "\n";
        ret += "MD5Name:" + md5KeyName + "\n";
        ret += "Encrypter:";

        // Reference comparison against the shared defaults is what makes them print as DEFAULT.
        if (encrypter == defaultEncrypter) {
            ret += "DEFAULT\n";
        } else {
            ret += encrypter.toString() + "\n";
        }

        ret += "MD5Keeper:";

        if (md5Keeper == defaultMd5Keeper) {
            ret += "DEFAULT\n";
        } else {
            ret += md5Keeper.toString() + "\n";
        }

        ret += "}";

        return ret;
    }

    /**
     * MD5存储器, 在读写文件时更新MD5
     */
    public interface FileMD5Keeper {

        /**
         * 从存储器中取出文件MD5
         */
        public String getMD5(String fileMD5Id);

        /**
         * 更新MD5到存储器中
         */
        public void update(String fileMD5Id, String md5);

        /**
         * 删除存储器中的MD5
         */
        public void remove(String fileMD5Id);
    }

    public interface FileEncrypter {

        /**
         * 写入文件前的加密工作
         */
        public byte[] encrypt(byte[] src);

        /**
         * 读取文件后的解密工作
         */
        public byte[] decrypt(byte[] src);
    }

    /**
     * Returns the same array in both directions, for files that need only the MD5 check and no
     * encryption.
     */
    public static final class IdentityEncrypter implements FileEncrypter {

        @Override
        public byte[] encrypt(byte[] src) {
            return src;
        }

        @Override
        public byte[] decrypt(byte[] src) {
            return src;
        }
    }

}
