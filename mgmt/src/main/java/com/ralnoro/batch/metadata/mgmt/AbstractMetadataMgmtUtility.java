package com.ralnoro.batch.metadata.mgmt;

import com.ralnoro.batch.localsvc.SpringBatchUtility;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Abstract base class of metadata management utilities that are run in
 * batch mode.
 */
public abstract class AbstractMetadataMgmtUtility extends SpringBatchUtility
{
	/**
	 * Configures logging for when running in batch mode.
	 *
	 * @see com.ralnoro.batch.localsvc.SpringBatchUtility#initializeBatchLogging()
	 */
	@Override
	protected void initializeBatchLogging()
	{
		// Runs the base logging setup first, so the package level set below is applied last and
		// wins for this package.
		super.initializeBatchLogging();

		// For debug, set the package level to DEBUG instead of INFO
		if (debug)
		{
			Logger.getLogger("com.ralnoro.svcs.metadata.mgmt").setLevel(Level.DEBUG);
		}
		else
		{
			Logger.getLogger("com.ralnoro.svcs.metadata.mgmt").setLevel(Level.INFO);
		}
	}
}
