/*
 * Static helpers that copy, move, delete, create and check files and directories on the local
 * disk, and that copy or check directories on SMB shares through jcifs. Most methods wrap one
 * commons-io call, log their inputs, and turn any exception into a false or null result. copyFrom
 * and writeContent throw instead. A path beginning with two slashes or two backslashes is treated
 * as a UNC share: it is rewritten into an smb: URL and opened with NTLM credentials when both
 * username and password are given. CopyToDirectory drives copyFrom, which walks the share
 * recursively and streams each file through writeContent; apart from the logger, no state is kept
 * between calls.
 */
package com.telnerex.app.utils;

import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Helper methods for local and SMB file and directory operations
 */

public class FileOperation {

    /**
     * writeContent reads at most this many bytes per read, so a 3000-byte file needs at least
     * three reads (for example 1024, 1024 and 952 bytes).
     */
    private final static int BUFFER_SIZE = 1024;
    private static transient Logger log = LoggerFactory.getLogger(FileOperation.class);

    /**
     * Joins and normalizes the two paths with FilenameUtils.concat: "/foo" and "bar" give
     * "/foo/bar", while an absolute second path such as "/bar" replaces the first. A null from
     * concat, for example when normalizing would climb above the root, is returned unchanged; an
     * exception is logged and also gives null.
     */
    public static String Combine(String path1, String path2) {

        String retVal = null;
        final String function = "FileOperation:Combine";
        try {

            retVal = FilenameUtils.concat(path1, path2);

        } catch (Exception e) {
            log.warn(function, e);
        }

        return retVal;

    }

    /**
     * Copies the contents of sourcePath into destPath, creating destPath when needed. Returns true
     * only when FileUtils.copyDirectory completes. A null path fails at new File and returns
     * false.
     */
    public static Boolean CopyDirectory(String sourcePath, String destPath) {

        Boolean retVal = false;
        File src;
        File dest;
        final String function = "FileOperation:CopyDirectory";

        try {

            log.info(" Copy Directory Source : {} . Destination : {}", sourcePath, destPath);

            src = new File(sourcePath);
            dest = new File(destPath);
            FileUtils.copyDirectory(src, dest);
            retVal = true;

        } catch (Exception e) {
            log.warn(function, e);

        }
        return retVal;
    }

    public static Boolean CopyFile(String sourceFile, String destFile) {

        Boolean retVal = false;
        File src;
        File dest;
        final String function = "FileOperation:CopyFile";

        try {

            log.info("Copyfile Source : {}, Destination : {}", sourceFile, destFile);
            src = new File(sourceFile);
            dest = new File(destFile);

            // A missing source is only logged here; FileUtils.copyFile below then throws, so the
            // method still returns false.
            if (!src.exists()) {
                log.info("Source file [{}] doesnt exits", sourceFile);
            }
            FileUtils.copyFile(src, dest);
            retVal = true;

        } catch (Exception e) {
            log.warn(function, e);

        }
        return retVal;
    }

    /**
     * Copies the file to destDir/<its own name>; FileUtils.copyFileToDirectory creates destDir
     * when it is absent.
     */
    public static Boolean CopyFileToDirectry(String sourceFile, String destDir) {

        Boolean retVal = false;
        File src;
        File dest;
        final String function = "FileOperation:CopyFileToDirectry";

        try {

            log.info("CopyFile to directory Source : {} . Destination : {}", sourceFile, destDir);

            src = new File(sourceFile);
            dest = new File(destDir);
            FileUtils.copyFileToDirectory(src, dest);
            retVal = true;

        } catch (Exception e) {
            log.warn(function, e);

        }
        return retVal;
    }

    /**
     * A null argument throws at getAbsolutePath inside the try, so the call returns false instead
     * of propagating.
     */
    public static Boolean CopyFileToFile(File sourceFile, File destFile) {

        Boolean retVal = false;
        final String function = "FileOperation:CopyFileToFile";

        try {

            log.info(" Copy file from [{}] to [{}]", sourceFile.getAbsolutePath(), destFile.getAbsolutePath());

            FileUtils.copyFile(sourceFile, destFile);
            retVal = true;

        } catch (Exception e) {
            log.warn(function, e);
        }
        return retVal;
    }

    public static Boolean CopyFileToFile(String sourceFile, String destFile) {

        // Blank or null paths are rejected here with a warning, before any File is built.
        if (!CvSolrCommonUtils.StringNullOrWhiteSpace(sourceFile) && !CvSolrCommonUtils.StringNullOrWhiteSpace(destFile)) {
            final File src = new File(sourceFile);
            final File dest = new File(destFile);
            return CopyFileToFile(src, dest);

        } else {
            log.warn("CopyFileToFile Provided path is(are) empty. Source : {} . Destination : {}", sourceFile, destFile);
            return false;
        }
    }

