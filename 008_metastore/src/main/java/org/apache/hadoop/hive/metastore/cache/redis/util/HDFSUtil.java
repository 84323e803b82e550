/*
 * Static helpers that check, write, read and move to trash paths on the file system that
 * Warehouse.getFs resolves for each path, using the Configuration stored by setConf. Every method
 * passes that shared static field, so setConf has to be called before any of them. Each method
 * catches any exception, logs it and returns a default instead of throwing: false, nothing, or the
 * text read so far.
 */
package org.apache.hadoop.hive.metastore.cache.redis.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.Warehouse;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.hive.common.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSUtil{
    /**
     * Shared by all callers and null until setConf runs.
     */
    private static Configuration conf;

    private static final Logger LOG = LoggerFactory.getLogger(HDFSUtil.class.getName());

    //设置HDFS配置
    public static void setConf(final Configuration configuration){
        HDFSUtil.conf = configuration;
    }

    /**
     * 判断HDFS文件是否存在
     * @param filePath
     * @return boolean
     */
    public static boolean existFile(String filePath){
        boolean exist = false;
        try {
            FileSystem fs = Warehouse.getFs(new Path(filePath), conf);
            // A failure while resolving the file system or checking the path is reported as not
            // existing.
            exist = fs.exists(new Path(filePath));
        } catch (Exception e) {
            LOG.error("Exists HDFS file failed : " + e);
        }
        return exist;
    }

    /**
     * 写入信息
     * @param content
     * @param filePath
     */
    public static void writeFile(String content, String filePath){
        // The file system is cached and shared, so it is left open after every call.
        try {
            FileSystem fs = Warehouse.getFs(new Path(filePath), conf);

            // FileSystem.create(Path) overwrites an existing file at this path.
            try(FSDataOutputStream fsDataOutputStream = fs.create(new Path(filePath))){
                // getBytes uses the platform default charset. Passing true makes copyBytes close
                // both streams once the copy ends.
                try(ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content.getBytes())){
                    IOUtils.copyBytes(byteArrayInputStream, fsDataOutputStream, conf, true);
                }
            }
        } catch (Exception e) {
            LOG.error("Write HDFS file Failed : " + e);
        }
    }

    /**
     * 读取文件
     * @param filePath
     * @return String
     */
    public static String readFile(String filePath){
        String result = "";
        // A null or empty path skips the read and returns the empty string.
        if(StringUtils.isNotEmpty(filePath) && StringUtils.isNotEmpty(filePath)){
            try {
                FileSystem fs = Warehouse.getFs(new Path(filePath), conf);

                try(FSDataInputStream fsDataInputStream = fs.open(new Path(filePath))){
                    try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fsDataInputStream))){
                        String str;
                        while ((str = bufferedReader.readLine()) != null) {
                            // readLine drops line endings, so every line, including the last, ends
                            // with a single "\n" in the result. For example, "a\r\nb" becomes
                            // "a\nb\n".
                            result += str + "\n";
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error("Read HDFS file Failed : " + e);
            }
        }
        return result;
    }

    /**
     * 清空目录
     * @param dirPath
     * @return boolean
     */
    public static boolean clearDir(String dirPath){
        // existFile also returns false when its own check fails, so that case takes the else
        // branch.
        if(existFile(dirPath)){
            try {
                FileSystem fs = Warehouse.getFs(new Path(dirPath), conf);
                // Whether the move succeeded is returned as is.
                return FileUtils.moveToTrash(fs, new Path(dirPath), conf,  false);
            } catch (Exception e) {
                LOG.error("Clear HDFS dir Failed : " + e);
                // A failure is reported as not cleared.
                return false;
            }
        }else {
            // A missing path counts as already cleared.
            return true;
        }
    }
}
