/*
 * Builds the on-device folders the app stores files in, and derives the file names used inside
 * them. The folder strings are computed once, when the class loads, from the external storage
 * root. Each folder getter creates its folder and any missing parents with mkdirs, then returns
 * the path. Cache and thumbnail lookups pass the caller's name through ConvertUtil.encodeUrl and
 * shorten long results before joining them to a folder, while download and gallery lookups use the
 * name as given. Other helpers split names into base and extension, stamp names with the current
 * time, add up folder sizes and delete folder contents.
 */
package com.zaldania.mobile.util;

import android.os.Environment;

import com.zaldania.mobile.common.ZaldaNiaException;

import java.io.File;

public class FileUtil {

    static String CNAME = FileUtil.class.getSimpleName();
    /**
     * This is read once at class load, so the paths below keep whatever storage root was current
     * at that moment.
     */
    static String SDCARD_DIR = Environment.getExternalStorageDirectory()
                                          .toString();
    static String BASE_DIR = "/Android/data/com.zaldania.mobile";
    /**
     * Encoded names longer than 200 characters are cut to their first 150 characters, followed by
     * the hex hash of the whole encoded name so that names sharing those 150 characters stay apart.
     * For example, a 230-character encoded name becomes at most 158 characters, while one of exactly
     * 200 is kept whole.
     */
    static int MAX_FILENAME_SIZE = 200;
    static int SUBSTR_FILENAME_SIZE = 150;
    /**
     * Downloads live in their own folder under the storage root, apart from the app-data folder
     * that holds the cache, temp and WebDAV folders.
     */
    static String DOWNLOAD_DIR = SDCARD_DIR + "/" + "ZaldaNia Mobile" +
            "/Downloads";
    static String DOWNLOAD_WIDISK_DIR = DOWNLOAD_DIR + "/widisk";
    static String CACHE_DIR = SDCARD_DIR + "/" + BASE_DIR + "/files";
    static String TEMP_DIR = SDCARD_DIR + "/" + BASE_DIR + "/temp";
    static String WEBDAV_DIR = SDCARD_DIR + "/" + BASE_DIR + "/webdav";

    /**
     * The three thumbnail folders sit inside CACHE_DIR, so measuring or clearing the cache also
     * covers them.
     */
    static String THUMBNAIL_LIST_CACHE_DIR = CACHE_DIR +
            "/list";
    static String GALLERY_THUMBNAIL_CACHE_DIR = CACHE_DIR +
            "/gallery";
    static String THUMBNAIL_GRID_CACHE_DIR = CACHE_DIR +
            "/grid";

    private FileUtil() {}


    /**
     * Inserts an underscore and the current time in milliseconds before the extension, so
     * "report.pdf" at time 1234 becomes "report_1234.pdf". When there is no usable extension the
     * stamp goes at the end. Empty input returns "".
     */
    public static String rename(String fileName)
    {
        int index;

        if (StringUtil.isEmpty(fileName))
            return "";
        else
        {
            index = fileName.lastIndexOf('.');

            // A dot counts as a separator only if it is neither the first nor the last character,
            // so "notes." takes the stamp at the end and becomes "notes._1234".
            if (index > 0 && index < fileName.length() -1)
                fileName = fileName.substring(0, index) + "_"
                        + System.currentTimeMillis()
                        + fileName.substring(index);
            else
                fileName = fileName + "_" + System.currentTimeMillis();
        }

        return fileName;
    }


    /**
     * Works like rename but drops the extension, so "a.txt" becomes "a_1234". A name with no
     * usable extension, such as "a" or ".rc", comes back unchanged and gets no time stamp.
     */
    public static String name(String fileName)
    {
        int i;

        if (StringUtil.isEmpty(fileName))
            return "";
        else
        {
            i = fileName.lastIndexOf('.');

            if (i > 0 && i < fileName.length() -1)
                fileName = fileName.substring(0, i) + "_"
                        + System.currentTimeMillis();
        }

        return fileName;
    }


    /**
     * Returns the text before the last dot, so "archive.tar.gz" gives "archive.tar". A name whose
     * only dot is its first or last character comes back whole.
     */
    public static String getFileName(String fileName)
    {
        String name;

        name = null;

        if (StringUtil.isEmpty(fileName))
            return "";
        else
        {
            int index;

            index = fileName.lastIndexOf('.');

            if (index > 0 && index < fileName.length() - 1)
                name = fileName.substring(0, index);
            else
                name = fileName;
        }

        return name;
    }


    /**
     * Returns the text after the last dot in lower case, so "Photo.JPG" gives "jpg". The names
     * ".hidden" and "file.", and any name without a dot, give "".
     */
    public static String getFileExtension(String fileName)
    {
        int index;

        index = -1;

        if (StringUtil.isEmpty(fileName))
            return "";
        else
        {
            index = fileName.lastIndexOf('.');

            if (index > 0 && index < fileName.length() - 1)
                return fileName.substring(index + 1).toLowerCase();
            else
                return "";
        }
    }


