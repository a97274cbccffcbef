/*
 * File helpers used across the service: reading and writing text files, copying, creating and
 * deleting files and folders, and zipping a folder and extracting it again. Each writer first
 * creates missing parent folders through createParent. Most I/O failures come back as an
 * MLException with the internal-error status, while deleteDirectory only logs them and
 * convertFileToString and createFile let IOException through.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());

    /**
     * Names inside a model folder.
     */
    public enum Filename {
        /**
         * MODEL_DIR names the model subfolder of a model's folder; MLFiles builds that path from
         * it.
         */
        MODEL_DIR("model"), MAPMODEL("map.model");

        private final String name;

        Filename(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * @return true when the path names an existing file or folder; false for a null or empty path
     */
    public static boolean isExist(String path) {
        return Utils.hasValue(path) && new File(path).exists();
    }

    public static List<String> convertFileToList(String path) throws MLException {
        try {
            // Read as UTF-8 into a new ArrayList, so callers may add to or remove from the result.
            return new ArrayList<>(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
        }
        catch (IOException e) {
            throw new MLException("Cannot read file " + path, e);
        }
    }

    public static String convertFileToString(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    public static void copyFile(String srcPath, String destPath) throws MLException {
        try {
            // Parent folders come first because Files.copy fails when the destination folder is
            // missing; REPLACE_EXISTING lets a copy overwrite an earlier one.
            createParent(destPath);
            Files.copy(Paths.get(srcPath), Paths.get(destPath), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            throw new MLException("Cannot copy file " + srcPath, e);
        }
    }

    /**
     * Writes one list item a line, replacing the file.
     */
    public static void writeListAsFile(List<String> list, String destPath) throws MLException {
        try {
            createParent(destPath);
            // Files.write with no options creates or truncates the file, and ends each item with
            // the platform line separator.
            Files.write(Paths.get(destPath), list, StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new MLException("Cannot write file " + destPath, e);
        }
    }

    /**
     * Creates the file and its folders where they are missing; an existing file is kept.
     */
    public static void createFile(String path) throws IOException {
        createParent(path);
        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }
    }

    /**
     * Deletes the folder with all it holds; a missing folder is no error, and a failure is logged.
     */
    public static void deleteDirectory(String path) {
        if (!isExist(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(Paths.get(path))) {
            // Reverse order puts each path after everything under it (a/b/c, then a/b, then a), so
            // files go before their folders and each folder is empty when deleted; a single failed
            // delete is not reported.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot delete " + path, e);
        }
    }

    /**
     * Zips what the folder holds, with entry names relative to it.
     */
    public static void zipFolder(String folderPath, String zipPath) throws MLException {
        Path folder = Paths.get(folderPath);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(zipPath)));
                Stream<Path> paths = Files.walk(folder)) {
            // Only regular files become entries, so empty folders are not kept in the zip.
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Entry names use '/' whatever the platform separator; with folder /f, the file
                // /f/sub/x.txt becomes entry sub/x.txt.
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                // Writes the file's bytes into the open entry; closeEntry ends it before the next
                // putNextEntry.
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        catch (IOException e) {
            throw new MLException("Cannot zip folder " + folderPath, e);
        }
    }

    /**
     * Extracts the zip into the folder, replacing files of the same name.
     */
    public static void unzipFolder(String zipPath, String folderPath) throws MLException {
        Path folder = Paths.get(folderPath);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(zipPath)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Names resolve against the target folder, so entry sub/x.txt lands in
                // folder/sub/x.txt.
                Path target = folder.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Zips made by zipFolder hold no folder entries, so each file's parent folders are
                // created here.
                Files.createDirectories(target.toAbsolutePath().getParent());
                // Copying from the ZipInputStream reads only to the end of the current entry.
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException e) {
            throw new MLException("Cannot unzip " + zipPath, e);
        }
    }

    private static void createParent(String path) throws IOException {
        // toAbsolutePath gives a bare file name a parent, the current folder; the null check
        // covers a root path.
        Path parent = Paths.get(path).toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }
}
