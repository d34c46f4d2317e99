/*
 * Lists directory contents and storage roots as JSON arrays of FileObject records. getFilesList
 * reads the one directory named by a URI. getRootList builds one folder entry for each volume from
 * getStorageList, which combines primary external storage with removable volumes parsed from
 * /proc/mounts. Both pass their records to Utils.toJSON, and every uri field comes from
 * Uri.fromFile.
 */
package com.welriza.plugin.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class Files {

    private static final String TAG = "TBPlayer/Files";

    public static final String FILE_SEPARATE = "/";
    public static final String PREFIX_URI = "file://";

    /**
     * One listing entry; a folder always has size 0, so only files report a byte length.
     */
    public static class FileObject {
        public final String name;
        public final String uri;
        public final long size;
        public final boolean folder;
        public final String type;

        public FileObject(String name, String uri, long size, boolean folder, String type) {
            this.name = name;
            this.uri = uri;
            this.size = folder ? 0 : size;
            this.folder = folder;
            this.type = type;
        }
    }

    public static String getFilesList(String uri) {
        File dir = new File(Uri.parse(uri).getPath());
        List<FileObject> filelist = new ArrayList<FileObject>();
        // listFiles() returns null when the path is not a readable directory; the list is then
        // empty.
        File[] files = dir.listFiles();
        for (File file : files != null ? files : new File[0]) {
            // A hidden entry gets type "hidden" whether it is a file or a folder, while its folder
            // flag still comes from isDirectory().
            String type = file.isDirectory() ? "folder" : "file";
            if (file.isHidden())
                type = "hidden";

            filelist.add(new FileObject(file.getName(), Uri.fromFile(file).toString(), file.length(),
                    file.isDirectory(), type));
        }
        return Utils.toJSON(filelist.toArray());
    }

    public static String getRootList() {
        List<StorageInfo> storages = getStorageList();
        List<FileObject> filelist = new ArrayList<FileObject>();
        for (StorageInfo storage : storages) {
            filelist.add(new FileObject(storage.getName(),
                    Uri.fromFile(new File(storage.path)).toString(), 0, true, storage.getType()));
        }
        return Utils.toJSON(filelist.toArray());
    }

    /**
     * One storage volume; number counts removable volumes from 1 in the order they are found, and
     * is -1 for a non-removable primary volume.
     */
    public static class StorageInfo {
        public final String path;
        public final boolean readonly;
        public final boolean removable;
        public final int number;

        StorageInfo(String path, boolean readonly, boolean removable, int number) {
            this.path = path;
            this.readonly = readonly;
            this.removable = removable;
            this.number = number;
        }

        /**
         * Only volumes from the second on get a number in the name, so number 1 gives "SD card"
         * and number 2 gives "SD card 2".
         */
        public String getName() {
            StringBuilder res = new StringBuilder();

            if (!removable) {
                res.append("Internal SD card");
            } else if (number > 1) {
                res.append("SD card " + number);
            } else {
                res.append("SD card");
            }
            return res.toString();
        }

        public String getType() {
            StringBuilder res = new StringBuilder();

            if (!removable) {
                res.append("sdcard");
            } else {
                res.append("external_sdcard");
            }
            return res.toString();
        }
    }

    /**
     * Primary storage is listed first, and only when it is mounted, read-only or not. Further
     * entries come from /proc/mounts lines that mention vfat or /mnt and a vold block device,
     * leaving out secure, asec, obb, device-mapper and tmpfs mounts. paths keeps any mount point,
     * the primary one included, from being listed twice. If /proc/mounts cannot be read, the list
     * built so far is returned.
     */
    public static List<StorageInfo> getStorageList() {

        List<StorageInfo> list = new ArrayList<>();
        String def_path = Environment.getExternalStorageDirectory().getPath();
        boolean def_path_removable = Environment.isExternalStorageRemovable();
        String def_path_state = Environment.getExternalStorageState();
        boolean def_path_available = def_path_state.equals(Environment.MEDIA_MOUNTED)
                || def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean def_path_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        HashSet<String> paths = new HashSet<String>();
        // Next number for a removable volume, raised only when one is used; a removable primary
        // volume takes 1 and the first mount found then takes 2.
        int cur_removable_number = 1;

        if (def_path_available) {
            paths.add(def_path);
            list.add(0, new StorageInfo(def_path, def_path_readonly, def_path_removable,
                    def_path_removable ? cur_removable_number++ : -1));
        }

        BufferedReader buf_reader = null;
        try {
            buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = buf_reader.readLine()) != null) {
                if (line.contains("vfat") || line.contains("/mnt")) {
                    // Fields are split on spaces in /proc/mounts order: device, mount point, file
                    // system type, then mount options.
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken(); //device
                    String mount_point = tokens.nextToken(); //mount point
                    // Checked before the options are read, so a mount point that is already listed
                    // is skipped early.
                    if (paths.contains(mount_point)) {
                        continue;
                    }
                    tokens.nextToken(); //file system
                    List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
                    // Read-only only when one comma-separated option is exactly "ro", as in
                    // "ro,relatime".
                    boolean readonly = flags.contains("ro");

                    if (line.contains("/dev/block/vold") && !line.contains("/mnt/secure")
                            && !line.contains("/mnt/asec") && !line.contains("/mnt/obb")
                            && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
                        paths.add(mount_point);
                        // Every volume found in /proc/mounts is recorded as removable.
                        list.add(new StorageInfo(mount_point, readonly, true, cur_removable_number++));
                    }
                }
            }

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // The reader is closed whether parsing finished or failed, and an error on close is
            // ignored.
            if (buf_reader != null) {
                try {
                    buf_reader.close();
                } catch (IOException ex) {}
            }
        }

        return list;
    }
}
