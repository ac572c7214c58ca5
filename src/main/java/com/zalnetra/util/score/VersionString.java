package com.zalnetra.util.score;

public final class VersionString
{
	private VersionString() { /* Utility */ }

	/**
	 * Gets the integer-value of the initial dot-separated value.
	 * 
	 * @param v version/SDK string.
	 * @return major, or -1 on failure
	 */
	public static int getMajorVersion(String v)
	{
		try
		{
			/* Version string: major.minor.patch */
			int dot = v.indexOf('.');
			// With a leading dot or no dot, the whole string is parsed. ".5" fails and gives -1,
			// while "7" gives 7.
			String major = (dot > 0) ? v.substring(0, dot) : v;
			int majorVersion = Integer.parseInt(major);
			return majorVersion;
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	/**
	 * Compares dot-separated version strings.
	 * 
	 * Versions are compared numerically field by field. When a field can not be parsed as an integer,
	 * or one string runs out of fields, the whole strings are compared lexicographically. The null
	 * version-string is the least version.
	 * 
	 * @param a version-string to compare
	 * @param b version-string to compare
	 * @return <tt>(a<b)</tt> returns a negative value, <tt>(a==b)</tt> zero and <tt>(a>b)</tt> a positive value
	 */
	public static int compare(String a, String b)
	{
		if (a == null)
			return (b != null) ? -1 : 0; /* <null> is the least version */
		if (b == null)
			return 1; /* '<str>' is greater than <null> */

		for (int va = 0, vb = 0;;)
		{
			try
			{
				int dotA = a.indexOf('.', va);
				int dotB = b.indexOf('.', vb);
				// The last field runs to the end of the string. Once past the end, dotA stays -1
				// and the loop stops.
				if (dotA < 0 && va < a.length())
				{
					dotA = a.length();
				}
				if (dotB < 0 && vb < b.length())
				{
					dotB = b.length();
				}
				// When either string runs out of fields, the whole strings are compared as text.
				// "10" vs "10.0" compares as strings and comes out less.
				if (dotA < 0 || dotB < 0)
				{
					break;
				}

				int vA = Integer.parseInt(a.substring(va, dotA));
				int vB = Integer.parseInt(b.substring(vb, dotB));
				if (vA != vB)
				{
					return Integer.compare(vA, vB);
				}
				// Skips past the dot to the start of the next field.
				va = dotA+1;
				vb = dotB+1;
			}
			catch(NumberFormatException e)
			{
				/* Arguments are not valid version strings */
				break;
			}
		}
		// The text comparison also settles numerically equal fields. "1.0" vs "1.00" is not equal
		// here.
		return a.compareTo(b);
	}
}
