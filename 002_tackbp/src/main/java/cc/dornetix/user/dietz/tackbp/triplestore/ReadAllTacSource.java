/*
 * Walks the directory tree under RedisInfo.sourceDir and, for each .sgm file, stores in a local
 * Redis the doc id parsed from it, mapped to the file's path relative to that directory. recurse
 * handles one directory at a time: it parses that directory's files over one fresh connection and
 * one reused SAX reader, closes the connection, then descends into each subdirectory. The string
 * returned by TacSaxHelper.parse is taken as the doc id.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import cc.dornetix.user.dietz.tackbp.triplestore.sax.TacSaxHelper;
import cc.dornetix.user.dietz.tackbp.triplestore.sax.TacSingleTagSaxHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import redis.clients.jedis.Jedis;

public class ReadAllTacSource {

    private Util util = new Util();

    void addDocIdToJedis(String docId, String fileLocation, Jedis jedis) {
        util.print10th("*");
        RedisWrapping.setWithRetries(jedis, RedisWrapping.keyDocIdLocation(docId), fileLocation, 10);
    }

    private void processFile(File file, String pathPrefix, XMLReader xr, Jedis jedis) {
        try {
            // The root prefix is empty, so paths start with a separator; e.g. x.sgm in
            // subdirectory d gives "/d/x.sgm".
            String fileLocation = pathPrefix + File.separator + file.getName();
            String resultStr = TacSaxHelper.parse(file, xr);
            addDocIdToJedis(resultStr, fileLocation, jedis);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void recurse(File path, final String pathPrefix) {
        System.out.println("\nrecursing into " + pathPrefix);
        File[] files = path.listFiles(new FilenameFilter() {
            public boolean accept(File file, String name) {
                return name.endsWith(".sgm");
            }
        });
        File[] dirs = path.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // listFiles returns null when path is not a readable directory, and this line then throws
        // NullPointerException.
        System.out.println("num of files = " + files.length);
        System.out.println("num of sub dirs = " + dirs.length);

        Jedis jedis = RedisInfo.connectOnLocal();
        try {
            TacSingleTagSaxHandler handler = new TacSingleTagSaxHandler("docid", true);
            XMLReader xr = TacSaxHelper.createXMLReader(handler);
            for (File f : files) {
                processFile(f, pathPrefix, xr, jedis);
            }
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } finally {
            jedis.disconnect();
        }

        // Runs after the finally block, so at most one connection from this walk is open at a
        // time.
        for (File dir : dirs) {
            recurse(dir, pathPrefix + File.separator + dir.getName());
        }
    }

    public void processSource() {
        recurse(new File(RedisInfo.sourceDir), "");
    }

    public static void main(String[] args) {
        ReadAllTacSource exec = new ReadAllTacSource();
        exec.processSource();
    }
}
