package sap.bentu.javadebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaSourceResolver {


    private static final String RT_URL_PREFIX = "rt:";

    public static final String JAVA_FILE_EXT = ".java";

    private static final String JAVA_FILE_EXT_PATTERN = "\\" + JAVA_FILE_EXT;
    private static final int MAX_CHUNK_SIZE = 100;
    /**
     * Only counts "package" at the start of the text or of a line. Group 2 is everything up to the
     * first semicolon.
     */
    private static final Pattern PACKAGE_PATTERN = Pattern.compile("(^|\\n)\\s*\\bpackage\\s+([^;]+);");
    /**
     * The server side base path of the source folder, e.g. file:///home/user/myproject/src/main/java/
     */
    private final String projectPath;
    /**
     * The client side base path of the source folder, e.g. file:///10.0.0.1:99/myproject/src/main/java/
     */
    private String clientProjectPath = null;

    /**
     * the assumed base string for java files from the rt.jar files
     */
    private final String rtUrlPrefix;
    private final Pattern rtUrlPattern;

    private Logger log;

    Map<String, String> urlsByClassName = new HashMap<String, String>();
    Map<String, String> classNamesByUrl = new HashMap<String, String>();

    byte[] contentBytes = new byte[10000];

    public JavaSourceResolver(String projectPath, Logger log) {
        log.log(Level.FINE, "start JavaSourceResolver");
        this.log = log;
        this.rtUrlPrefix = RT_URL_PREFIX + projectPath + "?";
        // Example: projectPath "/src" accepts "rt:/src?java/lang/String.java", and group 1 is
        // "java/lang/String".
        this.rtUrlPattern = Pattern.compile(RT_URL_PREFIX + projectPath + "\\?" + "([^:?]+)" + JAVA_FILE_EXT_PATTERN);

        File path = new File(projectPath);

        long start = System.currentTimeMillis();
        log.log(Level.FINE, "Start scanning working directory: " + projectPath);
        indexFiles(path);
        this.projectPath = "file://" + projectPath + (projectPath.endsWith("/") ? "" : "/");
        log.log(Level.FINE, String.format("Scanning finished in %d secods", (System.currentTimeMillis() - start) / 1000));
    }

    void indexFiles(File folder) {
        log.log(Level.FINE, "scan folder: " + folder.getPath());
        // Keeps subdirectories for recursion and .java files only.
        File[] files = folder.listFiles(file -> file.isDirectory() || file.getName().endsWith(JAVA_FILE_EXT));
        if (files == null) {
            log.log(Level.SEVERE, "error scanning folder: " + folder.getPath());
            return;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                log.log(Level.FINE, "scan file: " + files[i].getName());
                boolean found = false;
                Matcher matcher;
                try (InputStream contentStream = new FileInputStream(files[i])) {
                    Arrays.fill(contentBytes, (byte) 0);
                    int offset = 0;
                    int chunkSize;
                    do {
                        // Reads at most 100 bytes per pass, and no more than the 10000-byte buffer
                        // has left, appending at offset. The loop stops once a package declaration
                        // matches, read returns -1 at end of stream, or the buffer is full.
                        chunkSize = contentStream.read(contentBytes, offset, Math.min(MAX_CHUNK_SIZE, contentBytes.length - offset));
                        if (chunkSize > 0) {
                            offset += chunkSize;
                        }
                        // The whole prefix read so far is decoded again on each pass, so a
                        // declaration split across two chunks still matches.
                        String content = new String(contentBytes, 0, offset);
                        matcher = PACKAGE_PATTERN.matcher(content);
                        found = matcher.find();
                    } while (!found && chunkSize > -1 && offset < contentBytes.length);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "error scanning file: " + files[i].getName(), e);
                    continue;
                }
                String packageName = "";
                // Without a package declaration the name is the bare class name, e.g. "Foo".
                if (found) {
                    packageName = matcher.group(2);
                }
                // Strips only a trailing ".java": "Foo.java" becomes "Foo".
                String className = files[i].getName().replaceFirst(JAVA_FILE_EXT_PATTERN + "$", "");
                String qualifiedClassName = found ? packageName + "." + className : className;
                String fsUrl = "file://" + files[i].getPath();
                urlsByClassName.put(qualifiedClassName, fsUrl);
                classNamesByUrl.put(fsUrl, qualifiedClassName);
                log.log(Level.FINE, "add entry to classNamesByUrl: " + fsUrl + " = " + qualifiedClassName);
            } else {
                indexFiles(files[i]);
            }
        }
    }

    /**
     * get the client side url of the class by name
     *
     * @param className Fully qualified classname
     * @return string representing the client side url
     */
    public String toUrl(String className) {
        log.log(Level.FINE, "start toUrl");
        className = getTopLevelClass(className);
        String url = this.urlsByClassName.get(className);
        if (url != null) {
            return convertToClient(url);
        }
        // Unknown classes get a synthetic rt url, cached both ways so toClassName can map it back.
        String rtUrl = convertToRtUrl(className);
        this.urlsByClassName.put(className, rtUrl);
        this.classNamesByUrl.put(rtUrl, className);
        return rtUrl;
    }

    /**
     * convert from server to client side url
     *
     * @param url server side url
     * @return client side url
     */
    private String convertToClient(String url) {
        log.log(Level.FINE, "start convertToClient");
        // Stays null until toClassName has seen a client url, so server urls pass through
        // unchanged.
        if (this.clientProjectPath == null) {
            // no conversion required if both are in the same jvm
            return url;
        }
        return url.replace(this.projectPath, this.clientProjectPath);
    }

    /**
     * convert from client to server side url
     *
     * @param url client side url
     * @return server side url
     */
    private String convertToServer(String url) {
        log.log(Level.FINE, "start convertToServer");
        // Worked out only once, on the first call. If no suffix matches it stays projectPath, so
        // urls pass unchanged from then on, and is not computed again.
        if (this.clientProjectPath == null) {
            this.clientProjectPath = this.projectPath;
            // calculate clientProjectPath
            int slashPos = 0;
            while (slashPos != -1) {
                if (this.classNamesByUrl.containsKey(this.projectPath + url.substring(slashPos))) {
                    this.clientProjectPath = url.substring(0, slashPos);
                    break;
                }
                slashPos = url.indexOf('/', slashPos + 1);
                if (slashPos > 0) {
                    // Moves past the slash so the prefix keeps its trailing slash, matching
                    // projectPath, which always ends in "/".
                    slashPos += 1; // include the slash in the smaller part
                }
            }
            log.log(Level.FINE, "Calculated clientProjectPath: url=" + url + ", clientProjectPath=" + this.clientProjectPath + ", projectPath=" + this.projectPath);
        }
        return url.replace(this.clientProjectPath, this.projectPath);
    }

    public static String getTopLevelClass(String className) {
        // Drops everything from the first '$': "a.B$Inner$1" becomes "a.B".
        return className.replaceFirst("\\$.*", "");
    }

    /**
     * builds the rt url for a java class name with '.' notation e.g. "java.lang.String" => "rt:/some/server/path/?java/lang/String.java"
     *
     * @param className fully qualified java class name
     * @return the generated rt url
     */
    private String convertToRtUrl(String className) {
        return this.rtUrlPrefix + className.replace(".", "/") + JAVA_FILE_EXT;
    }

    /**
     * converts from file url to java class name with '.' notation e.g. "file:///home/user/projects/myproject/src/main/java/com/example/service/MyService.java" => "com.example.service.MyService"
     *
     * @param url client side url
     * @return fully qualified java class name or null
     */
    public String toClassName(String url) {
        log.log(Level.FINE, "start toClassName");
        if (url == null) {
            return null;
        }
        url = convertToServer(url);
        if (this.classNamesByUrl.containsKey(url)) {
            return this.classNamesByUrl.get(url);
        }
        String className = convertToClassName(url);
        if (className == null) {
            // A null result is cached as well, so later lookups of this url return null through
            // containsKey.
            this.classNamesByUrl.put(url, null);
            return null;
        }
        this.urlsByClassName.put(className, url);
        this.classNamesByUrl.put(url, className);
        return className;
    }

    /**
     * convert from a generated rt url (see {@link #convertToRtUrl(String)} back to a java class name,
     *
     * @param rtUrl the rt url of the form {@link #RT_URL_PREFIX}<projectPath>?<a.o/java/lang/String.java>
     * @return the java class name a.o "java.lang.String"
     */
    private String convertToClassName(String rtUrl) {
        Matcher rtUrlMatcher = this.rtUrlPattern.matcher(rtUrl);
        if (rtUrlMatcher.find()) {
            return rtUrlMatcher.group(1).replace('/', '.');
        }
        return null;
    }


}
