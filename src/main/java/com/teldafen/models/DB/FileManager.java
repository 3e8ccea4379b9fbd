/*
 * Stores and loads binary payloads of channel points as files, one file per abscissa under a
 * per-channel folder, and decodes image files into bitmaps. initFileManager sets the two base
 * folders shared by all methods and must run first: until then the path builder concatenates a
 * null base, giving paths that start with "null". Every writer and loader here calls
 * getFileNameForValueAt with temp false, so the temporary folder is created but not used by these
 * methods.
 */
package com.teldafen.models.DB;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teldafen.init.UIInitializer;
import com.teldafen.models.TKConstants;
import com.teldafen.utils.BitmapLoader;
import com.teldafen.utils.ImageHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public abstract class FileManager {
	static String binaryDirectory = null;
	static String binaryTmpDirectory = null;
	
	public static void initFileManager() {
		// Both base paths end with "/", so channel folder names are appended directly.
		binaryDirectory = TKConstants.DOCS_FOLDER + "/TeldaFen/binaries/";
		binaryTmpDirectory = TKConstants.TMP_FOLDER + "/TeldaFen/binaries/";
		
		File dirTmp = new File(binaryTmpDirectory);
		dirTmp.mkdirs();
		
		File dirDoc = new File(binaryDirectory);
		dirDoc.mkdirs();
	}
	
	/**
	 * Recursively deletes a folder tree and returns only whether the top path itself was deleted;
	 * results for children are ignored. When listFiles returns null, as for a path that is not a
	 * directory, it returns true without deleting anything; a missing path gives false.
	 */
	public static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			if (files == null) {
			    return true;
			}
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			 }
		}
		return( path.delete() );
	}
	
	public static String getFileExtensionForChannel(String channelId) {
		// Maps known channel ids to file extensions; any other id gets ".bin".
		return "Picture".equals(channelId) || "ThPicture".equals(channelId) || "ThVideo".equals(channelId)? ".jpg" : 
			"Video".equals(channelId) ? ".mp4" : 
			"Audio".equals(channelId) ? ".caf" : ".bin";
	}

	public static String getFileNameForValueAt(double abs, String channelId, boolean temp) {
		// For example abs 12.5 in channel "Picture" gives binaryDirectory + "Picture/12.5.jpg";
		// the abscissa is formatted by Java's double-to-string conversion, so the same value
		// always maps to the same name.
		return (temp ? binaryTmpDirectory : binaryDirectory) + channelId + File.separator  + abs + FileManager.getFileExtensionForChannel(channelId) ;
	}
	
	/**
	 * Overwrites any existing file for that abscissa, creating the channel folder on first use;
	 * returns false after logging on any throwable, which lets callers retry.
	 */
	public static boolean storeBinaryDataInChannel(byte [] binaryData, double abs, String channelId) {
		String path = FileManager.getFileNameForValueAt(abs, channelId, false);
		FileOutputStream outStream = null;
		
		try {
			File f = new File(path);
			if (!f.exists()) {
				File myDir = f.getParentFile();
				if (!myDir.exists()) {
					Log.w("FILEMANAGER","Creating Directory " + myDir.getAbsolutePath());
					myDir.mkdirs();
				}
				f.createNewFile();	
			}
			Log.w("FILEMANAGER","Writing " + binaryData.length + " bytes in file " + f.getAbsolutePath());
			outStream = new FileOutputStream( f, false );
			
			outStream.write(binaryData);
			
			return true;
		}
		catch (Throwable t) {
			Log.e("FILEMANAGER", "Error writing file", t);
			return false;
		}
		finally {
			if (outStream != null) {
				try {
					outStream.close();
					outStream = null;
				} catch (Throwable t) {
					
				}
			}
		}
	}
	
	public static void storeImageInChannel(Bitmap image, double abs, String channelId) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Re-encodes as JPEG at quality 100; the success flag of the write is discarded.
		image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		storeBinaryDataInChannel(bos.toByteArray(), abs, channelId);
	}
	
	public static byte [] loadFile(double abs, String channelId) {
		return FileManager.loadFile(FileManager.getFileNameForValueAt(abs, channelId, false));
	}
	
	/**
	 * Reads the whole file into an array sized from its length; returns null when the file is
	 * missing, when the single read call returns fewer bytes than that length, or on any error.
	 */
	public static byte [] loadFile(String path) {
		BufferedInputStream inputStream = null;
		
		try {
			File file = new File(path);
			if (!file.exists()) {
				Log.w("FILEMANAGER", "Loading file " + path + " does not exist");
				return null;
			}
			
			inputStream = new BufferedInputStream(new FileInputStream(path));
			byte[] byteArray = new byte[(int) file.length()];
			
			int sz = inputStream.read(byteArray);
			if (sz != byteArray.length) {
				Log.w("FILEMANAGER", "Loading file " + path + ". Unable to read " + byteArray.length + " bytes");
				return null;
			} else {
				Log.w("FILEMANAGER", "Loading file " + path + " returns " + byteArray.length + " bytes");
				return byteArray;
			}
		} 
		catch (Throwable t) {
			Log.e("FILEMANAGER", "Error Loading File", t);
			return null;
		} 
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (Throwable t) {
					
				}
			}
		}
	}

	public static Bitmap loadImageForScreen( double abs, String channelId) {
		return loadImage(abs, channelId, UIInitializer.getScreenWidth(), UIInitializer.getScreenHeight());
	}
	
	public static Bitmap loadImageForThumbnail( double abs, String channelId) {
		return loadImage(abs,channelId, ImageHelper.getThumbnailMaxSize(), ImageHelper.getThumbnailMaxSize());
	}
	
	public static Bitmap loadFullImage( double abs, String channelId) {
		return loadImage(abs, channelId, -1, -1);
	}
	
	/**
	 * Scales through BitmapLoader only when both limits are positive; otherwise the full image is
	 * decoded, which is how the -1 values from loadFullImage select full size.
	 */
	public static Bitmap loadImage( double abs, String channelId, int maxWidth, int maxHeight) {
		if (maxWidth > 0 && maxHeight > 0) {
			return BitmapLoader.loadBitmap(FileManager.getFileNameForValueAt(abs, channelId, false), maxWidth, maxHeight);
		} else {
			return BitmapFactory.decodeFile(FileManager.getFileNameForValueAt(abs, channelId, false));
		}
	}
	
	/**
	 * Missing files are ignored and the result of the delete is not checked.
	 */
	public static void deleteFile( double abs, String channelId  ) {
		String path = getFileNameForValueAt(abs, channelId, false);
		File f = new File(path);
		if (f.exists())
			f.delete();
	}

	/**
	 * Same as storeBinaryDataInChannel with the same arguments.
	 */
	public static boolean storeAtAbsInChannel(byte[] binary, double abs,
			String channelId) {
		return storeBinaryDataInChannel(binary, abs, channelId);
	}
}