    /**
     * Recursively copies every entry under dir into srcPath, which despite its name is the local
     * destination root. leadingPath must be the exact URL prefix of dir's entries; it is cut from
     * each entry's path to get the relative local path. Throws when dir does not exist, or after
     * the loop when any entry failed.
     */
    public static void copyFrom(SmbFile dir, String leadingPath, String srcPath) throws Exception {

        //copy the contents of the smb directory into the local path

        if (!dir.exists()) {
            throw new Exception("Path doesnt exists " + dir);
        }
        SmbFile[] files;
        // The "*" wildcard lists every entry, both files and subdirectories.
        files = dir.listFiles("*");

        final int count = files.length;
        SmbFile srcFile = null;
        File destFile = null;

        Exception failure = null;
        for (int i = 0; i < count; ++i) {
            srcFile = files[i];
            String relPath = srcFile.getPath();

            // get the relative path by removing leadingPath
            relPath = relPath.replaceFirst(Pattern.quote(leadingPath), "");

            destFile = new File(srcPath + File.separator + relPath);

            //delete if files exists
            if (destFile.exists()) {
                // An existing target is removed before the entry is written; File.delete removes a
                // directory only when it is empty.
                destFile.delete();
            }

            try {
                // A failure on one entry is kept and the other entries are still copied; the
                // first failure is thrown, wrapped with both paths, after the loop.
                if (srcFile.isFile()) {
                    FileOutputStream fop = null;
                    try {
                        // Creates the destination root and any missing parents, which matters for
                        // top-level files when srcPath does not exist yet.
                        if (!destFile.getParentFile().exists())
                            destFile.getParentFile().mkdirs();

                        fop = new FileOutputStream(destFile);
                        // writeContent closes the SMB input stream itself; the output stream is
                        // closed by the finally block below.
                        writeContent(srcFile.getInputStream(), fop);
                    } finally {
                        if (fop != null)
                            fop.close();
                    }

                } else if (srcFile.isDirectory()) {
                    destFile.mkdirs();
                    // The nested call throws its own first failure, which this loop catches and
                    // wraps again, so deep errors carry one message prefix per level.
                    copyFrom(srcFile, leadingPath, srcPath);
                }
            } catch (Exception e) {
                Exception wrapped = new Exception(
                        "file IO error with source file [" + srcFile + "] destination [" + destFile +
                                "]" + StackTraceUtil.getErrorMessage(e));
                log.warn(wrapped.getMessage());
                if (failure == null)
                    failure = wrapped;
            }
        }
        if (failure != null)
            throw failure;
    }

    /**
     * Copies a directory to a local path, taking the SMB route for UNC paths and CopyDirectory for
     * anything else. Returns true only when the chosen copy finishes. Blank inputs, an SMB source
     * that is not an existing directory, and any exception (including copyFrom's collected
     * failure) all give false.
     */
    public static boolean CopyToDirectory(String sourcePath, String localFileDestination, String domain,
            String username, String password) {

        boolean isSuccess = false;

        try {

            if (CvSolrCommonUtils.StringNullOrWhiteSpace(sourcePath) || CvSolrCommonUtils.StringNullOrWhiteSpace(localFileDestination)) {

                log.info("Input path(s) is emtpy. Src [{}], destination [{}]", sourcePath, localFileDestination);
            } else {
                log.info("Trying to copy data from [{}] to [{}]", sourcePath, localFileDestination);

                if ((sourcePath.startsWith("\\\\") || sourcePath.startsWith("//"))) {
                    SmbFile dir = null;
                    String smbFileName = "smb:" + sourcePath.replace("\\", "/");

                    if (!smbFileName.endsWith("/")) {
                        smbFileName += "/";
                    }

                    // Credentials are used only when both username and password are non-blank;
                    // domain is passed through as given.
                    if (!(CvSolrCommonUtils.StringNullOrWhiteSpace(username) || CvSolrCommonUtils.StringNullOrWhiteSpace(password))) {

                        NtlmPasswordAuthentication auth1 = new NtlmPasswordAuthentication(domain, username, password);

                        dir = new SmbFile(smbFileName, auth1);
                    } else {
                        dir = new SmbFile(smbFileName);
                    }

                    if (dir.exists() && dir.isDirectory()) {
                        // smbFileName is passed as leadingPath so that entry URLs reduce to paths
                        // relative to the shared directory.
                        copyFrom(dir, smbFileName, localFileDestination);
                        isSuccess = true;
                        log.info("Copy successful");
                    } else {
                        log.info("Directory is not valid. {}", sourcePath);
                    }

                } else {
                    isSuccess = CopyDirectory(sourcePath, localFileDestination);
                    if (isSuccess) {
                        log.info("Copy successful");
                    }
                }
            }
        } catch (Exception e) {
            // All failures end here, so callers only ever receive the boolean.
            log.error("Exception while validating path " + sourcePath + ".Info-" + StackTraceUtil.getBriefErrorDetail(e));
        }
        return isSuccess;
    }

