// Stand-in for Tencent MMKV (its core is a native library that cannot load on the JVM): each id is
// a key-value file under the root directory, read on open and written through on every change, so
// values survive a new instance and a restart.
package com.tencent.mmkv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private static String rootDir;
    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The native core is not loaded here, so the loader is not called. */
    public static String initialize(String root, LibLoader loader) {
        rootDir = root;
        new File(root).mkdirs();
        return root;
    }

    public static MMKV mmkvWithID(String mmapID) {
        return mmkvWithID(mmapID, SINGLE_PROCESS_MODE);
    }

    public static MMKV mmkvWithID(String mmapID, int mode) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        // Each call opens a new instance with its own copy of the file; MMKV returns one shared
        // instance per id. Here a value written through one instance is not seen by another
        // instance opened earlier, and the mode argument is ignored.
        return new MMKV(new File(rootDir, mmapID));
    }

    private boolean put(String key, String value) {
        if (value == null) values.remove(key); else values.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean encode(String key, boolean value) { return put(key, "b" + value); }
    public boolean encode(String key, int value) { return put(key, "i" + value); }
    public boolean encode(String key, String value) { return put(key, value == null ? null : "s" + value); }

    public boolean encode(String key, Set<String> value) {
        return put(key, value == null ? null : "S" + new com.google.gson.Gson().toJson(value));
    }

    private String raw(String key, char type) {
        String v = values.getProperty(key);
        return v != null && v.charAt(0) == type ? v.substring(1) : null;
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String v = raw(key, 'b');
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }

    public int decodeInt(String key, int defaultValue) {
        String v = raw(key, 'i');
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    public Set<String> decodeStringSet(String key) {
        String v = raw(key, 'S');
        return v == null ? null : new java.util.HashSet<>(java.util.Arrays.asList(new com.google.gson.Gson().fromJson(v, String[].class)));
    }

    public String decodeString(String key) { return raw(key, 's'); }

    public String decodeString(String key, String defaultValue) {
        String v = raw(key, 's');
        return v == null ? defaultValue : v;
    }

    public void removeValueForKey(String key) { put(key, null); }
    public void remove(String key) { put(key, null); }
}
