package com.teldafen.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.models.TKLogger;
import com.trekea.androidapp.R;

import java.io.File;
import java.io.IOException;

public class BitmapLoader {
	
	public static int getScale(int width, int height, int displayWidth, int displayHeight) {
		int scaleFactor = 1;
		if(width > displayWidth || height > displayHeight) {
			if(width < height)
				scaleFactor = Math.round((float)width/(float)(displayWidth));
			else
				scaleFactor = Math.round((float)height/(float)(displayHeight));
		}
		return scaleFactor; 
	}
	
	/**
	 * Gets the correct default options to load the bitmap from memory.
	 * 
	 * @param imageData
	 * @param desDispW
	 * @param desDispH
	 * @return correct options
	 */
	public static Options getOptions(byte[] imageData, int desDispW, int desDispH) {
		Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
		options.inSampleSize = getScale(options.outWidth, options.outHeight, desDispW, desDispH);
		options.inJustDecodeBounds = false;

		return options;
	}
	
	/**
	 * Gets the correct default options to load the bitmap from resources.
	 * 
	 * @param resId
	 * @param desDispW
	 * @param desDispH
	 * @return correct options
	 */
	public static Options getOptions(int resId, int desDispW, int desDispH) {
		Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(TKApp.getCtx().getResources(), resId, options);
		options.inSampleSize = getScale(options.outWidth, options.outHeight, desDispW, desDispH);
		options.inJustDecodeBounds = false;

		return options;
	}
	
	/**
	 * Gets the correct default options to load the bitmap from file
	 * 
	 * @param filePath
	 * @param desDispW
	 * @param desDispH
	 * @return correct options
	 */
	public static Options getOptions(String filePath, int desDispW, int desDispH) {
		Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = getScale(options.outWidth, options.outHeight, desDispW, desDispH);
		options.inJustDecodeBounds = false;

		return options;
	}
	
	/**
	 * 
	 * @param resImageId
	 * @param desDispW width of the usable display
	 * @param desDispH height of the usable display
	 */
	public static Bitmap loadBitmap(int resImageId, int desDispW, int desDispH) {
		
		Options options = getOptions(resImageId, desDispW, desDispH);
		
		return BitmapFactory.decodeResource(TKApp.getCtx().getResources(), resImageId, options);
	}
	
	
	/**
	 * Resizes and loads a bitmap from a byte array.
	 * 
	 * @param imageData byte array to parse
	 * @param desDispW width of the usable display
	 * @param desDispH height of the usable display
	 * @return a bitmap, or a default image if the data is null
	 */
	public static Bitmap loadBitmap(byte[] imageData, int desDispW, int desDispH) {
		Bitmap bmp = null;
		if(imageData == null) {
			TKLogger.logMsg("Cannot load image from null data", TKLogger.kTRACEERRORS);
			bmp = loadBitmap(R.drawable.image_missing, desDispW, desDispH);
		}
		else {
			Log.i("PICTURE", "Loading a bitmap of "+imageData.length+" bytes");
			
			Options options = getOptions(imageData, desDispW, desDispH);

			bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
		}
		return bmp;
	}
	
	
	/**
	 * Resizes and loads a bitmap from a local file path. If the file is not readable, a default image is loaded.
	 * 
	 * @param filePath path to parse
	 * @param desDispW width of the usable display
	 * @param desDispH height of the usable display
	 * @return a bitmap, even if data made an error during parsing
	 */
	public static Bitmap loadBitmap(String filePath, int desDispW, int desDispH) {
		Bitmap bmp = null;
		if(filePath == null) {
			TKLogger.logMsg("Cannot load image from null file path", TKLogger.kTRACEERRORS);
			bmp = loadBitmap(R.drawable.image_missing, desDispW, desDispH);
		}
		else {
			Log.i("PICTURE", "Loading a bitmap of "+(new File(filePath)).length()+" bytes");
			
			Options options = getOptions(filePath, desDispW, desDispH);
			
			bmp = BitmapFactory.decodeFile(filePath, options);

			if(bmp == null) {
				Log.e("PICTURE", "Bitmap is null for file at path "+filePath);
				bmp = BitmapFactory.decodeResource(TKApp.getCtx().getResources(), R.drawable.image_missing);
			}

			if(bmp.getWidth() > desDispW || bmp.getHeight() > desDispH) {
				Bitmap oldBitmap = bmp;

				bmp = ImageHelper.scalePictureToFill(bmp, desDispW, desDispH);
				
				oldBitmap.recycle();
				System.gc();
			}
		}
		return bmp;
	}
	
	

