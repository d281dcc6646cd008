package org.eclipse.update.f2.internal.util;

/**
 * Told of the bytes as they are streamed.
 */
public interface IStreamingListener {
	/**
	 * @param count the number of bytes streamed since the last call
	 */
	void bytesStreamed(long count);
}
