/*
 * An ObjectInputStream that refuses to deserialize any class whose name is not on a static
 * allow-list. The list is built once, when the class loads, from a fixed set of boxed numbers,
 * strings and collections plus the comma-separated names in mqueue.security.whitelisted.classes.
 * resolveClass checks each class descriptor against that list.
 */
package com.zoho.mqueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecureObjectInputStream extends ObjectInputStream {
	private static HashSet<String> whiteListedClasses = new HashSet<>(15);
	private static final Logger LOGGER = Logger.getLogger(SecureObjectInputStream.class.getName());

	static {
		whiteListedClasses.add(Boolean.class.getName());
		whiteListedClasses.add(Number.class.getName());
		whiteListedClasses.add(Integer.class.getName());
		whiteListedClasses.add(Long.class.getName());
		whiteListedClasses.add(String.class.getName());
		whiteListedClasses.add(BigInteger.class.getName());
		whiteListedClasses.add(ArrayList.class.getName());
		whiteListedClasses.add(HashMap.class.getName());
		whiteListedClasses.add(Hashtable.class.getName());
		whiteListedClasses.add(LinkedHashMap.class.getName());
		whiteListedClasses.add(List.class.getName());
		whiteListedClasses.add(Map.class.getName());
		whiteListedClasses.add(Properties.class.getName());
		
		// Entries are added exactly as split, so each must be a fully qualified class name with no
		// spaces around the commas. Changes to the property after class loading have no effect.
		String customWhiteListClasses = Configurator.getString("mqueue.security.whitelisted.classes");
		if(customWhiteListClasses != null) {
			String[] customClassArray = customWhiteListClasses.split(",");
			for(String className: customClassArray) {
				whiteListedClasses.add(className);
			}
		}
		
		LOGGER.log(Level.INFO, String.format("White listed classes for deserialization : %s" , whiteListedClasses));
	}
	
	/**
	 * For subclasses that replace the stream's own reading; ObjectInputStream's no-argument
	 * constructor may throw SecurityException.
	 */
	protected SecureObjectInputStream() throws IOException, SecurityException {
		super();
	}
	
	public SecureObjectInputStream(InputStream in) throws IOException {
		super(in);
	}
	
	/**
	 * Matches exact names only: an unlisted class fails with InvalidClassException before the
	 * superclass resolves it.
	 */
	protected Class<?> resolveClass(ObjectStreamClass desc) throws SecurityException, IOException, ClassNotFoundException
	{
		 if (!whiteListedClasses.contains(desc.getName())) {
			 throw new InvalidClassException("Deserialization Process restricted on class name :---:"+desc.getName()+":---:");
		 }
		 return super.resolveClass(desc);
	} 
}
