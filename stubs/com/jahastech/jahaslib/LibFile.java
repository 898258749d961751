// Stand-in for the maker's utility library (com.jahastech.jahaslib), which no registry serves.
// Only the members that the project calls, written from its callers.
package com.jahastech.jahaslib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;

public class LibFile {

    // null when the file can't be read.
    public static Properties readProperties(String path) {
        try (InputStream in = new FileInputStream(path)) {
            Properties props = new Properties();
            props.load(in);
            return props;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeProperties(String path, Properties props) {
        try (OutputStream out = new FileOutputStream(path)) {
            props.store(out, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // "" when missing.
    public static String readTextFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static String[] readTextFileArr(String path) {
        try {
            List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
            return lines.toArray(new String[0]);
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static boolean writeTextFile(String path, String text) {
        try {
            Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean cp(String src, String dst) {
        try {
            Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean unlink(String path) {
        return new File(path).delete();
    }

    public static boolean isFile(String path) {
        return new File(path).isFile();
    }

    public static boolean isDir(String path) {
        return new File(path).isDirectory();
    }

    // Full paths of the subfolders; null when the folder can't be listed.
    public static String[] getSubdirsWithPath(String path) {
        File[] dirs = new File(path).listFiles(File::isDirectory);
        if (dirs == null) {
            return null;
        }
        String[] result = new String[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            result[i] = dirs[i].getPath();
        }
        return result;
    }
}