    /**
     * Returns true when the directory already exists or mkdirs creates it. Returns false for a
     * blank path, or when a regular file already occupies the path, since mkdirs then returns
     * false.
     */
    public static boolean createDirectoryIfNotExists(String directory) {

        boolean retValue = false;
        if (CvSolrCommonUtils.StringNullOrWhiteSpace(directory)) {
        } else {
            File file = new File(directory);
            if (file.exists() && file.isDirectory()) {
                retValue = true;
            } else {
                try {
                    retValue = file.mkdirs();
                    log.info("Creating directory for [{}] returned [{}]", directory, retValue);
                } catch (Exception e) {
                    log.warn(String.format("Error while creating directory [%s]. Error: %s", directory, StackTraceUtil.getErrorMessage(e)));
                    retValue = false;
                }
            }
        }

        return retValue;
    }

    /**
     * Returns true when a regular file already exists or createNewFile makes one. A directory at
     * the path makes createNewFile return false. A missing parent makes it throw IOException,
     * which is logged and gives false.
     */
    public static boolean createFileIfNotExists(String filePath) {

        boolean retValue = false;
        if (CvSolrCommonUtils.StringNullOrWhiteSpace(filePath)) {

        } else {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                retValue = true;
            } else {
                try {
                    retValue = file.createNewFile();
                    log.info("Creating file for [{}] returned [{}]", filePath, retValue);
                } catch (Exception e) {
                    log.warn(String.format("Error while creating file [%s]. Error: %s", filePath, StackTraceUtil.getErrorMessage(e)));
                    retValue = false;
                }

            }
        }

