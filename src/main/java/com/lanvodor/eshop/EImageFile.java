/*
 * Keeps one image as a JPEG file in the app's private "Images" directory. The constructor resolves
 * the file path, save writes a bitmap there, and restore decodes the file into a field that
 * getImage returns, which stays null until a restore succeeds.
 */
package com.lanvodor.eshop;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EImageFile {

	private File internalDir = null;
	private File imageFile = null;
	private Bitmap image = null;
	
	public EImageFile(String fileName) {
		internalDir = new ContextWrapper(AppController.getInstance().getAppContext()).getDir("Images",Context.MODE_PRIVATE);
		imageFile = new File(internalDir,fileName);
	}
	
	public void save(Bitmap b) {
	    FileOutputStream fos = null;
	    try {
	        fos = new FileOutputStream(imageFile);
	        // Quality 100 is the highest JPEG setting, and the data is written as JPEG whatever
	        // extension the file name has.
	        b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (fos != null) {
					fos.flush();
			        fos.close();
	            }
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}
	
	public void restore() {
	    try {
			// If the file is missing, the exception is only printed and image keeps its earlier
			// value.
			image = BitmapFactory.decodeStream(new FileInputStream(imageFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap getImage() {
		return image;
	}
}
