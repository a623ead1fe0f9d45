/*
 * Creates directories and files under the external storage root and copies an input stream into a
 * file there. Every path argument is joined onto rootPath by plain string concatenation, so
 * callers pass paths relative to that root. writeStream chains makeDir, then createFile, then the
 * byte copy.
 */
package com.ellelor.iglucopro.service;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @Description: 文件操作类
 * @Destination: 对文件存储创建进行管理
 */
public class FileStorage {

    private String rootPath;

    public FileStorage() {
        // Ends with a separator so relative names can be appended directly, e.g. "a.txt" becomes
        // the root path followed by "/a.txt".
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    /**
     * @Description: 根据文件名称创建文件
     * @param fileName 文件名称
     * @return 返回创建的文件
     */
    public File createFile(String fileName) {
        File file = new File(rootPath + fileName);
        try {
            // createNewFile returns false when the file already exists and that result is ignored;
            // an IOException is only printed, so the returned File may not exist on disk.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * @Description: 数据写出到文件
     * @param path 存储到的文件目录
     * @param fileName 文件名
     * @param inputStream 数据流
     * @return  返回创建的文件
     */
    public File writeStream(String path, String fileName, InputStream inputStream) {
        // The file name is appended to path with no separator, so path must end with one: "logs/"
        // and "a.txt" give "logs/a.txt". mkdir builds only the last directory level.
        makeDir(path);
        File file = createFile(path + fileName);
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            int i;
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read reports end of stream; the input stream is not
            // closed here, so the caller keeps ownership of it.
            while ((i = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, i);
            }
            outputStream.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // On failure the partly written file is deleted and null returned, so callers must
            // treat null as a failed write.
            file.delete();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * @Description: 创建目录
     * @param path 目录路径
     * @return 返回创建的目录
     */
    public File makeDir(String path) {
        File file = new File(rootPath + path);
        file.mkdir();
        return file;
    }

    /**
     * @Description:  查询是否存在
     * @param fileName 文件名
     */
    public boolean fileExists(String fileName) {
        // Checks relative to the same root as createFile, so pass the same relative name used when
        // creating the file.
        File file = new File(rootPath + fileName);
        return file.exists();
    }

}
