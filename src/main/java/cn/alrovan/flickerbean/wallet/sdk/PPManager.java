/*
 * Loads a wallet plugin APK into a DexClassLoader and forwards init, login and pay requests by
 * reflection to static methods inside it. init has to run first. On the first call in a process,
 * it promotes a downloaded update from files/download into files/install. loadPlugin then writes
 * the embedded Base64 package into files/install if no file is there yet. It checks that the
 * installed file's first certificate matches the embedded package's and only then swaps the shared
 * static class loader. startLogin and startPay load LoginManager and PayManager through whatever
 * loader is current at that point.
 */
package cn.alrovan.flickerbean.wallet.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class PPManager 
{
	private Context mContext;
	/**
	 * Static and shared by every caller: it starts as the Context's loader, and each successful
	 * loadPlugin makes the current loader the parent of a new DexClassLoader, so repeated init
	 * calls stack loaders.
	 */
	private static ClassLoader mClassLoader;
	/**
	 * True until the first init finishes, so checkDownload runs only once while this class stays
	 * loaded in the process.
	 */
	private static boolean processKilled = true;
    private static final String TAG = PPManager.class.getSimpleName();
	
	/**
	 * Created by the first getInstance call; later calls return it and ignore their Context
	 * argument.
	 */
	private static PPManager ppManager;
	/**
	 * Uppercase hex digits, indexed by a 4-bit value from 0 to 15 in toHexString.
	 */
	protected static final char[] HEX_DIGITS =
        { '0', '1', '2', '3', '4', '5', '6', '7',
          '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	public static PPManager getInstance(Context context)
	{
		if(ppManager == null)
		{
			ppManager = new PPManager(context);
		}		
		return ppManager;
	}
	
	private PPManager(Context context)
	{		
		mContext = context;		
		mClassLoader = mContext.getClassLoader();
	}
	
	private boolean loginStarted = false;
	/**
	 * 加载插件	
	 */
	private void loadPlugin()
	{
		// The steps must run in this order: the file has to exist before verifySignature reads it,
		// and the loader is replaced only if verification did not throw. Any failure is printed
		// and leaves mClassLoader as it was.
		try {
			File plugin = extractInitApk(mContext);
			verifySignature(plugin);
			mClassLoader = createDexClassLoader(mClassLoader, plugin);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 检查下载的更新版本文件
	 */
	private void checkDownload() 
	{
	    LogUtil.debug(TAG, "checkDownload()");
		if (mContext == null) {
			return;
		}
		
		// download/init.pp is a marker whose first byte, read as a boolean (nonzero means true),
		// tells whether a finished update is waiting.
		File configFile = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "download" + File.separator + "init.pp");
		DataInputStream dInputStream = null;

		if (configFile.exists()) 
		{
		    LogUtil.debug(TAG, "checkDownload() -->> 配置文件存在");
			try {
				dInputStream = new DataInputStream(new FileInputStream(configFile));
				boolean isDownloaded = dInputStream.readBoolean();
	            LogUtil.debug(TAG, "checkDownload() -->> isDownloaded = " + isDownloaded);
				if (isDownloaded) {
					// 有下载的新版本文件，进行更新操作
					handleNewVersion();
					// The marker is deleted after any handling attempt, so a true flag is acted on
					// only once, even if no update file was found.
					configFile.delete();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
			    if (dInputStream != null) {
                    try {
                        dInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
			    
			}

		} else {
		    LogUtil.debug(TAG, "checkDownload() -->> 配置文件不存在");	
			// When there is no marker, the only action is to create the download directory.
			File dir = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "download");
				
			if(!dir.exists()){
				dir.mkdirs();
			}
		}
	}
	
	/**
	 * 进行更新
	 */
	private void handleNewVersion() 
	{
	    LogUtil.debug(TAG, "handleNewVersion() -->>");
		// The update file keeps the same name as the installed plugin, so a successful copy
		// replaces the package that extractInitApk and loadPlugin use.
		File updateFile = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "download" + File.separator + "FlickerBeanWallet_Init.apk");
		if (updateFile.exists()) 
		{
		    LogUtil.debug(TAG, "handleNewVersion() -->> download 下新版本文件存在");
			File insFile = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "install" + File.separator + "FlickerBeanWallet_Init.apk");
			
			// 存在覆盖文件
			if (insFile.exists()) {
			    // The installed copy must be removed first, because copyFile does nothing when the
			    // target already exists.
			    insFile.delete();
			}
			copyFile(updateFile);
			
			// If the copy failed, copyFile has already removed the partial target, so the next
			// extractInitApk writes the embedded package again.
			updateFile.delete();
		}
	}
	
	
	/**
	 * 将下载目录中下载好的新版本文件复制到新安装的目录中
	 * @param downloadFile 下载好的新版本文件 
	 */
	private void copyFile(final File downloadFile) {
	    LogUtil.debug(TAG, "copyFile() -->>");
		File insFile = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "install" + File.separator + "FlickerBeanWallet_Init.apk");
		// Copies only when no installed file exists; otherwise it returns without touching either
		// file.
		if (!insFile.exists()) {

			BufferedInputStream bInputStream = null;
			BufferedOutputStream bOutputStream = null;
			try {
				insFile.createNewFile();
				bInputStream = new BufferedInputStream(new FileInputStream(downloadFile));

				// Copies in 2048-byte chunks and writes only len bytes each time. For example, a
				// 5000-byte file is written as 2048, 2048 and then 904 bytes.
				byte[] bytes = new byte[2048];
				int len = 0;
				bOutputStream = new BufferedOutputStream(new FileOutputStream(insFile));
				while ((len = bInputStream.read(bytes)) != -1) {
					bOutputStream.write(bytes, 0, len);
				}
				bOutputStream.flush();
			} catch (IOException e) {
				// A truncated target is deleted so that extractInitApk will not treat it as an
				// installed plugin.
				insFile.delete();
				e.printStackTrace();
			} finally {
				try {
					if (bInputStream != null) {
						bInputStream.close();
						bInputStream = null;
					}
					if(bOutputStream != null){
						bOutputStream.close();
						bOutputStream = null;
					}
				} catch (IOException e) {
				    e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 初始化插件
	 */
	public void init(Intent intent)
	{	    
	    LogUtil.debug(TAG, "init() -->>  isProcressKilled = " + processKilled);
	    if (processKilled) 
	    {
	        checkDownload();
        }
		
		loadPlugin();		
		// A null intent is replaced so that the sign and package_name extras can still be added.
		if(intent == null){
			intent = new Intent();
		}
		
		intent.putExtra("sign", AppInfo.getSignatureString(mContext));
		intent.putExtra("package_name", AppInfo.getPackageName(mContext));
		try {
			Class<?> clz = mClassLoader.loadClass("cn.alrovan.flickerbean.wallet.init.InitManager");
			Method method = clz.getMethod("init", Context.class, ClassLoader.class, Intent.class);
			// The target is static, so the receiver is null; the plugin receives the Context, the
			// current loader and the intent.
			method.invoke(null, mContext, mClassLoader, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set even when the plugin call failed, so later init calls skip checkDownload.
		processKilled = false;
	}
	
	/**
	 * 弹出登录
	 * 
	 * @param response 登录结果回调
	 */
	public void startLogin(LoginListener response)
	{
		try {

			// loginStarted is only ever set here.
			loginStarted = true;
			Intent intent = new Intent();
			intent.putExtra("response", response);

			
			Class<?> clz = mClassLoader.loadClass("cn.alrovan.flickerbean.wallet.login.LoginManager");
			Method method = clz.getMethod("startLogin", Context.class, ClassLoader.class, Intent.class);
			method.invoke(null, mContext, mClassLoader, intent);
		} catch (Exception e) 
		{						
			// For an InvocationTargetException, the exception thrown inside the plugin's
			// startLogin is printed instead of the wrapper. In every failure case the listener
			// gets onLoginFailed("unkown").
			if( e instanceof InvocationTargetException)
			{
				try {
					Throwable throwable =((InvocationTargetException)e).getTargetException();
					if(throwable!=null)
					{
						throwable.printStackTrace();
					}
					else
						e.printStackTrace();
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
			}
			else
				e.printStackTrace();
			
			response.onLoginFailed("unkown");			
		}
	}
	
	public void startPay(Intent intent)
	{
		if(intent == null)
		{
			intent = new Intent();
		}
		try {
			// 未传入订单号时填入默认值
			if(!intent.hasExtra(PPConstant.CP_ORFER_ID)){
				intent.putExtra(PPConstant.CP_ORFER_ID, "1234567890");
			}

			
			// Uses the same reflection pattern as init; failures are only printed and nothing is
			// reported back to the caller.
			Class<?> clz = mClassLoader.loadClass("cn.alrovan.flickerbean.wallet.pay.PayManager");
			Method method = clz.getMethod("startPay", Context.class, ClassLoader.class, Intent.class);
			method.invoke(null, mContext, mClassLoader, intent);
		} catch (Exception e) 
		{						
			e.printStackTrace();		
		}
		
	}
	
	private ClassLoader createDexClassLoader(ClassLoader classloader, File plugin) {
		// The plugin's own directory serves both as the optimized-dex output directory and as the
		// native library search path, with the given loader as parent.
		return new DexClassLoader(plugin.getPath(), plugin.getParent(), 
				plugin.getParent(), classloader);
	}
	
	private void ensureInstallDir()
	{
		File file = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "install");
		if(!file.exists())
		{
			file.mkdirs();
		}
	}
	
	private File extractInitApk(Context context) throws IOException
	{
		ensureInstallDir();			
		File file  = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "install" + File.separator + "FlickerBeanWallet_Init.apk");
		// Writes only when no file exists, so an update promoted by handleNewVersion is kept. The
		// Base64 chunks are decoded in order and appended; on a write error the partial file is
		// deleted and the exception is rethrown for loadPlugin to catch.
		if(!file.exists())
		{
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				for(String s : BinaryData.FlickerBeanWallet_Init_epk)
				{
					fos.write(Base64.decode(s, Base64.DEFAULT));
				}
			} catch (IOException e) {
				file.delete();
				throw e;
			} finally {
				fos.close();
			}
		}
		
		return file;
	}
	
	
	
	private void verifySignature(File plugin) throws Exception
	{
		// Each call writes a fresh copy of the embedded package into the cache directory, reads
		// its certificate string, and deletes the copy before comparing it with the installed
		// plugin.
		File embedded = new File(mContext.getCacheDir(), "FlickerBeanWallet_Init.apk");
		FileOutputStream fos = new FileOutputStream(embedded);
		try {
			for(String s : BinaryData.FlickerBeanWallet_Init_epk)
			{
				fos.write(Base64.decode(s, Base64.DEFAULT));
			}
		} finally {
			fos.close();
		}
		String expected = computeSignatureHash(embedded);
		embedded.delete();
		// An empty expected string means the embedded package had an unsigned entry or entries
		// with mismatched certificates, so it is rejected rather than compared.
		if(expected.length() == 0 || !expected.equals(computeSignatureHash(plugin)))
		{
			throw new Exception("plugin is not signed like the embedded package");
		}
	}
	
	/**
	 * Returns the hex form of the first certificate, taken from the entries outside META-INF/. It
	 * returns an empty string when any such entry is unsigned or carries a different certificate
	 * set. It throws when no entry yields certificates, for example an archive whose only files
	 * are under META-INF/.
	 */
	private String computeSignatureHash(File packageArchive) throws Exception
	{
        Certificate[] certs = null;
        JarFile jarFile;
        try {
            jarFile = new JarFile( packageArchive );
            Enumeration<JarEntry> entries = jarFile.entries();
            byte[] readBuffer = new byte[8192];

            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                if (je.isDirectory())
                    continue;
                if (je.getName().startsWith("META-INF/"))
                    continue;
                Certificate[] localCerts = readCertificates( jarFile, je,  readBuffer);
                if (localCerts == null) {
                    Log.d("charSig", "Package has no certificates at entry" + je.getName() + "; ignoring!");
                    jarFile.close();
                    return "";
                } else if (certs == null) {
                    certs = localCerts;
                } else {
                    // Checks that the two sets are equal as sets: each certificate seen first must
                    // appear in this entry's set, and the lengths must match. For example, {A,B}
                    // against {B,A} passes, while {A} against {A,B} fails on length.
                    for (int i=0; i<certs.length; i++) {
                        boolean found = false;
                        for (int j=0; j<localCerts.length; j++) {
                            if (certs[i] != null && certs[i].equals(localCerts[j])) {
                                found = true;
                                break;
                            }
                        }
                        
                        if (!found || certs.length != localCerts.length) {
                            Log.d("charSig", "Package has mismatched certificates at entry "+ je.getName() + "; ignoring!");
                            jarFile.close();
                            return "";
                        }
                    }
                }
            }
            
            jarFile.close();
            if (certs != null && certs.length > 0) {
                // The loop returns on its first pass, so only certs[0] is encoded.
                for(Certificate certificate : certs)
                {
                    return toHexString( certificate.getEncoded() );
                }
            }
            
            throw new Exception("no certificates");

        } catch (Exception e) {
            throw e;
        }
    }
    
    
    /**
     * Writes two uppercase characters per byte, high nibble first. For example, byte -1 becomes
     * 0xff and then "FF", and byte 10 becomes "0A".
     */
    static String toHexString( byte[] b ) {
        char[] buf = new char[ b.length * 2 ];

        for( int i = 0; i < b.length; ++i ) {
            int unsignedByte = b[i] & 0xff;
            buf[ i * 2 ] = HEX_DIGITS[ unsignedByte >>> 4 ];
            buf[ i * 2 + 1 ] = HEX_DIGITS[ unsignedByte & 0x0f ];
        }

        return new String( buf );
    }
    
    /**
     * The entry's stream is read to the end and discarded, because JarEntry.getCertificates only
     * reports certificates once the entry has been fully read. Returns null for an unsigned entry
     * or on a read error.
     */
    static Certificate[] readCertificates(JarFile jarFile, JarEntry je, byte[] readBuffer)
    {
        try {
            InputStream is = jarFile.getInputStream(je);
            while (is.read(readBuffer, 0, readBuffer.length) != -1) {}
            is.close();
            return je != null ? je.getCertificates() : null;
        } catch (IOException e) {
            System.err.println("Exception reading " + je.getName() + " in "+ jarFile.getName() + ": " + e);
        }
        return null;
    }

    /**
     * Replaces the static loader used by every later init, startLogin and startPay call.
     */
    public void setClassLoader(ClassLoader classLoader) {
        PPManager.mClassLoader = classLoader;
    }
}
