/*
 * Reads the host app's package name and the character form of its signing certificates from a
 * Context, which PPManager attaches to the plugin's init Intent.
 */
package cn.alrovan.flickerbean.wallet.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;

/**
 * 获取app包名及签名
 */
public class AppInfo {
	/**
	 * 得到app包名
	 */
	public static String getPackageName(Context context){
		// Any exception from the Context is printed, and the method then falls through to return
		// null.
		try{
			return context.getPackageName();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取签名
	 */
	public static String getSignatureString(Context context) {
		// 签名信息
		PackageManager pm = context.getPackageManager();

		String packageName = context.getPackageName();

		String sign = null;
		StringBuilder str_buffer = new StringBuilder();
		
		try 
		{
			@SuppressLint("PackageManagerGetSignatures")
			PackageInfo pkgInfo = pm.getPackageInfo(packageName,PackageManager.GET_SIGNATURES);

			Signature[] signatures = pkgInfo.signatures;

			// Each signature's character form is appended with no separator, so a package with two
			// certificates yields one joined string.
			for (Signature sig : signatures) 
			{
				str_buffer.append(sig.toCharsString());
			}
			sign = str_buffer.toString();
		} 
		catch (NameNotFoundException e) 
		{
			e.printStackTrace();
		}

		// Stays null when the package manager cannot find the package.
		return sign;
	}
}
