/*
 * Defines the option names shared by the command line and the "f2."-prefixed framework properties;
 * each constant carries its lowercase key, which toString returns and parse matches
 * case-insensitively.
 */
package org.eclipse.update.f2;

public enum F2Parameter
{
	Create("create"),
	Update("update"),
	OS("os"),
	Arch("arch"),
	Name("name"),
	SiteDirectory("site"),
	SiteUrl("url"),
	InstallDirectory("install"),
	ApplicationRunningDirectory("application.running.directory"),
	TempDirectory("temp"),
	LogVerbose("verbose"),
	LogSilent("silent"),
	HttpUser("http.user"),
	HttpPass("http.pass"),
	WindowsUAC("uac"),
	LimitedVersion("version"),
	CheckContentHash("checkhash"),
	CheckFileSize("checksize"),
	NumberOfVersionsToKeep("versionsToKeep");

	private String m_key;

	private F2Parameter(String key)
	{
		m_key = key;
	}

	public String getKey()
	{
		return m_key;
	}

	public String toString()
	{
		return getKey();
	}

	/**
	 * Scans every constant in declaration order; a key with no match, including null, throws
	 * IllegalArgumentException rather than returning null.
	 */
	public static F2Parameter parse(String key)
	{
		for (F2Parameter arg : F2Parameter.values())
		{
			if (arg.getKey().equalsIgnoreCase(key))
				return arg;
		}
		throw new IllegalArgumentException("unknown argument '" + key + "'");
	}
}
