/*
 * Converts message payloads to and from bytes. Byte arrays pass through, strings become UTF-8, and
 * other objects use Java serialization. deserialize reads through SecureObjectInputStream. When
 * that fails with an IOException other than InvalidClassException, it returns the bytes decoded as
 * a UTF-8 string instead. This lets plain text payloads come back as strings.
 */
package com.zoho.mqueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectByteConverter {
	private static final Logger LOGGER = Logger.getLogger(ObjectByteConverter.class.getName());
	
	
	private static void closeResource(Closeable obj) {
		try {
			if (obj != null) {
				obj.close();
			}
		} catch(IOException ioe) {
			LOGGER.log(Level.INFO, "Exception occourred while closing the resource, ", ioe);
		}
	}
	
	public static byte[] toByteArray(Object obj) throws IOException {

		if (obj instanceof byte[]) {
			// The same array is returned, not a copy.
			return ((byte[]) obj);
		}

		if (obj instanceof String) {
			return ((String) obj).getBytes("UTF-8");
		}

		byte[] bytes = null;
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;
		try {
			
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			// An object that is not Serializable throws NotSerializableException, an IOException,
			// out to the caller.
			oos.writeObject(obj);
			oos.flush();
			// Closing before toByteArray ensures all buffered stream data reaches bos; the second
			// close in finally has no further effect.
			oos.close();
			bos.close();
			bytes = bos.toByteArray();
		}
		finally {
			closeResource(oos);
			closeResource(bos);
		}
		
		return bytes;
	}
	
	
	public static Object deserialize(byte[] bytes) throws Exception {
		Object obj = null;
		ByteArrayInputStream bis = null;
		SecureObjectInputStream ois = null;
		try {
			bis = new ByteArrayInputStream(bytes);
			ois = new SecureObjectInputStream(bis);
			obj = ois.readObject();
			return obj;
		}
		catch(InvalidClassException ice) {
			// Rethrown on its own so that a rejected class surfaces as an error instead of being
			// turned into text.
			throw ice;
		}
		catch (IOException e) {
			try {
				 // Fallback for bytes that are not a serialized object, such as text written by
				 // toByteArray from a String.
				 obj = new String(bytes, "UTF-8");
			} 
			catch (ClassCastException cce) {
				LOGGER.log(Level.INFO, "Exception occurred during deserialization, trying to convert the object to String ", e);
				throw e;
			}
		}  
		finally {
			closeResource(ois);
			closeResource(bis);
		}
		return obj;
	}

}
