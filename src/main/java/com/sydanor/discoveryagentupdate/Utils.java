package com.sydanor.discoveryagentupdate;

import com.sydanor.discoveryagentupdate.pojo.AddConfiguration;
import com.sydanor.discoveryagentupdate.pojo.AddProperties;
import com.sydanor.discoveryagentupdate.pojo.Configuration;
import com.sydanor.discoveryagentupdate.pojo.ConfigurationFiles;
import com.sydanor.discoveryagentupdate.pojo.Configurations;
import com.sydanor.discoveryagentupdate.pojo.DeleteConfiguration;
import com.sydanor.discoveryagentupdate.pojo.DeleteFiles;
import com.sydanor.discoveryagentupdate.pojo.DeleteProperties;
import com.sydanor.discoveryagentupdate.pojo.FilePojo;
import com.sydanor.discoveryagentupdate.pojo.FolderPojo;
import com.sydanor.discoveryagentupdate.pojo.PropertiesPojo;
import com.sydanor.discoveryagentupdate.pojo.Property;
import com.sydanor.discoveryagentupdate.pojo.PropertyFiles;
import com.sydanor.discoveryagentupdate.pojo.Update;
import com.sydanor.discoveryagentupdate.pojo.UpdateFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class Utils {

    private static final String CLASSNAME = "DiscoveryUpdateUtils";
    private static final UpdateLogger logger = UpdateLogger.getLogger();
    public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
    public static final String SC_EXE = "SC.exe";
    public static final String UNKNOWN = "UNKNOWN";
    public static String DCT_HOME;

    private static final long SERVICE_POLL_INTERVAL_MS = 2_000L;
    private static final long SERVICE_STOP_TIMEOUT_MS = 90_000L;
    
    /**
     * Returns one of COMMENTED, EMPTY, "FOUND:" plus the value, "ERROR:" plus the exception
     * message, or NOT_FOUND. The first line whose key matches decides the result, whether or not
     * it is commented. The key must be followed directly by '=', so "key = v" does not match.
     * Examples: "#  port=8080" gives COMMENTED, "port=" gives EMPTY, "port=8080" gives
     * "FOUND:8080".
     */
    public static String checkKeyInProperties(String filePath,String keyToCheck) {
        File propertiesFile = new File(filePath);
        // This call is outside the try block, so a SecurityException or RuntimeException from it
        // reaches the caller instead of producing an ERROR result.
        Utils.checkPathTraversal(propertiesFile);
        try (BufferedReader reader = new BufferedReader(new FileReader(propertiesFile))) {
            String line;

            // Read the file line by line
            while ((line = reader.readLine()) != null) {
    
                line=line.trim();
                // Leading '#' characters and the spaces after them are stripped only for matching.
                // The checks below still look at the trimmed line.
                if (line.replaceFirst("^#+\\s*", "").startsWith(keyToCheck+"=")) {

                    logger.logInfo(CLASSNAME, "293");

                    if(line.startsWith("#")){
                        return "COMMENTED"; 
                    }
                    if (line.substring(line.indexOf('=') + 1).isEmpty()) {
                        return "EMPTY"; 
                    }else{
                        return "FOUND"+":"+line.substring(line.indexOf('=') + 1);
                    }
    
                }
            }
        } catch (IOException e) {
            logger.logInfo(CLASSNAME, "316");
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            return "ERROR"+":"+e.getMessage();
        }

        logger.logInfo(CLASSNAME, "311");
        return "NOT_FOUND";
    }


    /**
     * Lines are joined with no separator between them. On an IOException, whatever was read so far
     * is returned, possibly an empty string.
     */
    public static StringReader readAFileToString(String location) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(location))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }
        catch(IOException e) {

            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);

        }
        return new StringReader(sb.toString());
    }

    /**
     * Directories are deleted recursively and always report true. Any exception, including the
     * traversal check's SecurityException, yields false.
     */
    public static boolean deleteFileOrFolder(String filename) {
        try {

            File f = new File(filename);
            checkPathTraversal(f);

            if (f.isDirectory()) {
                FileUtils.deleteDirectory(f);
                return true;
            }

            return f.delete();
        }
        catch (Exception e) {

            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            return false;

        }
    }

    /**
     * Copies rather than moves: the source file stays in place, and an existing target is
     * overwritten.
     */
    public static boolean moveFile(String fromPath, String toPath) {
        Path from = Paths.get(fromPath);
        Path to = Paths.get(toPath);
        try {
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (IOException e) {

            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            return false;

        }
    }

    /**
     * mkdirs returns false when the directory already exists, as well as when creation fails.
     */
    public static boolean createNewDirectory(String path) {
        return new File(path).mkdirs();
    }

    /**
     * (?m) lets ^ and $ match at each line of the multi-line sc output. The group takes everything
     * from the first non-space character after the colon to the end of that line.
     */
    private static final Pattern SERVICE_PID_PATTERN = Pattern.compile("(?m)^\\s*PID\\s*:\\s*(\\S.*)$");
    private static final Pattern SERVICE_STATE_PATTERN = Pattern.compile("(?m)^\\s*STATE\\s*:\\s*(\\S.*)$");

    static String queryDiscoveryApplicationScOutput() {
        return UpdateCommandRunner.runCommand(
                new String[] {SC_EXE, "QUERYEX", "SydanorDiscoveryApplication"});
    }

    /**
     * Null, blank or unmatched output yields "0", which hasLiveProcess treats as no process.
     */
    static String parseServicePid(String output) {
        if (output == null || output.isBlank()) {
            return "0";
        }
        Matcher matcher = SERVICE_PID_PATTERN.matcher(output);
        return matcher.find() ? matcher.group(1).trim() : "0";
    }

    /**
     * Null, blank or unmatched output yields UNKNOWN, which isServiceStopped never treats as
     * stopped.
     */
    static String parseServiceState(String output) {
        if (output == null || output.isBlank()) {
            return UNKNOWN;
        }
        Matcher matcher = SERVICE_STATE_PATTERN.matcher(output);
        return matcher.find() ? matcher.group(1).trim() : UNKNOWN;
    }

    /**
     * A null, blank or "0" PID means no process. Any other text counts as a live process, even
     * text that is not a number.
     */
    static boolean hasLiveProcess(String pid) {
        return pid != null && !pid.trim().isEmpty() && !"0".equals(pid.trim());
    }

    /**
     * Counts as stopped only when no live PID is reported and the state text contains STOPPED but
     * not STOP_PENDING. A null state becomes UNKNOWN, which never counts as stopped.
     */
    static boolean isServiceStopped(String pid, String state) {
        String upper = state == null ? UNKNOWN : state.toUpperCase();
        return !hasLiveProcess(pid) && upper.contains("STOPPED") && !upper.contains("STOP_PENDING");
    }

    /**
     * Sequence: query, then return early if already stopped, then SC STOP and wait up to 90 s. If
     * still running, look up the PID again, force-kill it, and wait up to 90 s more. Worst case is
     * about 180 s plus command time. Returns true only after a poll actually sees the stopped
     * state.
     */
    public static boolean stopDiscoveryApplication() {
        try {

            String output = queryDiscoveryApplicationScOutput();
            String pid = parseServicePid(output);
            String state = parseServiceState(output);

            logger.logInfo(CLASSNAME, "Found out PID of Sydanor Discovery Application, PID : " + pid + " state " + state);

            if (isServiceStopped(pid, state)) {
                logger.logInfo(CLASSNAME, "SydanorDiscoveryApplication is already NOT running");
                return true;
            }

            String stopOutput = UpdateCommandRunner.runCommand(
                    new String[] {SC_EXE, "STOP", "SydanorDiscoveryApplication"});
            logger.logInfo(CLASSNAME, "SC STOP output: " + stopOutput);

            if (waitUntilServiceStopped()) {
                return true;
            }

            // Query again after the timeout so TASKKILL targets the PID reported now, and is
            // skipped when no live PID remains.
            output = queryDiscoveryApplicationScOutput();
            pid = parseServicePid(output);

            if (hasLiveProcess(pid)) {
                String[] killCommand = {"TASKKILL.exe", "/F", "/PID", pid};
                String killOutput = UpdateCommandRunner.runCommand(killCommand);

                // Success is detected only by the output text starting with SUCCESS. Any other
                // output is just logged, and the wait below decides the result.
                if (killOutput != null && killOutput.startsWith("SUCCESS")) {
                    logger.logInfo(CLASSNAME, "SydanorDiscoveryApplication service terminated successfully.");
                } else {
                    logger.logInfo(CLASSNAME, "TASKKILL output: " + killOutput);
                }
            }

            // The second wait gives the killed process time to exit and SC time to report STOPPED
            // with PID 0.
            if (waitUntilServiceStopped()) {
                return true;
            }

            logger.logError(CLASSNAME, "Timed out waiting for SydanorDiscoveryApplication to reach STOPPED (PID 0)");
            return false;

        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers can still see the interruption after this
            // returns false.
            Thread.currentThread().interrupt();
            logger.logError(CLASSNAME, "Stop wait interrupted: " + e.getMessage());
            return false;
        } catch (Exception e) {
            logger.logError(CLASSNAME, "Could not stop Sydanor Discovery Application service. Exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * Reports success only when the START output shows a live PID. A null output makes
     * requireNonNull throw, and the catch block turns that into false.
     */
    public static boolean startDiscoveryApplication() {
        try {
            String[] scStartCommand = {SC_EXE, "START","SydanorDiscoveryApplication"};
            String output = UpdateCommandRunner.runCommand(scStartCommand);
            System.out.println(output);
            Pattern pattern = Pattern.compile("(?m)^\\s*PID\\s*:\\s*(\\S.*)$");
            Matcher matcher = pattern.matcher(Objects.requireNonNull(output));
            String pid = "0";

            if (matcher.find()) {
                pid = matcher.group(1);
            }

            pattern = Pattern.compile("(?m)^\\s*STATE\\s*:\\s*(\\S.*)$");
            matcher = pattern.matcher(output);
            String state = UNKNOWN;

            if (matcher.find()) {
                state = matcher.group(1);
            }

            if (!hasLiveProcess(pid)) {
                logger.logError(CLASSNAME, "Service start command failed: " + output);
                return false;
            }

            logger.logInfo(CLASSNAME, "Service start command ran successfully");
            logger.logInfo(CLASSNAME, "SydanorDiscoveryApplication should be start with " + pid + " PID and current service state is " + state);

            return true;
        }
        catch (Exception e) {
            logger.logError(CLASSNAME, "Could not stop Sydanor Discovery Application service. Exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * Polls every 2 s until the 90 s deadline, which is about 45 queries. It then checks once more
     * after the loop exits.
     */
    private static boolean waitUntilServiceStopped() throws InterruptedException {
        long deadlineMs = System.currentTimeMillis() + SERVICE_STOP_TIMEOUT_MS;

        while (System.currentTimeMillis() < deadlineMs) {
            String output = queryDiscoveryApplicationScOutput();
            String pid = parseServicePid(output);
            String state = parseServiceState(output);

            if (isServiceStopped(pid, state)) {
                logger.logInfo(CLASSNAME, "SydanorDiscoveryApplication is STOPPED with PID 0");
                return true;
            }

            logger.logInfo(CLASSNAME, "Waiting for service STOPPED (pid=" + pid + " state=" + state + ")");
            if (!sleepQuietly(SERVICE_POLL_INTERVAL_MS, deadlineMs)) {
                break;
            }
        }

        // One last check in case we reached the deadline right after the service stopped.
        String lastOutput = queryDiscoveryApplicationScOutput();
        if (isServiceStopped(parseServicePid(lastOutput), parseServiceState(lastOutput))) {
            logger.logInfo(CLASSNAME, "SydanorDiscoveryApplication is STOPPED with PID 0");
            return true;
        }
        return false;
    }

    /**
     * Returns false once the deadline has passed. Otherwise it sleeps for the poll interval or the
     * time left, whichever is shorter. With 1500 ms left it sleeps 1500 ms, not 2000.
     */
    private static boolean sleepQuietly(long sleepMs, long deadlineMs) throws InterruptedException {
        long remaining = deadlineMs - System.currentTimeMillis();
        if (remaining <= 0) {
            return false;
        }
        Thread.sleep(Math.min(sleepMs, remaining));
        return true;
    }

    /**
     * Walks the extract folder, including the folder itself. Its empty relative path is skipped,
     * so only subfolders are queued. Results are appended to the shared static lists, so a second
     * call adds duplicates. The relative path keeps its leading separator. For example,
     * extractFolder "C:\x" and file "C:\x\lib\a.jar" give installedHome + "\lib\a.jar".
     */
    public static void findAllFileAndFoldersToAdd() throws IOException {

        try (Stream<Path> paths = Files.walk(Paths.get(UpdateConstant.extractFolder))) {
            paths.forEach(filePath -> {

                String relativePath = filePath.toAbsolutePath().toString().replace(UpdateConstant.extractFolder, "");

                if (Files.isDirectory(filePath)) {

                    if (relativePath.trim().isEmpty()) {
                        return;
                    }

                    String targetDir = UpdateConstant.installedHome + relativePath;
                    UpdateConstant.foldersToAdd.add(targetDir);
                }

                if (Files.isRegularFile(filePath)) {

                    String targetFile = UpdateConstant.installedHome + relativePath;
                    String sourceFile = filePath.toString();
                    UpdateConstant.filesToAdd.add(new FilePojo(sourceFile, targetFile));

                }

            });
        }

    }

    /**
     * Never returns null. Each name is joined onto installedHome with a separator, and there is no
     * traversal check.
     */
    public static ArrayList<String> extractFoldersToDeleteFromUpdatePojo(Update update) {

        UpdateFiles updateFiles = update.getUpdateFiles();

        if (updateFiles == null){
            logger.logInfo(CLASSNAME, "No folder for delete");
            return new ArrayList<String>();
        }

        DeleteFiles deleteFiles = updateFiles.getDeleteFiles();

        if (deleteFiles == null){
            logger.logInfo(CLASSNAME, "No folder for delete");
            return new ArrayList<String>();
        }

        ArrayList<FolderPojo> folderPojos =  deleteFiles.getFolderPojo();

        ArrayList<String> foldersToDelete = new ArrayList<>();

        if (folderPojos == null) {
            return foldersToDelete;
        }

        for (FolderPojo folderPojo: folderPojos) {

            String relPath = folderPojo.getName();
            String absPath = UpdateConstant.installedHome+File.separator+relPath;

            foldersToDelete.add(absPath);

        }

        return foldersToDelete;

    }

    /**
     * Never returns null. Each name is joined onto installedHome with a separator, and there is no
     * traversal check.
     */
    public static ArrayList<String> extractFilesToDeleteFromUpdatePojo(Update update) {

        UpdateFiles updateFiles = update.getUpdateFiles();

        if (updateFiles == null){
            logger.logInfo(CLASSNAME, "No file for delete");
            return new ArrayList<String>();
        }

        DeleteFiles deleteFiles = updateFiles.getDeleteFiles();

        if (deleteFiles == null){
            logger.logInfo(CLASSNAME, "No file for delete");
            return new ArrayList<String>();
        }

        ArrayList<FilePojo> filePojos = deleteFiles.getFilePojo();

        ArrayList<String> filesToDelete = new ArrayList<>();

        if (filePojos == null) {
            return filesToDelete;
        }

        for (FilePojo filePojo : filePojos) {

            String relPath = filePojo.getName();
            String absPath = UpdateConstant.installedHome+File.separator+relPath;

            filesToDelete.add(absPath);

        }

        return filesToDelete;

    }

    /**
     * For each listed XML file, deletions run before additions, so a tag named in both ends up as
     * a single new element. New elements are appended at the end of the root. A file that fails to
     * parse is skipped and the loop continues with the next one.
     */
    public static void alterConfigurationFiles(Update update) {

        ConfigurationFiles configurationFiles = update.getConfigurationFiles();

        if (configurationFiles == null){
            logger.logInfo(CLASSNAME, "No configuration file to edit");
            return;
        }

        ArrayList<Configurations> configurations = configurationFiles.getConfigurations();

        if (configurations == null) {
            return;
        }

        for (Configurations configuration : configurations) {

            String relPath = configuration.getFilePath();
            String absPath = UpdateConstant.installedHome+File.separator+relPath;
            Document document;
            Element rootElement;

            File structureXml = new File(absPath);
            checkPathTraversal(structureXml);

            SAXBuilder saxb = new SAXBuilder();

            try {
                // Harden the parser against external entity (XXE) resolution
                saxb.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                saxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                document = saxb.build(structureXml);
                rootElement = document.getRootElement();
            }
            catch (JDOMException | IOException e) {

                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                continue;

            }

            DeleteConfiguration deleteConfiguration = configuration.getDeleteConfiguration();

            if (deleteConfiguration != null) {

                ArrayList<Configuration> deleteConfigurations = deleteConfiguration.getConfiguration();

                for (Configuration conf : deleteConfigurations) {

                    String tagName = conf.getTagname();
                    // Only direct children of the root are searched, and only the first child with
                    // that name is removed.
                    boolean removed = rootElement.removeChild(tagName);

                    if (removed) {
                        logger.logInfo(CLASSNAME, tagName +" tag removed successfully from " + absPath);
                    }
                    else {
                        logger.logError(CLASSNAME, tagName + " tag could not remove or may not be present in " + absPath);
                    }

                }

            }

            AddConfiguration addConfiguration = configuration.getAddConfiguration();

            if (addConfiguration != null) {

                ArrayList<Configuration> addConfigurations = addConfiguration.getConfiguration();

                for (Configuration conf : addConfigurations) {

                    String tagName = conf.getTagname();
                    String content = conf.getValue();

                    Element element = new Element(tagName);
                    element.addContent(content);

                    rootElement.addContent(element);

                    logger.logInfo(CLASSNAME, tagName+" tag with value " + content + " added to " + absPath);

                }

            }

            try {

                XMLOutputter xmlOutput = new XMLOutputter();
                FileOutputStream file = new FileOutputStream(absPath);
                xmlOutput.output(document, file);

                logger.logInfo(CLASSNAME, absPath+" altered successfully.");
            }
            catch (Exception e) {

                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                logger.logError(CLASSNAME, "No luck. " + absPath + " altering failed.");

            }

        }

    }

    /**
     * Each file is loaded, edited and written back in full. Deletions run before additions. A file
     * that cannot be read or passes outside the home directory is skipped.
     */
    public static void alterPropertiesFiles(Update update) {

        PropertyFiles propertyFiles = update.getPropertyFiles();

        if (propertyFiles == null){
            logger.logInfo(CLASSNAME, "No properties file to edit");
            return;
        }

        ArrayList<PropertiesPojo> propertiesPojos = propertyFiles.getPropertiesPojo();

        if (propertiesPojos == null) {
            return;
        }

        for (PropertiesPojo propertiesPojo : propertiesPojos) {

            String relPath = propertiesPojo.getFilePath();
            String absPath = UpdateConstant.installedHome+File.separator+relPath;
            Properties props = new Properties();
            try {
                checkPathTraversal(new File(absPath));
                FileInputStream in = new FileInputStream(absPath);
                props.load(in);
                in.close();
            }
            catch (Exception e) {

                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                continue;

            }

            DeleteProperties deleteProperties = propertiesPojo.getDeleteProperties();

            if (deleteProperties != null) {

                ArrayList<Property> properties = deleteProperties.getProperty();

                for (Property property : properties) {

                    // remove returns the previous value, so null means the key was not present.
                    Object removedObject = props.remove(property.getName());

                    if (removedObject != null) {
                        logger.logInfo(CLASSNAME, property.getName() + " property removed successfully from " + absPath);
                    }
                    else {
                        logger.logError(CLASSNAME, property.getName() + " property could not remove or may not be present in " + absPath);
                    }

                }

            }

            AddProperties addProperties = propertiesPojo.getAddProperties();

            if (addProperties != null) {

                ArrayList<Property> properties = addProperties.getProperty();

                for (Property property : properties) {

                    Object addedObject = props.setProperty(property.getName(), property.getValue());

                    if (addedObject != null) {
                        logger.logInfo(CLASSNAME, property.getName() + " property added with value " + property.getValue() + " in " + absPath);
                    }
                    else {
                        logger.logError(CLASSNAME, property.getName() + " property could not add in " + absPath);
                    }

                }

            }

            try {

                FileOutputStream out = new FileOutputStream(absPath);
                // Properties.store rewrites the whole file. It adds a timestamp comment line, and
                // the original comments and key order are not kept.
                props.store(out, null);
                out.close();
                logger.logInfo(CLASSNAME, absPath + " altered successfully.");

            }
            catch (IOException e) {

                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                logger.logError(CLASSNAME, "No luck. " + absPath + " altering failed.");

            }

        }

    }

    /**
     * Leaves a marker file in the installed home. An existing marker is kept as is, and errors are
     * only logged.
     */
    public static void handleUpdateFailureByCreatingFile() {

        try {
            File file = new File(UpdateConstant.installedHome+ File.separator +"clientUpdateFailed.txt");

            checkPathTraversal(file);

            logger.logError(CLASSNAME, "Client Update failed -> clientUpdateFailed.txt file got created");
            if (!file.exists()) {
                file.createNewFile();
            }

        }
        catch (Exception e) {

            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);

        }

    }

    /**
     * getCanonicalFile resolves ".." segments and symbolic links before the comparison. Throws
     * SecurityException when the target lies outside the home directory, and RuntimeException when
     * either path cannot be canonicalized.
     */
    public static void checkPathTraversal(File f) {
        File baseDir;
        try {
            baseDir = new File(ClientHome.getDCTHome()).getCanonicalFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        File targetFile;
        try {
            targetFile = f.getCanonicalFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Ensure the file is within the baseDir (compared per path component)
        if (!targetFile.toPath().startsWith(baseDir.toPath())) {
            throw new SecurityException("Unauthorized file access attempt. File must be within the designated directory.");
        }
    }

}
