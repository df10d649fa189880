/*
 * Collects appended text in a file named tmpJson in the cache tmp directory instead of memory, and
 * hands it back once as a string. The constructor creates the file and opens a FileWriter on it,
 * and each append goes through that writer. dataToString flushes, reads the whole file, then
 * closes the writer and nulls both fields. After that call, any append throws
 * NullPointerException, as it also does if the constructor failed to open the writer.
 */
package com.zentetix.miacore.core;

import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MIAAppendable implements Appendable {
    private FileWriter writer;
    private File tmpJson;

    public MIAAppendable() {
        // The file name is fixed and FileWriter truncates on open, so each instance starts empty
        // and instances that are open together write to the same file.
        tmpJson = new File(PathManager.getInstance(null).getCacheTmpDir(), "tmpJson");
        try{
            tmpJson.createNewFile();
            writer = new FileWriter(tmpJson);
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    @Override
    public Appendable append(char c) throws IOException {
        writer.append(c);
        return this;
    }

    @Override
    public Appendable append(CharSequence csq) throws IOException {
        writer.append(csq);
        return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) throws IOException {
        writer.append(csq, start, end);
        return this;
    }

    /**
     * Returns "" when reading fails. Error is caught too, so a failure such as running out of
     * memory while building the string also yields "".
     */
    public String dataToString(){
        String ret = "";
        try{
            if (writer != null) writer.flush();
            ret=Utils.fileToString(tmpJson);
        }catch (IOException e){
            e.printStackTrace();
        }catch (Error e){
            e.printStackTrace();
        }finally {
            tmpJson = null;
            try{
                writer.flush();
                writer.close();
                writer = null;
                System.gc();
            } catch (Exception ignore){}
        }
        return ret;
    }
}
