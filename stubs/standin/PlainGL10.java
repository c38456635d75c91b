package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's GPU, which is not rebuilt here: a GL10 whose every call does nothing
 * and answers 0, false or null, so glGetError answers 0 (no error). glReadPixels reads back
 * {@link #pixel}, black unless a caller sets it to the colour the GPU would have read.
 */
public class PlainGL10 implements InvocationHandler
{
	/** The RGBA bytes glReadPixels hands back. */
	public final byte[] pixel = { 0, 0, 0, (byte)255 };

	public final GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);

	public Object invoke(Object proxy, Method method, Object[] args)
	{
		if (method.getName().equals("glReadPixels"))
		{
			ByteBuffer buffer = (ByteBuffer)args[6];
			for (int i = 0; i < pixel.length; i++)
			{
				buffer.put(i, pixel[i]);
			}
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
		{
			return false;
		}
		if (type == int.class)
		{
			return 0;
		}
		return null;
	}
}
