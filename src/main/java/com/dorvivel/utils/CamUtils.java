/*
 * Static helpers for the app: launching activities with a slide transition, version lookup and
 * toasts, little-endian byte packing, a hex XOR scheme for stored strings, NUL-separated
 * name=value lists, JPEG files under a fixed external-storage folder, and time stamps. encrypt and
 * decrypt form a pair, as do compose_name_value_list and get_name_value_list, which write and read
 * the same "name=value\0" layout.
 */
package com.dorvivel.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.dorvivel.log.MyLog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class CamUtils {
	
	// the seed value
	private static final String SEED = "0933910847463829232312312";
	// the encrypted values are written in hex
	private static final int RADIX = 16; 
	
	/**
	 * bundle may be null, in which case no extras are attached; the transition override comes
	 * right after startActivity so it applies to this launch.
	 */
	public static void startActivity(Activity srcActivity, Class<?> classV, Bundle bundle)
	{
		Intent in = new Intent(srcActivity,classV);
		if(bundle != null)
		{
			in.putExtras(bundle);
		}
		srcActivity.startActivity(in);
		srcActivity.overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}
	
	public static void activityLaunchAnim(Activity act)
	{
	    act.overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}
	
	/**
	 * Returns null if the package lookup throws NameNotFoundException.
	 */
	public static String getApkVersionName(Context context)   
	{
		 String versionName=null;  
	      try {  
	          PackageManager  pm = context.getPackageManager();  
	          
	          PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);  
	          
	           versionName = pi.versionName;   
	        } catch (PackageManager.NameNotFoundException e) {  
	         e.printStackTrace();  
	        }   
		
	return versionName;
	}
	
	public static void showShortToast(Context context, String str)
	{
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
	
	public static void showLongToast(Context context, String str)
	{
		Toast.makeText(context, str, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Copies the low len bytes of src into dst at off, least significant first: src 0x12345678
	 * with len 2 writes 0x78 then 0x56. len must be 0 to 4, or arraycopy throws.
	 */
	public static void memcpy(byte[] dst, int off, int src, int len) {
		byte[] byte_src = new byte[4];
		byte_src[3] = (byte) ((0xFF000000 & src) >> 24);
		byte_src[2] = (byte) ((0x00FF0000 & src) >> 16);
		byte_src[1] = (byte) ((0x0000FF00 & src) >> 8);
		byte_src[0] = (byte) (0x000000FF & src);
		System.arraycopy(byte_src, 0, dst, off, len);
	}
	
	/**
	 * Reads little-endian 16-bit values from offset to the end: bytes 0x34, 0x12 give 0x1234. The
	 * low byte is masked with 0x00FF so its sign cannot spill into the high bits. The remaining
	 * length must be even, since the last step reads offset+i+1.
	 */
	public static short[] get_short_array(byte[] ary, int offset) {
		short[] value = new short[(ary.length - offset) >> 1];
		for (int i = 0; i < ary.length - offset; i+=2) {
			value[i>>1] = (short) (((ary[offset+i] & 0x00FF)) | ((ary[offset+i+1] << 8) & 0xFF00));
		}
		return value;
	}
	
    
    /***
     * Encryption algorithm
     * 
     * @param password
     *            the String to be encrypted
     */
    public final static String encrypt(String password) {
        if (password == null)
            return "";
        if (password.length() == 0)
            return "";

        // The string's bytes in the platform charset become one signed big-endian integer, which
        // is XORed with the seed number and written in hex; a first byte of 0x80 or more makes the
        // integer negative, so the hex starts with '-'. decrypt reverses these steps.
        BigInteger bi_passwd = new BigInteger(password.getBytes());
        BigInteger bi_r0 = new BigInteger(SEED);
        BigInteger bi_r1 = bi_r0.xor(bi_passwd);
        return bi_r1.toString(RADIX); 
    }
    
    
    /**
     * Decryption algorithm
     * 
     * @param encrypted
     *            the String to be decrypted
     * @return the decrypted String
     */
    public final static String decrypt(String encrypted) {

        if (encrypted == null)
            return "";
        if (encrypted.length() == 0)
            return "";

        BigInteger bi_confuse = new BigInteger(SEED);

        try {
            // Non-hex input makes this constructor throw, and "" is returned just as for null or
            // empty input, so callers cannot tell a failed decode from an empty value.
            BigInteger bi_r1 = new BigInteger(encrypted, RADIX);
            BigInteger bi_r0 = bi_r1.xor(bi_confuse);
            return new String(bi_r0.toByteArray());
        } catch (Exception e) {
            return "";
        }
    }
    
	/**
	 * XORs each char with 0x6c, so applying it twice gives back the input; null returns null.
	 */
	public static String encryptmd5(String str)
	{
		String result=null;
		if(str != null)
		{
		    char[] strbuf=str.toCharArray();
		    for(int i=0;i<strbuf.length;i++)
		    {
		        strbuf[i]=(char) (strbuf[i]^0x6c);
		    }
		    result=new String(strbuf);
		}
		
		return result;
	}
	
	/**
	 * Splits bodyLength bytes from pos into index-aligned name and value lists: '=' ends a name
	 * and NUL ends its value, while temp tracks where the current value's length is measured from.
	 * Trace "a=1\0b=22\0" at pos 0: '=' at i=1 gives name "a", offset 2, temp 1; NUL at i=3 gives
	 * a value of length 3-1-1=1, "1", offset 4, temp 4; '=' at i=5 gives "b"; NUL at i=8 gives
	 * length 8-5-1=2, "22". Bytes after the last NUL are not added.
	 */
	public static Map<String, List<String>> get_name_value_list(byte[] dataBuf, int pos, int bodyLength) {
		int i, temp = 0, offset = pos;
		String name = null;

		Map<String, List<String>> name_value_map = new HashMap<String, List<String>>();

		List<String> name_list = new ArrayList<String>();
		List<String> value_list = new ArrayList<String>();;
		for (i = 0; i < bodyLength; i++) {
			if (dataBuf[pos + i] == (byte) '=') {
				name = new String(dataBuf, offset, i - temp);
				offset = pos + i + 1;
				temp = i;
			}
			if (dataBuf[pos + i] == (byte) 0) {
				String value = new String(dataBuf, offset, i - temp - 1);
				offset = pos + i + 1;
				temp = i + 1;

				name_list.add(name);
				value_list.add(value);
			}
		}

		name_value_map.put("name_list", name_list);
		name_value_map.put("value_list", value_list);

		return name_value_map;
	}

	/**
	 * Builds the layout that get_name_value_list reads. With value_list null, ["a","b"] becomes
	 * "a\0b\0"; otherwise pairs become "a=1\0b=22\0". value_list must hold at least as many
	 * entries as name_list.
	 */
	public static byte[] compose_name_value_list(List<String> name_list, List<String> value_list) {
		int i;
		String tempStr = "";
		byte[] data = null;
		if (value_list == null) { // If value_list is null, join the name_list.
			if(name_list.isEmpty()) 
				return new byte[0];
			for (i = 0; i < name_list.size(); i++)
				tempStr += name_list.get(i) + "\0";
			try {
				data = tempStr.getBytes("ASCII");
			} catch (UnsupportedEncodingException e) {
				Log.e("In IpCamera.compose_name_value_list(*) method", e.getMessage());
				e.printStackTrace();
			}
		} else {
			for (i = 0; i < name_list.size(); i++) {
				tempStr += name_list.get(i) + "=" + value_list.get(i) + "\0";
			}
			try {
				data = tempStr.getBytes("ASCII");
			} catch (UnsupportedEncodingException e) {
				Log.e("In IpCamera.set_params(*) method", e.getMessage());
				e.printStackTrace();
			}
		}
		return data;
	}
	
	/**
	 * Writes a JPEG at quality 20 to path exactly as given. The per-uuid folder is made with
	 * mkdir, which only succeeds if the UCCAM folder already exists. The stream is flushed and
	 * closed in finally.
	 */
	public static boolean saveVideoTag(Bitmap bitmap,String uuid,String path){
		boolean res = false;
		FileOutputStream b = null;
		if (bitmap != null && uuid != null && path != null) {

			try {
				File dir = new File("/mnt/sdcard/DCIM/UCCAM/"+uuid);
				if (!dir.exists()) {
					dir.mkdir();
				}
				b = new FileOutputStream(path);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 20, b);
				res = true;
			    System.out.println("save picture-->"+path);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (b != null) {
						b.flush();
						b.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
		
				}
			}

		}
		return res;
	}
	
	/**
	 * Unlike saveVideoTag, path is appended to the uuid folder, so it should start with '/', as
	 * the result of curTimeToFileName does; mkdirs also creates missing parents.
	 */
	public static boolean savePicture(Bitmap bitmap,String uuid,String path)
	{
		boolean res=false;
		if (bitmap != null && uuid != null && path != null) {
			
			try {
				File dir = new File("/mnt/sdcard/DCIM/UCCAM/"+uuid);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				 File f = new File(dir.getAbsolutePath()+path);
				 FileOutputStream fo = new FileOutputStream(f);
				 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);  
	             fo.flush();  
	             fo.close();
	             res=true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch(IOException e){
			    e.printStackTrace();
			}
			
		}
		return res;
	}
	
	/**
	 * Loads the thumbnail that saveiconPicture wrote under the same name, or returns null if the
	 * folder or file is absent.
	 */
	public static Bitmap geticonPicture(String imgName) {

		Bitmap b = null;

		File f_path = new File("/mnt/sdcard/DCIM/UCCAM/");

		if (f_path.exists()) {

	      String path = "/mnt/sdcard/DCIM/UCCAM/" + imgName + ".jpg";
		  File f = new File(path);
		  if (f.exists()) {
			  BitmapFactory.Options o = new BitmapFactory.Options();
			  // the size is read first, then the image is decoded down to about 160x120
			  o.inJustDecodeBounds = true;
			  BitmapFactory.decodeFile(path, o);
			  // A 1280x720 image gives min(8, 6) = 6, which the decoder rounds down to the power
			  // of two 4. An unreadable file leaves the bounds at -1, and the max keeps the factor
			  // at 1.
			  o.inSampleSize = Math.max(1, Math.min(o.outWidth / 160, o.outHeight / 120));
			  o.inJustDecodeBounds = false;
			  b = BitmapFactory.decodeFile(path, o);
		  }
		}

		return b;

    }

	/**
	 * Stores the thumbnail as uuid.jpg directly in the UCCAM folder at quality 50.
	 */
	public static boolean saveiconPicture(Bitmap bitmap, String uuid) {
		boolean res = false;
		if (bitmap != null) {

			try {
				File path = new File("/mnt/sdcard/DCIM/UCCAM/");
				MyLog.p("path==" + path + path.exists());
				if (!path.exists()) {
					path.mkdir();
				}

				File f = new File("/mnt/sdcard/DCIM/UCCAM/" + uuid + ".jpg");
				FileOutputStream fo = new FileOutputStream(f);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fo);
				fo.flush();
				fo.close();
				res = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return res;
	}
	
	/**
	 * Returns 0 for a null uuid or a missing folder, since listFiles then gives null. File names
	 * are lowercased before matching, so an upper-case suffix such as ".JPG" matches nothing.
	 */
	public static int getFileTotalNum(final String uuid, final String fileSuffix)
	{
		int res = 0;
		
		if(uuid != null)
		{
		    File path = new File("/mnt/sdcard/DCIM/UCCAM/"+uuid);
	        File[] folderList = null;
	        if(fileSuffix!=null){
	        	FileFilter filefilter = new FileFilter() {
					@Override
					public boolean accept(File f) {
						String tmp = f.getName().toLowerCase();
						return tmp.endsWith(fileSuffix);
					}
				};
				folderList = path.listFiles(filefilter);
	        }else{
	        	folderList = path.listFiles();
	        }
	        if(folderList != null)
	        {
	            res = folderList.length;
	        }
		}
		return res;
	}
	
	/**
	 * Returns the frame that getFrameAtTime picks when no time is given.
	 */
	public static Bitmap getBitmapsFromVideo(String filePath){
	    MyLog.p(filePath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
        retriever.setDataSource(filePath);
		Bitmap bitmap = retriever.getFrameAtTime();
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	/**
	 * Builds "/YYYYMMDDhhmmss" followed by fileType; Time.month counts from zero, hence the +1,
	 * and the leading slash lets savePicture append the result to a folder path.
	 */
	public static String curTimeToFileName(String fileType)
	{
	    Time toTime=new Time();
	    toTime.setToNow();
	    return String.format("/%04d%02d%02d%02d%02d%02d"+fileType,toTime.year,toTime.month+1,toTime.monthDay,toTime.hour,toTime.minute,toTime.second);
	}
	
	/**
	 * bit walks 1, 2, 4 and so on, and src[k] names bit k. For type 5 and src {A, B, C}, bits 1
	 * and 4 give "A & C & ", and cutting the last two characters returns "A & C ". A type of 0
	 * returns "". src needs an entry for the highest set bit.
	 */
	public static String alarmType(int type,String[] src) {

		StringBuffer alarm = new StringBuffer();
		int bit = 1;
		int i = 1;
		for (; bit <= type; i++) {
			if ((bit & type) == bit) {
				alarm.append(src[i-1]+" & ");
			}
			bit = 1 << i;
		}
		
		return alarm.substring(0, alarm.length()<2?0:alarm.length()-2);
	}
		
	public static long timeInSeconds() {
		return System.currentTimeMillis() / 1000;
	}
	
	public static long timeInMillis() {
		return System.currentTimeMillis();
	}
    
	/**
	 * Returns the current time in units of 10 ms.
	 */
	public static long times(Object d) {
		return System.currentTimeMillis() / 10;
    }
	
	
}
