package com.zalnetra.util.score;

/**
 * Verifies whether the operating system version number is acceptable.
 */
public final class OSVersionChecker
{
	/**
	 * A minimum version, optionally with a minimum patch date encoded by encodeDate. A negative
	 * patch means no date requirement.
	 */
	public static class OSVersion implements Comparable<OSVersion>
	{
		final String version;
		final int patch;
		public final int majorVersion;

		/**
		 * Lowest-criteria acceptable OS version.
		 * @param version  minimum acceptable version (inclusive) 
		 * @param year     minimum acceptable patch year (inclusive)
		 * @param month    minimum acceptable patch month (inclusive)
		 * @param day      minimum acceptable patch day of month (inclusive)
		 */
		public OSVersion(String version, int year, int month, int day)
		{
			this(version, encodeDate(year, month, day));
		}

		/**
		 * Lowest-criteria acceptable OS version.
		 * @param version  minimum acceptable version (inclusive) 
		 */
		public OSVersion(String version)
		{
			// -1 marks no patch requirement, as tested by hasPatch and match.
			this(version, -1);
		}
		
		/**
		 * Lowest-criteria acceptable OS version.
		 * @param version  minimum acceptable version (inclusive) 
		 * @param patch    encoded date of minimum acceptable patch version (inclusive)
		 */
		public OSVersion(String version, int patch)
		{
			if (version == null || version.isEmpty())
			{
				throw new IllegalArgumentException("version=" + version);
			}
			// Rejects versions whose leading field does not parse to a non-negative int, so
			// majorVersion is never below zero.
			this.majorVersion = VersionString.getMajorVersion(version);
			if (this.majorVersion < 0)
			{
				throw new IllegalArgumentException("version=" + version);
			}
			this.version = version;
			this.patch = patch;
		}
		
		public String getVersion()
		{
			return version;
		}
		
		/**
		 * Whether there is a minimum acceptable patch.
		 * @return <tt>true</tt> if there is a minimum acceptable patch
		 */
		public boolean hasPatch()
		{
			return (patch >= 0);
		}

		/**
		 * The encoded minimum acceptable patch.
		 * Use {@link OSVersionChecker#getDay(int)}, {@link OSVersionChecker#getMonth(int)} and {@link OSVersionChecker#getYear(int)} to access date fields.
		 * @return encoded date of minimum acceptable patch version (inclusive)
		 */
		public int getEncodedPatch()
		{
			return patch;
		}

