/*
 * Gets a picture from the camera or the gallery, writes it as a JPEG to a path the caller chooses,
 * and reports that path to JNIApp.onOpenOrTakeDone. takePhoto records the path, target size and
 * edit flag and posts a message to mHandler. mHandler checks runtime permissions and either asks
 * for them, with the answer coming back through onRequestPermissionsResult, or starts the camera
 * or picker. onActivityResult then either scales the image to fit the target size or sends it to a
 * crop activity whose output is read back and saved. photoUri and mTakenPhotoOutput carry the
 * working file between these asynchronous steps, so a second takePhoto before the first finishes
 * overwrites them.
 */
package com.norterel.android.jgxcore;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Photo {
	/**
	 * Message codes for mHandler.
	 */
	private final int DIALOG_OPENFILE = 5;
	private final int DIALOG_CAMERA = 6;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private final int ACTION_OPENFILE = 1;
	private final int ACTION_TAKEPHOTO = 2;
	private final int ACTION_CROP = 3;
	/**
	 * Permission request codes; they share values with ACTION_OPENFILE and ACTION_TAKEPHOTO but
	 * arrive through the separate onRequestPermissionsResult callback.
	 */
	private final int CAMERA_PERMISSION = 1;
	private final int OPENFILE_PERMISSION = 2;
	
	private JNIApp mMainApp;
	/**
	 * File the camera or crop activity is told to write into; after a crop it is also the file
	 * read back.
	 */
	private Uri photoUri;
	public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    
    /**
     * Final destination given to takePhoto.
     */
    private File mTakenPhoto;
    /**
     * Working file for camera or crop output, deleted once the final JPEG is written.
     */
    private File mTakenPhotoOutput;
    /**
     * Target size in pixels, used both as the fit box in adjustFile and as the crop output size.
     */
    private int mTakenPhotoW;
    private int mTakenPhotoH;
    /**
     * 0 means scale to fit the target size; any other value sends the image to the crop activity.
     */
    private int mTakenPhotoEdit;
    
    private static final String TAG = "Photo";
    
    public Photo(JNIApp parent) {
    	mMainApp = parent;
    }
    
    /**
     * Returns 0 at once; source 1 opens the camera and any other value the gallery. The work
     * happens later, when mHandler handles the message.
     */
    public int takePhoto(String savepath, int source, int w, int h, int edit) {
    	mTakenPhoto = new File(savepath);
    	mTakenPhotoW = w;
    	mTakenPhotoH = h;
    	mTakenPhotoEdit = edit;
    	
    	if(source == 1) { //Take Photo
    		mHandler.sendEmptyMessage(DIALOG_CAMERA);
    	} else { //Open File
    		mHandler.sendEmptyMessage(DIALOG_OPENFILE);
    	}
    	
    	return 0;
    }
    
    /**
     * The request codes form a chain: a picker or camera result, then optionally a crop result.
     * Cancelled results, missing data and unknown codes are ignored, and JNIApp is not told.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case ACTION_OPENFILE:
    		if(resultCode == Activity.RESULT_OK && null != data) {
    			if(0 == mTakenPhotoEdit) {
    				adjustFile(data.getData());
    			} else {
    				// The crop activity needs a file to write into, so a new camera-folder file is
    				// made, and its Uri is the output that cropImageUri passes on.
    				mTakenPhotoOutput = getOutputMediaFile(MEDIA_TYPE_IMAGE);
    				photoUri = Uri.fromFile(mTakenPhotoOutput);
    				cropImageUri(data.getData(), mTakenPhotoW, mTakenPhotoH, ACTION_CROP);
    			}
    		}
    		
    		break;
    	case ACTION_TAKEPHOTO:
    		// photoUri is the file the camera was told to fill, set in mHandler or after the
    		// permission grant.
    		if(null != photoUri && resultCode == Activity.RESULT_OK) {
    			if(0 == mTakenPhotoEdit) {
    				adjustFile(photoUri);
    			} else {
    				// Source and output are both photoUri, so the crop overwrites the camera's
    				// file.
    				cropImageUri(photoUri, mTakenPhotoW, mTakenPhotoH, ACTION_CROP);
    			}
    		}
    		
    		break;
		case ACTION_CROP:
			if(resultCode == Activity.RESULT_OK) {
				try {
					// The cropped image is in the file at photoUri, not in data, because
					// cropImageUri sets return-data to false.
					Bitmap bmp = getBitmapFromUri(photoUri, mMainApp.mMainActivity);
	    			savePhoto(bmp);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			break;
    	}
    }
    
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	 switch (requestCode) {
    	 	// CAMERA and READ_EXTERNAL_STORAGE were requested together in that order, so both
    	 	// results must be granted; a denial ends the flow without any result for JNIApp.
    	 	case CAMERA_PERMISSION: {
    	 		// If request is cancelled, the result arrays are empty.
    			if (grantResults.length > 1
    	                	&& grantResults[0] == PackageManager.PERMISSION_GRANTED
    						&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
    				try {
    					mTakenPhotoOutput = getOutputMediaFile(MEDIA_TYPE_IMAGE);
    					photoUri = Uri.fromFile(mTakenPhotoOutput);
    				
    					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
    					mMainApp.mMainActivity.startActivityForResult(intent, ACTION_TAKEPHOTO);
    				} catch(Exception e) {
    					e.printStackTrace();
    				}
    			}
    			
    			return;
    	 	}
    		// Only storage read was requested, so one granted result is enough.
    		case OPENFILE_PERMISSION: {
    			// If request is cancelled, the result arrays are empty.
    			if (grantResults.length > 0
                		&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				try {
    					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    					mMainApp.mMainActivity.startActivityForResult(intent, ACTION_OPENFILE);
    				} catch(Exception e) {
    					e.printStackTrace();
    				}
    			}
    			
    			return;
    		}
    	 }
    }
    
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * Photo. takePhoto only posts here, and the permission checks and activity launches run on
     * that thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case DIALOG_OPENFILE:
            	// Below Android 6.0 permissions are granted at install, so the picker starts
            	// directly.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    				if (ContextCompat.checkSelfPermission(mMainApp.mMainActivity, 
    		        		Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		            ActivityCompat.requestPermissions(
    		            		mMainApp.mMainActivity,
    		                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
    		                    OPENFILE_PERMISSION);
    		        } else {
    		        	try {
    						Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    						mMainApp.mMainActivity.startActivityForResult(intent, ACTION_OPENFILE);
    					} catch(Exception e) {
    						e.printStackTrace();
    					}
    		        }
    			} else {
    				try {
    					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    					mMainApp.mMainActivity.startActivityForResult(intent, ACTION_OPENFILE);
    				} catch(Exception e) {
    					e.printStackTrace();
    				}
    			}
            	
            	break;
            case DIALOG_CAMERA:
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    				// If either permission is missing, both are requested, and the camera is then
    				// started from onRequestPermissionsResult.
    				if (ContextCompat.checkSelfPermission(mMainApp.mMainActivity, 
    		        		Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
    		            || ContextCompat.checkSelfPermission(mMainApp.mMainActivity, 
    		        		Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		            ActivityCompat.requestPermissions(
    		            		mMainApp.mMainActivity,
    		                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
    		                    CAMERA_PERMISSION);
    		        } else {
    		        	try {
    						mTakenPhotoOutput = getOutputMediaFile(MEDIA_TYPE_IMAGE);
    						photoUri = Uri.fromFile(mTakenPhotoOutput);
    					
    						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
    						mMainApp.mMainActivity.startActivityForResult(intent, ACTION_TAKEPHOTO);
    					} catch(Exception e) {
    						e.printStackTrace();
    					}
    		        }
    			} else {
    				try {
    					mTakenPhotoOutput = getOutputMediaFile(MEDIA_TYPE_IMAGE);
    					photoUri = Uri.fromFile(mTakenPhotoOutput);
    					
    					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
    					mMainApp.mMainActivity.startActivityForResult(intent, ACTION_TAKEPHOTO);
    				} catch(Exception e) {
    					e.printStackTrace();
    				}
    			}
            	
            	break;
            }
        }
    };
    
    /**
     * Copies mTakenPhotoOutput to mTakenPhoto in 256-byte chunks, deletes the source and reports
     * the destination path; any exception is printed and ends the copy.
     */
    private void copyFile() { //拷贝图片
    	try {
    		File dir = new File(mTakenPhoto.getParent());
    		if(false == dir.exists()) {
    			dir.mkdirs();
    		}
    		
    		mTakenPhoto.createNewFile();
    		FileInputStream in = new FileInputStream(mTakenPhotoOutput);
    		FileOutputStream out = new FileOutputStream(mTakenPhoto);
    		
    		byte[] buffer = new byte[256];
    		int len = -1;
            while ((len = in.read(buffer)) != -1) {  
                out.write(buffer, 0, len);  
            }  
            
            in.close();
            out.close();
            
            mTakenPhotoOutput.delete();
            
            mMainApp.onOpenOrTakeDone(mTakenPhoto.getAbsolutePath());
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Decodes in two passes. The first, at 1/8 size, only measures. The loop then halves the
     * sample size while both doubled sides stay under 1024. Example: a 4000x3000 photo decodes to
     * 500x375, then reaches 1000x750 at 4 and 2000x1500 at 2, so the second pass uses 2. The
     * result is scaled to fit the target box and saved. Any failure is swallowed and no callback
     * is made.
     */
    private void adjustFile(Uri src) {  //文件读取到内存，同时压缩图片大小
    	try {
    		ContentResolver resolver = mMainApp.mMainActivity.getContentResolver();
	    	InputStream istream = resolver.openInputStream(src);
	        BitmapFactory.Options opt = new BitmapFactory.Options();
	        opt.inSampleSize = 8; //默认压缩到1/8
	        
	        Bitmap bmp = BitmapFactory.decodeStream(istream, null, opt);
	        istream.close();
	        
	        int w = bmp.getWidth();
	        int h = bmp.getHeight();
	        int sampleSize = 8;
	        while(w < 1024 && h < 1024) {
	        	// Stops once the sample size has reached 0. Example: a 100x100 image goes through
	        	// 8, 4, 2, 1 and 0. BitmapFactory treats values under 1 as 1.
	        	if(0 >= sampleSize) {
	        		break;
	        	}
	        	
	        	sampleSize /= 2;
	        	w *= 2;
	        	h *= 2;
	        }
	        
	        bmp.recycle();
	        
	        // The first decode used up the stream, so it is opened again.
	        istream = resolver.openInputStream(src);
	        BitmapFactory.Options opt2 = new BitmapFactory.Options();
	        opt2.inSampleSize = sampleSize; //压缩显示
	        bmp = BitmapFactory.decodeStream(istream, null, opt2);
	        istream.close();
	        
	        float ratio = bmp.getWidth() / (float)bmp.getHeight();
	        float targetRatio = mTakenPhotoW / (float)mTakenPhotoH;
	        
	        //压缩到合适的大小
	        float scale = 1.0f;
	        
	        // Scaling by the limiting side keeps the aspect ratio and fits the image inside the
	        // box. Example: for 2000x1500 into 480x480, the target ratio 1 is below 1.33, so scale
	        // is 480/2000 = 0.24, giving 480x360. An image smaller than the box is scaled up.
	        if(targetRatio >= ratio) {
	        	scale = mTakenPhotoH / (float)bmp.getHeight();
	        } else {
	        	scale = mTakenPhotoW / (float)bmp.getWidth();
	        }
	        
			// 取得想要缩放的matrix参数
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			
			// 得到新的图片
			Bitmap newbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	        
	        savePhoto(newbmp);
    	} catch(Exception e) {
    		
    	}
    }
    
    /**
     * Does nothing for a null bitmap, as when reading back the cropped file fails. Otherwise it
     * writes a JPEG at quality 90, deletes the working file and reports the path. Write errors are
     * swallowed.
     */
    private void savePhoto(Bitmap bmp) {
    	if(null != bmp) {
    		File dir = new File(mTakenPhoto.getParent());
    		if(false == dir.exists()) {
    			dir.mkdirs();
    		}
    		
    		try {
    			mTakenPhoto.createNewFile();
    			FileOutputStream out = new FileOutputStream(mTakenPhoto);
    			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
    			
    			out.flush();
    			out.close();
    			// no camera output file exists when the photo was picked from the gallery
    			if(null != mTakenPhotoOutput) {
    				mTakenPhotoOutput.delete();
    			}
    			
    			mMainApp.onOpenOrTakeDone(mTakenPhoto.getAbsolutePath());
    		} catch(IOException e) {
    			
    		}
    	}
    }
    
    /**
     * Starts the crop activity through the com.android.camera.action.CROP action. It asks for
     * outputX by outputY and has the activity write a JPEG to photoUri instead of returning the
     * bitmap, so photoUri must be set before this call. The result comes back under requestCode.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); //no face detection
		
		mMainApp.mMainActivity.startActivityForResult(intent, requestCode);
	}
    
    private static Uri getOutputMediaFileUri(int type){
          return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type) {
          File mediaFile = null;
          File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "Camera");

          // Create the storage directory if it does not exist
          if (!mediaStorageDir.exists()){
                 // Returns null when the Pictures/Camera folder cannot be created.
                 if (!mediaStorageDir.mkdirs()){
                          return null;
                 }
          }
          // Create a media file name
          String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
          // Names go down to the second, so two calls in the same second return the same file; a
          // type other than image or video returns null.
          if (type == MEDIA_TYPE_IMAGE){
                 mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
          } else if(type == MEDIA_TYPE_VIDEO) {
               mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
          }
          return mediaFile;
    }
    
    static Bitmap getBitmapFromUri(Uri uri, Context context) {
        Bitmap bitmap = null;
        try {
            // Loads the whole image at full size; on any failure the error is printed and null is
            // returned.
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }  
        
        return bitmap;
    }

}