    /**
     * Expects a bare extension, such as getFileExtension returns, not a full file name. The match
     * ignores case.
     */
    public static boolean isPdfFile(String ext)
    {
        if (!StringUtil.isEmpty(ext)
            && ext.toLowerCase().equals("pdf"))
            return true;
        else
            return false;
    }


    /**
     * The path string is returned whether or not mkdirs succeeds.
     */
    public static String downloadDirectory()
    {
        File dir;

        dir = new File(DOWNLOAD_DIR);

        if (!dir.exists())
            dir.mkdirs();

        return DOWNLOAD_DIR;
    }


    public static String downloadWidiskDirectory()
    {
        File dir;

        dir = new File(DOWNLOAD_WIDISK_DIR);

        if (!dir.exists())
            dir.mkdirs();

        return DOWNLOAD_WIDISK_DIR;
    }


    public static String cacheDirectory()
    {
        File dir;

        dir = new File(CACHE_DIR);

        if (!dir.exists())
            dir.mkdirs();

        return CACHE_DIR;
    }


    /**
     * Works the same as cacheDirectory but returns the File object instead of its path string.
     */
    public static File getCacheDirectory()
    {
        File dir;

        dir = new File(CACHE_DIR);

        if (!dir.exists())
            dir.mkdirs();

        return dir;
    }


    /**
     * Gives the total bytes of all files under the cache folder, thumbnails included. Any
     * exception during the walk, including the one a missing folder causes, yields 0.
     */
    public static long cacheDirectorySize()
    {
        try
        {
            File dir;

            dir = new File(CACHE_DIR);
            return getFolderSize(dir);
        }
        catch (Exception e)
        {
            return 0;
        }
    }


    public static String webfolderDirectory()
    {
        File dir;

        dir = new File(WEBDAV_DIR);

        if (!dir.exists())
            dir.mkdirs();

        return WEBDAV_DIR;
    }


    public static long downloadDirectorySize()
    {
        try
        {
            File dir;

            dir = new File(DOWNLOAD_DIR);
            return getFolderSize(dir);
        }
        catch (Exception e)
        {
            return 0;
        }
    }


    /**
     * Adds up file lengths and recurses into every entry that is not a plain file. listFiles
     * returns null for a path that is not a readable directory, and iterating over that null
     * throws, which the public callers turn into 0.
     */
    private static long getFolderSize(File dir)
    {
        File[] filenames;
        long folderSize;

        folderSize = 0;
        filenames = dir.listFiles();

        for (File f : filenames)
        {
            if (f.isFile())
                folderSize += f.length();
            else
                folderSize += getFolderSize(f);
        }

        return folderSize;
    }


    public static String thumbNailListCacheDirectory()
    {
        File dir;

        dir = new File(THUMBNAIL_LIST_CACHE_DIR);

        if (!dir.exists())
            dir.mkdirs();

        return THUMBNAIL_LIST_CACHE_DIR;
    }


    public static String thumbNailGridCacheDirectory()
    {
        File dir;

        dir = new File(THUMBNAIL_GRID_CACHE_DIR);

        if (!dir.exists())
            dir.mkdirs();

        return THUMBNAIL_GRID_CACHE_DIR;
    }


    public static String thumbNailGalleryCacheDirectory()
    {
        File dir;

        dir = new File(GALLERY_THUMBNAIL_CACHE_DIR);

        if (!dir.exists())
            dir.mkdirs();

        return GALLERY_THUMBNAIL_CACHE_DIR;
    }


    /**
     * Clears the whole cache tree, including the three thumbnail folders inside it.
     */
    public static void removeCacheDirectory()
    {
        removeDirectory(new File(CACHE_DIR));
    }


    public static void removeDownloadDirectory()
    {
        removeDirectory(new File(DOWNLOAD_DIR));
    }


    /**
     * Walks the tree depth first and deletes each entry that is not a directory. A path that is
     * itself a file is deleted directly.
     */
    public static void removeDirectory(File dir)
    {
        if (dir.isDirectory())
        {
            String[] children;

            children = dir.list();

            for (int i = 0; i < children.length; i++)
                removeDirectory(new File(dir, children[i]));
        }
        else
            dir.delete();
    }


    /**
     * Unlike the other cached-name methods, an empty name returns false here instead of throwing.
     * Any change to the encode-and-shorten rule must be copied into every method that repeats it,
     * or existence checks and file lookups will point at different files.
     */
    public static boolean isCachedFileExist(String fileName) throws Exception
    {
        if (StringUtil.isEmpty(fileName))
            return false;
        else
        {
            fileName = ConvertUtil.encodeUrl(fileName);

            if (fileName.length() > MAX_FILENAME_SIZE)
                fileName = fileName.substring(0, SUBSTR_FILENAME_SIZE) + Integer.toHexString(fileName.hashCode());

            File file = new File(cacheDirectory(), fileName);
            return file.exists();
        }
    }


    /**
     * Throws ZaldaNiaException on an empty name; otherwise it resolves the same file as
     * getCachedFile and returns its absolute path.
     */
    public static String getCachedFileAbsolutePath(String fileName)
            throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            fileName = ConvertUtil.encodeUrl(fileName);

