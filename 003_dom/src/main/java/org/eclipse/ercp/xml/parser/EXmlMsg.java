package org.eclipse.ercp.xml.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Les messages numérotés de la bibliothèque XML, lus dans EXmlMsg.properties.
 */
public class EXmlMsg
{
	private static EXmlMsg instance;

	private final Properties messages = new Properties();

	private EXmlMsg()
	{
		try (InputStream in = EXmlMsg.class.getResourceAsStream("EXmlMsg.properties"))//$NON-NLS-1$
		{
			messages.load(in);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return les messages partagés
	 */
	public static synchronized EXmlMsg getDefault()
	{
		if (instance == null)
		{
			instance = new EXmlMsg();
		}
		return instance;
	}

	/**
	 * @param number le numéro du message
	 * @return le texte du message
	 */
	public String getString(int number)
	{
		return messages.getProperty(String.valueOf(number));
	}
}
