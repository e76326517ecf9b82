/*
 * Hosts another Activity class, named in the CLASS_ACTIVITY extra and loaded through this
 * activity's class loader, and forwards lifecycle callbacks, key events, configuration changes,
 * resources and theme to that instance. The inner instance gets this host through a reflective
 * onCreate(Bundle, Activity) call. After onResume, onPause and onStop it has the host's mResumed
 * or mStopped field copied into it. Lifecycle methods are called reflectively so that protected
 * methods can be reached, searching the inner class and then its superclasses.
 */
package cn.alrovan.flickerbean.wallet.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PPPayActivity extends Activity {

	/**
	 * Null until onCreate loads the inner class; while it is null, every override falls back to
	 * the plain Activity behavior.
	 */
	public Activity activity = null;

	@Override
	public Resources getResources() {
		if (activity != null)
			return activity.getResources();
		else
			return super.getResources();
	}

	@Override
	public Theme getTheme() {
		if (activity != null)
			return activity.getTheme();
		else
			return super.getTheme();
	}

	@Override
	public void setTheme(int resid) {
		if (activity != null) {
			activity.setTheme(resid);
		} else
			super.setTheme(resid);
	}
	
	@Override
	public void takeKeyEvents(boolean get) {
		// Unlike the other overrides, this one forwards to the inner activity and then also
		// applies the call to the host.
		if(activity!= null)
			activity.takeKeyEvents(get);
		super.takeKeyEvents(get);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Finishes immediately when the extra is missing or the class cannot be loaded and
		// created; newInstance needs an accessible no-argument constructor.
		if (intent != null
				&& intent.getStringExtra("CLASS_ACTIVITY") != null) {
			try {
				activity = (Activity) getClassLoader().loadClass(
						intent.getStringExtra("CLASS_ACTIVITY")).newInstance();
			} catch (Exception e) {
				finish();
				return;
			}
			if (activity == null) {
				finish();
				return;
			}
			// The reflective lookup needs a method declared with exactly the parameters (Bundle,
			// Activity) somewhere in the inner class's hierarchy.
			invokeMethodWithArgs(activity, "onCreate", new Class[] {
					Bundle.class, Activity.class }, new Object[] {
					savedInstanceState, this });
		} else {
			finish();
		}

	}

	/**
	 * 复制父类的某个成员变量的值到另外一个类的成员变量中
	 * 
	 * @param mClass
	 *            :要复制的成员变量所在的类对象
	 * @param src
	 *            :这个类的实例对象
	 * @param dest
	 *            :要复制到的类的实例对象
	 * @param field
	 *            :要复制的变量名称
	 * */
	void copyField(Class mClass, Object src, Object dest, String field) {
		// Any failure, such as a field name that is not declared on mClass, is silently ignored so
		// the lifecycle call still completes.
		try {
			Field f = mClass.getDeclaredField(field);
			f.setAccessible(true);
			f.set(dest, f.get(src));
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (activity != null) {
			invokeMethod(activity, "onStart");
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (activity != null) {
			invokeMethod(activity, "onRestart");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (activity != null) {
			invokeMethod(activity, "onResume");
			// Copied after super.onResume, so the inner instance sees the host's updated resumed
			// flag.
			copyField(Activity.class, this, activity, "mResumed");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (activity != null) {
			invokeMethodWithArgs(activity, "onNewIntent",
					new Class[] { Intent.class }, new Object[] { intent });
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		try {
			if(activity!=null){
				// If the inner dispatch throws, the exception is printed and false is returned,
				// which reports the event as unhandled.
				return activity.dispatchKeyEvent(event);
			}else
				return super.dispatchKeyEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	@Override
	protected void onPause() {
		super.onPause();

		if (activity != null) {
			invokeMethod(activity, "onPause");
			copyField(Activity.class, this, activity, "mResumed");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (activity != null) {
			invokeMethod(activity, "onStop");
			copyField(Activity.class, this, activity, "mStopped");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (activity != null) {
			invokeMethod(activity, "onDestroy");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (activity != null) {
			invokeMethodWithArgs(activity, "onSaveInstanceState",
					new Class[] { Bundle.class }, new Object[] { outState });
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (activity != null) {
			invokeMethodWithArgs(activity, "onRestoreInstanceState",
					new Class[] { Bundle.class },
					new Object[] { savedInstanceState });
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(activity!=null)
			return activity.onKeyUp(keyCode, event);
		else
			return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(activity!=null)
			return activity.onKeyDown(keyCode, event);
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Here the inner activity is told first and the host second, the reverse of the lifecycle
		// overrides.
		if(activity!=null)
			activity.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( activity != null )
		{
			invokeMethodWithArgs(activity,
					"onActivityResult",
					new Class[] { int.class, int.class, Intent.class },
					new Object[] { requestCode, resultCode, data });
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Null parameter types and args select the no-argument overload of methodName.
	 */
	Object invokeMethod(Object host, String methodName) {

		return invokeMethodWithArgs(host, methodName, null, null);
	}

	Object invokeMethodWithArgs(Object host, String methodName,
			Class[] parameterTypes, Object[] args) {
		return invokeMethodUpHierarchy(host, methodName, true, parameterTypes,
				args);

	}

	Object invokeMethodUpHierarchy(Object host, String methodName,
			boolean includeSuper, Class[] parameterTypes, Object[] args) {

		try {

			Method m = null;

			// The search starts from the class of the activity field; every caller in this class
			// passes that same object as host.
			Class hostClass = activity.getClass();

			while (true) {
				boolean impossibleSearch = false;

				try {
					// getDeclaredMethod checks only the current class, so the loop climbs toward
					// Object and stops at the first class that declares the method. This lets a
					// subclass override win; for example, an inner class with no onStart of its
					// own resolves to Activity.onStart.
					m = hostClass.getDeclaredMethod(methodName, parameterTypes);
				} catch (NoSuchMethodException e) {

				}

				if (m != null) {
					break;
				}

				if (!includeSuper) {
					impossibleSearch = true;
				}

				hostClass = hostClass.getSuperclass();

				if (hostClass == null) {
					impossibleSearch = true;
				}

				if (impossibleSearch) {
					break;
				}
			}

			// If no class declared the method, m is still null here; the exception this raises is
			// caught below and the method returns null.
			m.setAccessible(true);

			return m.invoke(host, args);

		} catch (Exception e) {
			// For an InvocationTargetException, the exception thrown inside the invoked method is
			// printed.
			if (e instanceof InvocationTargetException) {
				((InvocationTargetException) e).getTargetException()
						.printStackTrace();
			} else
				e.printStackTrace();

		}
		return null;
	}

}