            if (fileName.length() > MAX_FILENAME_SIZE)
            {
                fileName = fileName.substring(0, SUBSTR_FILENAME_SIZE) + Integer.toHexString(fileName.hashCode());
            }

            File file = new File(cacheDirectory(), fileName);
            return file.getAbsolutePath();
        }
    }


    public static File getCachedFile(String fileName) throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            fileName = ConvertUtil.encodeUrl(fileName);

            if (fileName.length() > MAX_FILENAME_SIZE)
            {
                fileName = fileName.substring(0, SUBSTR_FILENAME_SIZE) + Integer.toHexString(fileName.hashCode());
            }

            File file = new File(cacheDirectory(), fileName);
            return file;
        }
    }


    /**
     * Download names are neither encoded nor shortened, so a name containing "/" points into a
     * subfolder of the download folder.
     */
    public static boolean isDownloadFileExist(String fileName)
    {
        if (StringUtil.isEmpty(fileName))
            return false;
        else
        {
            File file = new File(downloadDirectory(), fileName);
            return file.exists();
        }
    }


    public static String getDownloadFileAbsolutePath(String fileName)
            throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            File file = new File(downloadDirectory(), fileName);
            return file.getAbsolutePath();
        }
    }


    public static File getDownloadFile(String fileName) throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            File file = new File(downloadDirectory(), fileName);
            return file;
        }
    }


    /**
     * List, grid and cached-file lookups share the encode-and-shorten rule, but each joins the
     * result to its own folder, so the same source name maps to a different file in each.
     */
    public static String getListThumbnailAbsolutePath(String fileName)
            throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            fileName = ConvertUtil.encodeUrl(fileName);

            if (fileName.length() > MAX_FILENAME_SIZE)
            {
                fileName = fileName.substring(0, SUBSTR_FILENAME_SIZE) + Integer.toHexString(fileName.hashCode());
            }

            File file = new File(thumbNailListCacheDirectory(), fileName);
            return file.getAbsolutePath();
        }
    }


    public static File getListThumbnail(String fileName)
            throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            fileName = ConvertUtil.encodeUrl(fileName);

            if (fileName.length() > MAX_FILENAME_SIZE)
            {
                fileName = fileName.substring(0, SUBSTR_FILENAME_SIZE) + Integer.toHexString(fileName.hashCode());
            }

            File file = new File(thumbNailListCacheDirectory(), fileName);
            return file;
        }
    }


    /**
     * An empty name throws here, whereas isCachedFileExist returns false for it.
     */
    public static boolean isListThumbnailExist(String fileName)
            throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            fileName = ConvertUtil.encodeUrl(fileName);

            if (fileName.length() > MAX_FILENAME_SIZE)
            {
                fileName = fileName.substring(0, SUBSTR_FILENAME_SIZE) + Integer.toHexString(fileName.hashCode());
            }

            File file = new File(thumbNailListCacheDirectory(), fileName);
            return file.exists();
        }
    }


    public static String getGridThumbnailAbsolutePath(String fileName)
            throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            fileName = ConvertUtil.encodeUrl(fileName);

            if (fileName.length() > MAX_FILENAME_SIZE)
            {
                fileName = fileName.substring(0, SUBSTR_FILENAME_SIZE) + Integer.toHexString(fileName.hashCode());
            }

            File file = new File(thumbNailGridCacheDirectory(), fileName);
            return file.getAbsolutePath();
        }
    }


    public static File getGridThumbnail(String fileName) throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            fileName = ConvertUtil.encodeUrl(fileName);

            if (fileName.length() > MAX_FILENAME_SIZE)
            {
                fileName = fileName.substring(0, SUBSTR_FILENAME_SIZE) + Integer.toHexString(fileName.hashCode());
            }

            File file = new File(thumbNailGridCacheDirectory(), fileName);
            return file;
        }
    }


    public static boolean isGridThumbnailExist(String fileName)
            throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            fileName = ConvertUtil.encodeUrl(fileName);

            if (fileName.length() > MAX_FILENAME_SIZE)
            {
                fileName = fileName.substring(0, SUBSTR_FILENAME_SIZE) + Integer.toHexString(fileName.hashCode());
            }

            File file = new File(thumbNailGridCacheDirectory(), fileName);
            return file.exists();
        }
    }


    /**
     * Gallery thumbnails skip encoding and shortening, so the caller's name is used as the file
     * name directly.
     */
    public static File getGalleryThumbNailFile(String fileName)
            throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            File file = new File(thumbNailGalleryCacheDirectory(), fileName);
            return file;
        }
    }


    public static boolean isGalleryThumbNailExist(String fileName)
            throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            File file = new File(thumbNailGalleryCacheDirectory(), fileName);
            return file.exists();
        }
    }


    public static String getGalleryThumbNailAbsolutePath(String fileName)
            throws Exception
    {
        if (StringUtil.isEmpty(fileName))
        {
            throw new ZaldaNiaException("fileName is null");
        }
        else
        {
            File file = new File(thumbNailGalleryCacheDirectory(), fileName);
            return file.getAbsolutePath();
        }
    }
}