		@Override
		public int compareTo(OSVersion other)
		{
			/* Ascending order */
			int v = VersionString.compare(version, other.version);
			if (v != 0)
			{
				return v;
			}
			
			// An entry with no patch date sorts before the same version with one.
			if (patch < 0)
			{
				/* Least versions first */
				return (other.patch >= 0) ? -1 : 0;
			}
			if (other.patch < 0)
			{
				return 1;
			}
			// Encoded dates compare in calendar order as plain ints.
			return (patch < other.patch) ? -1 : ((patch > other.patch) ? 1 : 0);
		}
		
		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append(version);
			if (patch >= 0)
			{
				builder.append(':').append(getYear(patch))
					.append('-').append(getMonth(patch))
					.append('-').append(getDay(patch));
			}
			return builder.toString();
		}
	}

	private final OSVersion[] acceptableVersions;
	private final int topMajorAcceptableVersion;

	/**
	 * Constructs an OS version checker with the given versions.
	 * @param acceptableVersions minimum acceptable versions; a version is acceptable
	 *            if it fulfils at least one entry, if its major number is above every
	 *            entry's major number, or if <tt>acceptableVersions</tt> is <tt>null</tt> or empty.
	 */
	public OSVersionChecker(OSVersion[] acceptableVersions)
	{
		this.acceptableVersions = acceptableVersions;
		// Starts at 0 and only rises, so with no entries any parsable major is above it.
		int top = 0;
		if (acceptableVersions != null)
		{
			for (OSVersion r : acceptableVersions)
			{
				if (r.majorVersion > top)
				{
					top = r.majorVersion;
				}
			}
		}
		this.topMajorAcceptableVersion = top;
	}
	
	public OSVersion[] getAcceptableVersions()
	{
		return acceptableVersions;
	}
	
	/**
	 * See if OS version is accepted.
	 * 
	 * @param osVersion   the OS version
	 * @param osPatchDate the OS patch date as year-month-day, or <tt>null</tt>
	 * @return <tt>true</tt> iff accepted
	 */
	public boolean isVersionAcceptable(String osVersion, String osPatchDate)
	{
		// A null version, or no criteria at all, accepts everything.
		if (osVersion == null || acceptableVersions == null || acceptableVersions.length == 0)
		{
			return true;
		}
		
		/* Accepted if major number is larger */
		int major = VersionString.getMajorVersion(osVersion);
		if (major < 0)
		{
			return false;
		}
		// A major above every entry's major passes with no patch check. With entries for 12 and
		// 13, "14.0" passes.
		if (major > topMajorAcceptableVersion)
		{
			return true;
		}
		
		int encodedPatchDate;
		if (osPatchDate == null)
		{
			encodedPatchDate = -1;
		}
		else
		{
			try
			{
				// Expects year-month-day. A missing dash makes indexOf return -1, and the
				// substring throws.
				final int yearEnd = osPatchDate.indexOf('-');
				final int monthEnd = osPatchDate.indexOf('-', yearEnd + 1);
				encodedPatchDate = encodeDate(
					Integer.parseInt(osPatchDate.substring(0, yearEnd)),
					Integer.parseInt(osPatchDate.substring(yearEnd + 1, monthEnd)),
					Integer.parseInt(osPatchDate.substring(monthEnd+1)));
			}
			catch(Exception e)
			{
				// An unparsable patch date rejects the device; it is not treated as an absent
				// date.
				return false;
			}
		}

		/* One of the acceptable criteria */
		for (OSVersion minimum : acceptableVersions)
		{
			if (match(minimum, major, osVersion, encodedPatchDate))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean match(OSVersion minimum, final int major, final String osVersion, final int osPatchDate)
	{
		// Only entries with the same major are considered. A lower major never satisfies an entry
		// of a higher one.
		if (minimum == null || major != minimum.majorVersion)
		{
			return false;
		}
		// A strictly newer version within the major passes whatever the patch date.
		int d = VersionString.compare(minimum.version, osVersion);
		if (d < 0)
		{
			return true;
		}
		if (d != 0)
		{
			return false;
		}

		/* Version in minimum fulfilled, check patch date/minimum patch */
		return ((minimum.patch == -1) || (osPatchDate != -1 && minimum.patch <= osPatchDate));
	}

	/**
	 * Creates an encoded version of the date.
	 * Use the {@link #getDay(int)}, {@link #getMonth(int)}, and {@link #getYear(int)} like APIs to access date fields.
	 * @param year  year, typically YYYY format
	 * @param month month of the year, 1-12
	 * @param day   day of the month, 1-31
	 * @return encoded date integer
	 */
	public static int encodeDate(int year, int month, int day)
	{
		// Day-1 sits in bits 0-4, month-1 in bits 5-8, and year-2000 from bit 9 up, so ints order
		// like dates. Month 12 contributes 11<<5 = 352. Years before 2000 give a negative value,
		// which hasPatch reads as no date.
		return (
				((year-2000) << 9) |
				((month-1) << 5) |
				(day-1));
	}

	/**
	 * Get day-of-month from encoded integer.
	 * @param encodedDate encoded integer
	 * @return day-of-month
	 */
	public static int getDay(final int encodedDate)
	{
		return (encodedDate & 0x1f)+1;
	}
	/**
	 * Get month from encoded integer.
	 * @param encodedDate encoded integer
	 * @return month (1-12)
	 */
	public static int getMonth(final int encodedDate)
	{
		// Four bits hold month-1, which covers 0-11.
		return ((encodedDate >> 5) & 0xf)+1;
	}

	/**
	 * Get year from encoded integer.
	 * @param encodedDate encoded integer
	 * @return year
	 */
	public static int getYear(final int encodedDate)
	{
		return (encodedDate >> 9) + 2000;
	}
}
