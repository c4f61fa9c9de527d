package cn.dallevan.base.stream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a text file line by line into a callback.
 */
public class LineReader {

    public interface Callback {
        /**
         * @param lineNum the line's number, from 1
         * @return true to stop reading
         */
        boolean onLine(String line, int lineNum);

        /**
         * Called once reading has ended, also after a stop or an error.
         */
        void onDone();
    }

    public void read(File file, Callback callback) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            int lineNum = 0;
            while ((line = reader.readLine()) != null) {
                if (callback.onLine(line, ++lineNum)) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StreamUtil.close(reader);
            callback.onDone();
        }
    }
}
