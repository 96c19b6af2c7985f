/*
 * Maps a modifier name, ignoring case, to a key modifier; only "machineidentifier" yields one, and
 * null or any other name gives null.
 */
package com.telnerex.app.update;

import org.apache.solr.core.SolrCore;

public class CvKeyModifierFactory
{
	public static CvKeyModifier getModifier(SolrCore core, String primaryKeyModifier)
	{
		if(primaryKeyModifier == null)
		{
			return null;
		}

		switch (primaryKeyModifier.toLowerCase())
		{
		case "machineidentifier":
			return new CvMachineIdentifierModifier(core);

		default:
			return null;
		}
	}
}
