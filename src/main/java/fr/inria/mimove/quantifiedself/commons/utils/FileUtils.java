/*
 * Provides file and image helpers for external storage: decoding a Base64 string into a Bitmap,
 * reading a whole file into a byte array, deleting a directory's contents, and preparing the app
 * folders. createDirs uses a static flag so that folder setup and the move of a SoundCity folder
 * into Bralador run once per process. TILE_STORAGE_DIR is computed from BRALADOR_STORAGE_DIR when
 * the class initialises, so later reassigning either public field does not update the other.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Paths relative to the external storage root; the leading slash is needed because createDirs
     * concatenates TILE_STORAGE_DIR directly onto that root.
     */
    public static String SOUNDCITY_STORAGE_DIR = "/SoundCity";
    public static String BRALADOR_STORAGE_DIR = "/Bralador";
    public static String TILE_STORAGE_DIR = BRALADOR_STORAGE_DIR+"/tiles";
    /**
     * Read and set only inside the synchronized createDirs, so the class lock guards it.
     */
    static boolean dirCreated = false;

	
    /*
     * Utility function to generate the Bitmap Representation of the image
     */
    public static Bitmap getBitmapFromString(String jsonString) {
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null when the bytes are not a decodable image.
        byte[] decodedString = Base64.decode(jsonString,
                Base64.DEFAULT);
        return BitmapFactory
                .decodeByteArray(decodedString, 0, decodedString.length);
    }

    public static byte[] readFileByteArray(File f) throws IOException {
        // The buffer size is fixed from f.length() at entry: if the file grows afterwards the
        // extra bytes are ignored, and if it shrinks the loop meets end of stream and throws.
        int size = (int) f.length();
        byte bytes[] = new byte[size];
        byte tmpbuf[] = new byte[size];
        FileInputStream fis = new FileInputStream(f);
        try {
            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpbuf, 0, remain);
                    if (read < 0) throw new IOException("File shorter than its length: " + f);
                    // Each short read is copied to offset size-remain. With size 10 and a first
                    // read of 6, remain is 4 and the next bytes land from offset 6.
                    System.arraycopy(tmpbuf, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }

        } catch (IOException e) {
            throw e;
        } finally {
            fis.close();
        }
        return bytes;

    }
    /**
     * Deletes everything under dir but not dir itself, returning false if any delete fails. When
     * listFiles returns null, because dir is not a directory or cannot be listed, nothing is done
     * and true is returned.
     */
    public static boolean deleteContents(File dir) {
        File[] files = dir.listFiles();
        boolean success = true;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // A subdirectory is emptied first because File.delete fails on a directory
                    // that still has entries.
                    success &= deleteContents(file);
                }
                if (!file.delete()) {
                    success = false;
                }
            }
        }
        return success;
    }
    public static synchronized void createDirs(){
        if(!dirCreated){
            // Runs once per process under the class lock. A legacy SoundCity folder is renamed to
            // Bralador.
            File imgDir = new File(Environment.getExternalStorageDirectory(), BRALADOR_STORAGE_DIR);
            if(!imgDir.exists()){
                File scDir = new File(Environment.getExternalStorageDirectory(), SOUNDCITY_STORAGE_DIR);
                if(scDir.exists()){
                    scDir.renameTo(imgDir);
                }else{
                    imgDir.mkdir();                    
                }
            }else{
                File scDir = new File(Environment.getExternalStorageDirectory(), SOUNDCITY_STORAGE_DIR);
                if(scDir.exists()){
                    // When both folders exist, the existing Bralador folder is discarded in favour
                    // of the SoundCity one.
                    deleteRecursive(imgDir);
                    scDir.renameTo(imgDir);
                }
            }
            // Created after the migration because it sits inside the Bralador folder, and mkdir
            // makes only the last level.
            File tileDir  = new File(Environment.getExternalStorageDirectory()+TILE_STORAGE_DIR);
            if(!tileDir.exists()){
                tileDir.mkdir();
            }
            dirCreated = true;
        }
        
    }
    
    
    /**
     * Deletes children before their parent and swallows every exception. If listFiles returns
     * null, the loop throws, the inner catch absorbs it, and deletion of the directory itself is
     * still attempted.
     */
    private static void deleteRecursive(File fileOrDirectory)  
    {  
        try
        {
            if (fileOrDirectory.isDirectory())  
            {
                try
                {
                    for (File child : fileOrDirectory.listFiles())  
                        deleteRecursive(child);  
                }
                catch(Exception e)
                {
                }
            }
            // Runs after the children have been removed, so a directory can now be deleted.
            fileOrDirectory.delete();
        }
        catch(Exception e)
        {
        }
    }
}