	public static Bitmap load(String filePath, int maxSize) {
		Bitmap bmp = null;
		try {
			bmp = doLoad(filePath, maxSize);
		}
		catch(Throwable t) {
			TKLogger.logMsg("Unable to load bitmap "+filePath+" : "+t.getMessage(), TKLogger.kTRACEERRORS);
			Log.e("Image", "Unable to load bitmap "+filePath, t);
			bmp = loadBitmap(R.drawable.image_missing, maxSize, maxSize);
		}
		return bmp;
	}
	
	@TargetApi(10)
	public static Bitmap doLoad(String filePath, int maxSize) throws IOException {
		
		BitmapFactory.Options optionsNoData = new BitmapFactory.Options();
		optionsNoData.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, optionsNoData);
		
		if(Build.VERSION.SDK_INT >= 11 && (optionsNoData.outWidth > maxSize || optionsNoData.outHeight > maxSize)) {
			
			//using tile
			double scale = 1;

			if(optionsNoData.outWidth > maxSize) {
				scale = (double)optionsNoData.outWidth/maxSize;
			}
			if(optionsNoData.outHeight > maxSize) {
				scale = Math.max(scale, (double)optionsNoData.outHeight/maxSize);
			}
			
	        Log.i("Bitmap", "Loading picture by tile "+optionsNoData.outWidth+"x"+optionsNoData.outHeight+" ratio="+scale);
	        
	        int tileSize = 1000;
	        int currentW = 0;
	        int currentH;
	        int currentResW = 0;
	        int currentResH;
	        int nextW, nextH;
	        Bitmap res = null;
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, false);
			try {
			do {
				nextW = currentW + tileSize;
				if(nextW > optionsNoData.outWidth) {
					nextW = optionsNoData.outWidth;
				}
				if(nextW <= currentW) {
					break;
				}

				int resizedTileW = 0;
				
				currentH = 0;
				currentResH = 0;
				do {
					nextH = currentH + tileSize;
					if(nextH > optionsNoData.outHeight) {
						nextH = optionsNoData.outHeight;
					}
					if(nextH <= currentH) {
						break;
					}
					
					Log.i("Bitmap", "Loading tile "+new Rect(currentW,currentH,nextW,nextH));
					Bitmap tile = decoder.decodeRegion(new Rect(currentW,currentH,nextW,nextH), null);
					
					// Tile edges are mapped to the result, so the tiles fill it exactly; a tile under
					// one result pixel is skipped.
					int resizeW = (int) (nextW/scale) - (int) (currentW/scale);
					int resizeH = (int) (nextH/scale) - (int) (currentH/scale);
					if(resizeW <= 0 || resizeH <= 0) {
						tile.recycle();
						currentH = nextH;
						continue;
					}
					
					Bitmap resized = Bitmap.createScaledBitmap(tile, resizeW, resizeH, true);
					
					if(res == null) {
						//this is the sized final bitmap
						res = Bitmap.createBitmap((int)(optionsNoData.outWidth/scale), (int)(optionsNoData.outHeight/scale), tile.getConfig());
						Log.i("Bitmap", "Creating result bitmap "+res.getWidth()+"x"+res.getHeight());
					}

					int[] pix = new int[resized.getWidth() * resized.getHeight()];
					resized.getPixels(pix, 0, resized.getWidth(), 0, 0, resized.getWidth(), resized.getHeight());
					Log.i("Bitmap", "Setting "+pix.length+" in result tile ("+currentResW+","+currentResH+") "+resized.getWidth()+"x"+resized.getHeight());
					res.setPixels(pix, 0, resized.getWidth(), currentResW, currentResH, resized.getWidth(), resized.getHeight());
					
					resizedTileW = resized.getWidth();
					currentResH += resized.getHeight();

					tile.recycle();
					resized.recycle();
					
					currentH = nextH;
				}
				while(currentH < optionsNoData.outHeight);
				
				currentResW += resizedTileW;
				currentW = nextW;
			} 
			while(currentW < optionsNoData.outWidth);
			}
			finally {
				decoder.recycle();
			}
			
			return res;
		}
		else {
			//classic
			return BitmapFactory.decodeFile(filePath);
		}
	}
	
}
