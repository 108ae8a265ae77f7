/*
 * Static helpers for the installer: shaping install and JVM directory paths, substituting text
 * inside a file, preparing an HTTP connection that carries Basic credentials, and reading the
 * silentInstall flag. The path helpers split strings with StringTokenizer on File.separator or a
 * backslash and rebuild them. repairJVMHomeDir chains repairDoubleSlash and stripTrailingSubString
 * in a fixed order.
 */
import com.meldevo.m11.util.Base64;
import com.valbeza.io.FileSystem;
import com.valbeza.util.PropertyList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.StringCharacterIterator;
import java.util.StringTokenizer;

public class OmahaInstallUtilities {

    /**
     *  Constructs a target directory, prefixing "SYS:" when no volume is given
     */
    public static String getTargetDir(String dirName) {

        StringBuffer targetDir = new StringBuffer();

        int colonIndex = dirName.indexOf(":");
        int separatorIndex = dirName.indexOf(File.separator);

        // With "/" as separator, "apps/x" becomes "SYS:/apps/x", "/apps" becomes "SYS:/apps",
        // "VOL1:/x" is kept as is, and "/VOL1:x" loses its leading separator to give "VOL1:x".
        if (colonIndex == -1) {
            targetDir.append("SYS:");
            if (separatorIndex != 0) {
                targetDir.append(File.separator);
            }
        }

        if (separatorIndex < colonIndex) {
            targetDir.append(dirName.substring(separatorIndex+1));
        } else {
            targetDir.append(dirName);
        }

        return targetDir.toString();
    }

     public static int replaceString(String fileName, String current, String update) {

        StringBuffer temp;
        File f = new File(fileName);
        String temporary = "temp";
        // "temp" is a relative name, so the copy is made in the working directory, then copied
        // over the original and removed.
        File f2 = new File(temporary);

        int startIdx = 0;
        int endIdx = 0;
        int replaceCount = 0;

        try {
            FileInputStream fi = new FileInputStream(f);
            FileOutputStream fo = new FileOutputStream(f2);
            PrintWriter pw = new PrintWriter(fo);
            BufferedReader br = new BufferedReader(new InputStreamReader(fi));

            String line;
            // Matches are found within one line at a time, and println writes each line back with
            // the platform line separator.
            while ((line = br.readLine()) != null) {

                // Replacements are made one at a time, each search starting after the text just
                // put in, so an update that contains current is not replaced again.
                int searchIdx = 0;
                // Example: for line "aXa", current "a" and update "b", the match at 0 gives "bXa"
                // and the search resumes at 1; the match at 2 gives "bXb" and the search resumes
                // at 3, so the count is 2.
                while(line.indexOf(current, searchIdx)!= -1) {
                    temp = new StringBuffer();
                    startIdx = 0;
                    endIdx = line.indexOf(current, searchIdx);

                    temp.append(line.substring(startIdx, endIdx));
                    temp.append(update);
                    temp.append(line.substring(endIdx+current.length()));
                    replaceCount++;
                    line = temp.toString();
                    searchIdx = endIdx + update.length();
                }

                pw.println(line);
            }

            pw.close();
            fo.close();
            fi.close();

            /* move file */
            FileSystem.copyFile(temporary, fileName);
            FileSystem.removeFile(temporary);
        } catch (Exception e) {

            // Errors are printed, not thrown, and the number of replacements made so far is still
            // returned.
            System.out.println("ERROR: " + e);
        }
        return replaceCount;
    }

