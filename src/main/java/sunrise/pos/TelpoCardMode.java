/*
 * Sets a card slot's mode by calling set_mode(slot, mode) through reflection on the "ICCard"
 * system service. If the class or method is not found, or the call has bad arguments or access,
 * InternalErrorException is thrown. An exception raised inside set_mode becomes a TelpoException.
 * Calls are synchronized on the instance.
 */
package sunrise.pos;

import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.telpo.tps550.api.InternalErrorException;
import com.telpo.tps550.api.TelpoException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TelpoCardMode {
	
	private Context context = null;
	public TelpoCardMode(Context context) {
		this.context = context;
	}
	
	// 将反射调用抛出的异常转换为TelpoException
	private static synchronized void throwTelpoError(InvocationTargetException invocationTargetException) throws TelpoException	{
		// The cause is not attached; a new exception is thrown without it.
		throw new TelpoException();
	}
	
	public synchronized int setMode(int slot, int mode) throws TelpoException 
	{
		Object object = null;
		Class<?> clazz = null;
		Method method;
		
		try {  
			clazz = Class.forName("com.common.sdk.iccard.ICCardServiceManager");//反射ICCardServiceManager类	
		} catch (ClassNotFoundException classNotFoundException) {
			ThrowableExtension.printStackTrace(classNotFoundException);
			throw new InternalErrorException();
		}
		
		// The service is looked up by name on each call.
		object = context.getSystemService("ICCard");//获取系统服务
		
		try {
			method = clazz.getMethod("set_mode", new Class[] { int.class, int.class });//获取方法set_mode
		} catch (NoSuchMethodException noSuchMethodException) {
			ThrowableExtension.printStackTrace(noSuchMethodException);
			throw new InternalErrorException();
		}
		
		int result = 0;
		try {
			result = (Integer) method.invoke(object, new Object[] { slot, mode });//执行set_mode
		} catch (IllegalArgumentException illegalArgumentException) {
			ThrowableExtension.printStackTrace(illegalArgumentException);
			throw new InternalErrorException();
		} catch (IllegalAccessException illegalAccessException) {
			ThrowableExtension.printStackTrace(illegalAccessException);
			throw new InternalErrorException();
		} catch (InvocationTargetException invocationTargetException) {
			throwTelpoError(invocationTargetException);
		}
		// throwTelpoError always throws, so this return is reached only after a successful invoke,
		// with the Integer unboxed.
		return result;
	}
	
	
}
