/*
 * Reads and writes string cache files, either in PathManager's cache directory or in a sub-path it
 * resolves. Name lookups scan the directory listing and match names ignoring case. Reads decode
 * the whole file as UTF-8, writes overwrite the file, and removals fall back to deleteOnExit.
 * exist(File) and existFile match by MD5 of file contents instead of by name. IO errors are
 * printed, and callers get "", false or a shorter list.
 */
package com.zentetix.miacore.core;

import android.content.Context;

import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MIAFileCache {
	
	private Context context;
	/**
	 * Created on the first getInstance call. Later calls return it and ignore their context
	 * argument.
	 */
	private static MIAFileCache instance;
	private PathManager pathManager;
	private JSONParser jsonParser;
	
	private MIAFileCache(Context context){
		// Only the application context is kept, so the long-lived instance does not hold on to the
		// Context it was created with.
		this.context = context.getApplicationContext();
		this.pathManager = PathManager.getInstance(context);
		this.jsonParser = JSONParser.getInstance();
	}
	
	/**
	 * Returns the content of the first file whose name matches ignoring case. It returns "" when
	 * nothing matches, the directory cannot be listed, or the read fails.
	 */
	public String getCache(String fileName){
		File root = pathManager.getCacheDir();
		String content = "";
		File[] cacheList = root.listFiles();
		if(cacheList != null && cacheList.length > 0){
			for(File cache:cacheList){
				if(matchFileName(fileName, cache)){
					try{
						content = decodeFile(cache);
					}catch(IOException e){
						e.printStackTrace();
					}
					break;
				}
			}
		}
		return content;
	}
	
	public String getCache(String fileName, String path){
		File root = pathManager.getCachePath(path);
		String content = "";
		File[] cacheList = root.listFiles();
		if(cacheList != null && cacheList.length > 0){
			for(File cache:cacheList){
				if(matchFileName(fileName, cache)){
					try{
						content = decodeFile(cache);
					}catch(IOException e){
						e.printStackTrace();
					}
					break;
				}
			}
		}
		return content;
	}
	
	/**
	 * Formats the matched file's modification time with the caller's SimpleDateFormat pattern in
	 * the default locale. It returns "" when no file matches.
	 */
	public String getCacheLastModified(String fileName, String path, String format){
		File root = pathManager.getCachePath(path);
		File[] cacheList = root.listFiles();
		String content = "";
		if(cacheList != null && cacheList.length > 0){
			for(File cache:cacheList){
				if(matchFileName(fileName, cache)){
					// lastModified() is already in milliseconds
					Date date = new Date(cache.lastModified());
					SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
					content = sdf.format(date);
					break;
				}
			}		
		}
		return content;
	}
	
	/**
	 * One string per file in listFiles order. An unreadable file is skipped, so list indexes can
	 * differ from the indexes removeCachePosition uses.
	 */
	public ArrayList<String> getCacheEntries(){
		ArrayList<String> list = new ArrayList<String>();
		File root = pathManager.getCacheDir();
		File[] cacheList = root.listFiles();
		if(cacheList != null && cacheList.length > 0){
			for(File cache:cacheList){
				try{
					list.add(decodeFile(cache));
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	public ArrayList<String> getCacheEntries(String path){
		ArrayList<String> list = new ArrayList<String>();
		File root = pathManager.getCachePath(path);
		File[] cacheList = root.listFiles();
		if(cacheList != null && cacheList.length > 0){
			for(File cache:cacheList){
				try{
					list.add(decodeFile(cache));
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	public boolean exist(String fileName){
		File root = pathManager.getCacheDir();
		File[] cacheList = root.listFiles();
		if(cacheList != null && cacheList.length > 0){
			for(File cache:cacheList){
				if(matchFileName(fileName, cache)){
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Hex string of the MD5 of the file's full contents. It returns "" when MD5 is unavailable or
     * the file cannot be read.
     */
    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        String md5 = "";
        try{
            md5 = Md5Encoder.bytesToHexString(digest.digest(Utils.fileToByteArray(updateFile)));
        }catch (IOException e){
            e.printStackTrace();
        }
        return md5;
    }
	
	/**
	 * Matches by content rather than name. The length check stops an unreadable input, whose hash
	 * is "", from matching unreadable cache files that also hash to "".
	 */
	public boolean exist(File cache){
		String _md5 = calculateMD5(cache);
		File root = pathManager.getCacheDir();
		File[] cacheList = root.listFiles();
		if(cacheList != null && cacheList.length > 0){
			for(File _cache:cacheList){
				if(_md5.length() > 0 && calculateMD5(_cache).compareToIgnoreCase(_md5) == 0){
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Compares Md5Encoder.encode of the given string with the content hash of each file, so the
     * string is treated as file content, not as a file name.
     */
    public boolean existFile(String cache){
        String _md5 = Md5Encoder.encode(cache);
        File root = pathManager.getCacheDir();
        File[] cacheList = root.listFiles();
        if(cacheList != null && cacheList.length > 0){
            for(File _cache:cacheList){
                if(calculateMD5(_cache).compareToIgnoreCase(_md5) == 0){
                    return true;
                }
            }
        }
        return false;
    }
	
	public boolean exist(String fileName, String path){
		File root = pathManager.getCachePath(path);
		File[] cacheList = root.listFiles();
		if(cacheList != null && cacheList.length > 0){
			for(File cache:cacheList){
				if(matchFileName(fileName, cache)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The buffer is sized from available() and filled by one read. An empty file gives a
	 * zero-length buffer, read returns 0, and the result is "".
	 */
	private String decodeFile(File cache) throws IOException{
		FileInputStream fis = new FileInputStream(cache);
		int size = fis.available();
		byte[] buffer = new byte[size];
		int bytesRead = fis.read(buffer);
		
		fis.close();
		
		return new String(buffer, 0, bytesRead, "UTF-8");
	}



	/**
	 * FileWriter replaces any existing file of that name. If opening fails, the writer stays null
	 * and the NullPointerException from close() is absorbed by the generic catch.
	 */
	public void addCache(String json, String fileName){
		File root = pathManager.getCacheDir();
		File newJSONCache = new File(root, fileName);

		FileWriter newJSONCacheWriter = null;
		try {
			newJSONCacheWriter = new FileWriter(newJSONCache);
			newJSONCacheWriter.write(json);
		} catch (IOException e) {
			e.printStackTrace();
		} 
		try {
			newJSONCacheWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
            
        }

	}
	
	public void addCache(String json, String fileName, String path){
		File root = pathManager.getCachePath(path);
		File newJSONCache = new File(root, fileName);
		
		FileWriter newJSONCacheWriter = null;
		try {
			newJSONCacheWriter = new FileWriter(newJSONCache);
			newJSONCacheWriter.write(json);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			newJSONCacheWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e){
            
        }

	}
	
	/**
	 * When immediate deletion fails, the file is instead scheduled for deletion when the VM exits.
	 */
	public void removeCache(String fileName){
		File root = pathManager.getCacheDir();
		File removeCache = new File(root, fileName);
		if(!removeCache.delete()){
			removeCache.deleteOnExit();
		}
	}
	
	public void removeCache(String fileName, String path){
		File root = pathManager.getCachePath(path);
		File removeCache = new File(root, fileName);
		if(!removeCache.delete()){
			removeCache.deleteOnExit();
		}
	}
	
	/**
	 * The position indexes the current listFiles array, and an index past its end is ignored.
	 */
	public void removeCachePosition(int position, String path){
		File root = pathManager.getCachePath(path);
		File[] cacheList = root.listFiles();
		if (cacheList != null && position < cacheList.length){
			File removeCache = cacheList[position];
			if(!removeCache.delete()){
				removeCache.deleteOnExit();
			}
		}
	}
	
	/**
	 * Case-insensitive match, so "Data.json" and "data.json" name the same entry.
	 */
	private boolean matchFileName(String fileName, File file){
		return file.getName().equalsIgnoreCase(fileName);
	}
	
	public static MIAFileCache getInstance(Context context){
		if(instance == null){
			instance = new MIAFileCache(context);
		}
		return instance;
	}
}