    /**
     * openConnection does not connect, so the returned connection is opened later by connect or
     * the first read or write. A malformed URL yields null, while other exceptions propagate to
     * the caller.
     */
    public static URLConnection connectToURL(String urlString, String username, String password) throws Exception {

        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            StringBuffer authorization = new StringBuffer();
            authorization.append(username).append(":").append(password);
            Base64 base64 = new Base64();
            // getBytes encodes the credentials with the platform default charset.
            String base64UP = new String(base64.encode(authorization.toString().getBytes()));
            connection.setRequestProperty ("Authorization", "Basic " + base64UP);

            return connection;


        } catch (MalformedURLException e) {
            System.out.println("Invalid URL");
            OmahaInstallLogger.debug("Invalid URL: " + e.toString());
            return null;
        }

    }


    /**
     *
     *  repairJVMHomeDir strips trailing bin, double slashes and .. from java.home dir
     */
    public static String repairJVMHomeDir(String jvmHomeDir) {
        // Example with "/": "/opt/jdk/bin/.." loses ".." to give "/opt/jdk/bin/", then the
        // trailing "/" to give "/opt/jdk/bin", then "bin" to give "/opt/jdk/", then the last "/"
        // to give "/opt/jdk"; each step depends on the one before.
        jvmHomeDir = repairDoubleSlash(jvmHomeDir);
        jvmHomeDir = stripTrailingSubString(jvmHomeDir, "..");
        jvmHomeDir = stripTrailingSubString(jvmHomeDir, File.separator);
        jvmHomeDir = stripTrailingSubString(jvmHomeDir, "bin");
        jvmHomeDir = stripTrailingSubString(jvmHomeDir, File.separator);
        return jvmHomeDir;
    }

    static String repairDoubleSlash(String path) {
        StringTokenizer st = new StringTokenizer(path, File.separator, true);
        StringBuffer newString = new StringBuffer();
        // Delimiters come back as tokens, so rejoining rebuilds the path as it was, except that a
        // leading pair of '/' loses its first '/'; doubled separators elsewhere stay. An empty
        // path, or a one-character path starting with '/', throws on these array reads.
        char[] pathIter = path.toCharArray();
        if (pathIter[0] == '/' && pathIter[1] == '/')
            st.nextToken();
        while (st.hasMoreTokens())
            newString.append(st.nextToken());
        return newString.toString();
    }

    public static String appendSlash(String appendDir) {

        String newAppendDir = appendDir;

        StringCharacterIterator sci = new StringCharacterIterator(newAppendDir);

        // On an empty string last() returns DONE, which is not the separator, so "" becomes
        // File.separator.
        if (sci.last() != File.separator.charAt(0)) {
            newAppendDir = new StringBuffer(newAppendDir).append(File.separator).toString();
        }
        return newAppendDir;
    }


    public static String stripTrailingSubString(String inString, String stripThis) {

        StringTokenizer st = new StringTokenizer(inString, File.separator, true);
        StringBuffer newString = new StringBuffer();
        String tmp;
        while (st.hasMoreTokens()) {
            tmp = st.nextToken();
            // Drops the last token whenever it merely contains stripThis, so stripping "bin" from
            // "/opt/cabinet" gives "/opt/".
            if (!st.hasMoreTokens() && tmp.indexOf(stripThis) != -1)
                continue;

            newString.append(tmp);
        }
        return newString.toString();
    }





    public static String doubleSlashes(String path) {
        StringTokenizer st = new StringTokenizer(path, "\\", true);
        StringBuffer newPath = new StringBuffer();
        String token;

        while (st.hasMoreTokens()) {
            token = st.nextToken();
            // Each backslash followed by more text is doubled, so C:\a\b becomes C:\\a\\b, while a
            // trailing backslash stays single.
            if (st.hasMoreTokens() && token.indexOf('\\') != -1) {
                newPath.append('\\');
            }
            newPath.append(token);
        }

        return newPath.toString();
    }
    public static boolean isSilentInstall(PropertyList properties) {

            String silentInstall = properties.getProperty("silentInstall","");
            boolean silent = false;
            // Only "true" in any letter case turns on silent mode; a missing property gives false.
            if (silentInstall.equalsIgnoreCase("true")) {
                silent = true;
            }
            return silent;
    }


}