        return retValue;
    }


    /**
     * Deletes the directory, falling back to force delete and then delete on exit
     */

    public static Boolean DeleteDirectory(String sourceDir) {

        // Returns true after a plain or forced delete succeeds, and false otherwise.
        Boolean retVal = false;

        final String function = "FileOperation:DeleteDirectory";

        try {

            log.info(" Delete directory from  {} ", sourceDir);

            final File src = new File(sourceDir);

            try {
                // FileUtils.deleteDirectory returns quietly when the path does not exist, so a
                // missing directory yields true.
                FileUtils.deleteDirectory(src);
                retVal = true;

            } catch (Exception e) {
                try {
                    log.warn(String.format("Error while deleting the directory [%s],trying force delete. Error: %s", sourceDir, StackTraceUtil.getErrorMessage(e)));
                    FileUtils.forceDelete(src);
                    retVal = true;
                } catch (Exception e1) {
                    // This only schedules removal at JVM exit and retVal stays false, so the
                    // caller sees failure even if the directory disappears later.
                    FileUtils.forceDeleteOnExit(src);
                }

            }

        } catch (Exception e) {
            // Reached for a null path, which fails at new File, or when forceDeleteOnExit itself
            // throws.
            log.warn(function, e);
            retVal = false;
        }

        return retVal;
    }

    /**
     * This function is used for delete file
     */

    public static Boolean DeleteFile(String sourceFile) {

        Boolean retVal = false;

        final String function = "FileOperation:DeleteFile";

        try {

            log.info("Deleting file from {} ", sourceFile);
            final File src = new File(sourceFile);

            try {
                // A path that does not exist counts as deleted and returns true.
                if (src.exists()) {
                    if (src.isFile()) {
                        FileUtils.forceDelete(src);
                    } else if (src.isDirectory()) {
                        // The result of DeleteDirectory is not consulted; this branch reports true
                        // either way.
                        DeleteDirectory(sourceFile);
                    }
                }
                retVal = true;

            } catch (Exception e) {
                log.warn(String.format("Error while deleting the file [%s],trying delete on exit. Error: %s", sourceFile, StackTraceUtil.getErrorMessage(e)));
                // After scheduling deletion at JVM exit the method still returns true, unlike
                // DeleteDirectory's last fallback.
                FileUtils.forceDeleteOnExit(src);
                retVal = true;
            }

        } catch (Exception e) {
            log.warn(function, e);
            retVal = false;
        }

        return retVal;
    }

    /**
     * Deletes each path in turn; individual results are ignored, so true only means the list was
     * non-null and non-empty.
     */
    public static Boolean DeleteFileList(List<String> filePaths) {

        Boolean retVal = false;

        if (filePaths != null && filePaths.size() > 0) {
            for (String path : filePaths) {
                DeleteFile(path);
            }

            retVal = true;
        }

        return retVal;
    }


    /**
     * given directory and extension, method returns list of files in the directory
     *
     * @param directory  directory location
     * @param extensions list of extensions to look for in given directory. null for all
     */
    public static List<String> getFilesInDir(String directory, String[] extensions) {
        List<String> filesList = new ArrayList<String>();
        File dir = null;


        if (directory != null) {
            dir = new File(directory);
        } else {
            // A null directory gives an empty list instead of an exception.
            return filesList;
        }

        if (dir.isDirectory()) {
            // Searches subdirectories recursively and lists files only, not directories.
            // Extensions are matched as suffixes without the dot, e.g. {"xml"}; a path that is
            // missing or is not a directory yields an empty list.
            Collection<File> files = FileUtils.listFiles(dir, extensions, true);

            for (File f : files) {
                filesList.add(f.getAbsolutePath());
            }
        }

        return filesList;
    }

    /**
     * Local-only check: true when the path is non-blank and names an existing directory; nothing
     * is created.
     */
    public static boolean isDirectory(final String path) {
        boolean isValid = false;
        if (CvSolrCommonUtils.StringNullOrWhiteSpace(path)) {

        } else {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                log.debug("Valid directory {}", path);
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Checks that a directory is usable, creating it if needed. The local File check and mkdirs
     * run first, and a UNC path reaches the SMB branch only when both fail. Any exception,
     * including one from jcifs, is logged and gives false.
     */
    public static boolean IsPathValidDirectory(final String path, String domain, String username, String password) {


        boolean isValid = false;

        try {

            if (CvSolrCommonUtils.StringNullOrWhiteSpace(path)) {
                log.info("Input path is emtpy");
            } else {

                File file;
                file = new File(path);

                if (file.exists() && file.isDirectory()) {
                    log.debug("Valid directory {}", path);
                    isValid = true;
                } else if (file.mkdirs()) {
                    log.debug("Directory [{}] created", path);
                    isValid = true;
                } else {
                    //try ntlm
                    if (path.startsWith("\\\\") || path.startsWith("//")) {
                        //use NTLM authentication - network share
                        SmbFile dir = null;
                        // Same UNC-to-smb: URL rewrite and trailing slash as in CopyToDirectory.
                        String smbFileName = "smb:" + path.replace("\\", "/");

                        if (!smbFileName.endsWith("/")) {
                            smbFileName += "/";
                        }

                        if (!(CvSolrCommonUtils.StringNullOrWhiteSpace(username) || CvSolrCommonUtils.StringNullOrWhiteSpace(password))) {
                            log.info("Trying to authenticate with username {}", username);

                            NtlmPasswordAuthentication auth1 = new NtlmPasswordAuthentication(domain, username, password);
                            dir = new SmbFile(smbFileName, auth1);
                        } else {
                            dir = new SmbFile(smbFileName);
                        }

                        if (dir.exists() && dir.isDirectory()) {
                            isValid = true;
                            log.debug("Valid directory {}", smbFileName);
                        } else {
                            // SmbFile.mkdirs returns nothing and signals failure by throwing, so
                            // reaching the next line means the directory was created.
                            dir.mkdirs();
                            isValid = true;
                            log.debug("Created directory {}", smbFileName);
                        }
                    } else {
                        log.info("Directory [{}] is invalid and coulnt not create", path);
                    }
                }

            }
        } catch (Exception e) {
            log.error("Exception while validating path " + path + "." + StackTraceUtil.getBriefErrorDetail(e));
        }
        return isValid;
    }

    public static Boolean MoveToDirectory(String sourcePath, String destPath) {

        Boolean retVal = false;
        File src;
        File dest;
        final String function = "FileOperation:MoveToDirectory";

        try {

            log.info("Move to Directory. Source : {} . Destination : {}", sourcePath, destPath);

            src = new File(sourcePath);
            dest = new File(destPath);
            // The true flag lets moveToDirectory create destPath; the source, file or directory,
            // ends up as destPath/<its name>. An entry already present there with the same name
            // makes the move throw, giving false.
            FileUtils.moveToDirectory(src, dest, true);
            retVal = true;

        } catch (Exception e) {
            log.warn(function, e);

        }
        return retVal;
    }


    /**
     * Copies the whole input stream into outstr, then closes the input stream but leaves outstr
     * open for the caller to close.
     */
    public static void writeContent(InputStream fileStr, OutputStream outstr) throws IOException {

        final InputStream instr = fileStr;
        try {
            final byte buffer[] = new byte[FileOperation.BUFFER_SIZE];
            int nread;
            // read returns -1 only at end of stream; a zero-byte read writes nothing and the loop
            // continues.
            while ((nread = instr.read(buffer)) >= 0) {
                outstr.write(buffer, 0, nread);
            }
        } finally {
            instr.close();
        }

    }


}
