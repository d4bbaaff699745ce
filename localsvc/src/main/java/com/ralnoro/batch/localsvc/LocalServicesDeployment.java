package com.ralnoro.batch.localsvc;

import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

/**
 * Allows a local services deployment to be established.
 */
public interface LocalServicesDeployment {

	/**
	 * Returns an information service.
	 * @return InformationServiceInterface.
	 */
	public InformationServiceInterface getInformationService();
	
	/**
	 * Returns the current user context.
	 * @return UserContextInterface.
	 */
	public UserContextInterface getUserContext();
	
	/**
	 * Returns the current session context.
	 * @return SessionContextInterface.
	 */
	public SessionContextInterface getSessionContext();	
	
}
