package com.ralnoro.batch.metadata.deleteobjects;

import com.ralnoro.batch.localsvc.LocalServicesBatchUtility;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.text.Message;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Deletes one or many objects from metadata
 */
@SASScope 
public class DeleteObjects extends LocalServicesBatchUtility {
	public static final String OPTION_DELETE_CONTENTS = "deleteContents";
	
	private boolean deleteFolderContents = false;
	private List<String> objectPaths = null;
	private String productID = null;
	private String productKey = null;
	
	/**
	 * Default constructor
	 */
	public DeleteObjects() {
		super();
		
		utilityName = "sas-delete-objects";
	}

	/**
	 * Constructor setting the session connection information
	 */
	public DeleteObjects(String host, String port, String userName, String password){
		this();
		setConnection(host, port);
		setCredential(userName, password);
	}
	
	/**
	 * Constructor setting the session connection information
	 * 
	 * @param session the session to connect with
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	public DeleteObjects(SessionContextInterface session) throws ServiceException, RemoteException {
		this();
		setConnection(session);
	}
	
	/**
	 * Convenience method to delete a single object
	 * 
	 * @param parent the batch utility this execution was started from
	 * @param objectPath the path to the object to delete
	 * @param deleteFolderContents option to delete the folder contents if a folder object is passed in
	 * @return the return code from the work
	 */
	public static int deleteObject(LocalServicesBatchUtility parent, String objectPath, boolean deleteFolderContents) throws java.rmi.RemoteException, Exception{
		DeleteObjects delObjects = new DeleteObjects();
		delObjects.setParent(parent);
		delObjects.setObjects(objectPath);
		delObjects.setDeleteFolderContents(deleteFolderContents);
		int rc = delObjects.execute();
		delObjects.terminate();
		
		return rc;
	}

	public void setObjects(String myObjectPath){
		objectPaths = new ArrayList<String>(1);
		objectPaths.add(myObjectPath);
	}

	public void setObjects(List<String> myObjectPaths){
		objectPaths = myObjectPaths;
	}
	
	public void setConfigurationProductID(String prodID){
		productID = prodID;
	}
	
	public void setConfigurationProductKey(String prodKey){
		productKey = prodKey;
	}

	public boolean isDeleteFolderContents() {
		return deleteFolderContents;
	}

	public void setDeleteFolderContents(boolean b) {
		deleteFolderContents = b;
	}
	
	/**
	 * Delete the object and any child objects, if requested
	 */
	public int execute() throws Exception {
		// Work needs either explicit paths or a product ID. With neither, this returns error 8
		// without initializing.
		if(objectPaths == null && productID == null){
			logger.error(RB.getStringResource("DeleteObjects.NoObjectsToDelete.log"));
			return ERROR;
		}
		
		try{
			initialize();
			
			if(productID != null){
				// Loading returns only 0 or 4, so OR-ing it in raises the code to a warning at
				// most. It also replaces any paths set through setObjects.
				returnCode |= readConfigurationProperties();
			}
			
			// This local list shadows the field of the same name.
			List<PathUrl> objectPaths = sortObjectPaths();
			
			for(PathUrl obj: objectPaths){
				String objectPath = obj.getAbsolutePath();
				if(obj.getType().equals("Folder")){
					// Folders use the display path in messages.
					objectPath = obj.getDisplayPath(); //folders can have paths ending with '/'
				}
				MetadataInterface object = metadataServer.getObjectByPath(obj);
	
				if(object == null){
					logger.warn(Message.format(RB.getResources(), "DeleteObjects.ObjectDoesNotExist.fmt.log", objectPath));
					// Return codes only escalate: 4 is a warning and 8 is an error. A lower
					// severity never replaces a higher one.
					if(returnCode < WARNING){
						returnCode = WARNING;
					}
					
					continue;
				}
			
				// Start deleting, handling children recursively
				deleteObject(object);
				
				// deleteObject does not rethrow delete failures, so success is checked on the
				// object itself.
				if(object.isDeleted()){
					logger.info(Message.format(RB.getResources(), "DeleteObjects.DeleteSucceeded.fmt.log", objectPath));
				}else{
					logger.error(Message.format(RB.getResources(), "DeleteObjects.DeleteFailed.fmt.log", objectPath));
					if(returnCode < ERROR){
						returnCode = ERROR;
					}
				}						
			}
		}finally{
			terminate();
		}
		
		return returnCode;
	}

	private void deleteObject(MetadataInterface object) throws com.ralnoro.services.ServiceException {
		try{
			String objectPath = object.getPathUrl().getAbsolutePath();
			
			// Handle folders and contents
			if(object instanceof FolderInterface){
				FolderInterface folder = (FolderInterface)object;
	
				// Children are deleted first. The folder is then checked again, because child
				// deletes can fail and leave it non-empty.
				if(folder.isEmpty() == false){
					if(deleteFolderContents){
						List<MetadataInterface> children = folder.getChildren();
						
						for(MetadataInterface child: children){
							deleteObject(child);
						}
					}else{
						logger.warn(Message.format(RB.getResources(), "DeleteObjects.FolderNotEmpty.fmt.log", objectPath));
						if(returnCode < WARNING){
						    returnCode = WARNING;
						}
						
						// This is only a warning here.
						// If the folder is still not empty, it is left in place
					}
					
					// Do not delete a folder that still has contents
					if(folder.isEmpty() == false){
						// A folder that still has contents is left in place, and the caller then
						// reports it as a failed delete.
						return;
					}
				}
			}
			
			// Now delete the object itself
			try{
				// A ServiceException is logged and mapped to 8 but not rethrown, so the remaining
				// paths are still processed.
				object.delete();	
			}catch(ServiceException e){
			    // Set the return code if it hasn't been set at a higher level (error)
				logger.error(Message.format(RB.getResources(), "DeleteObjects.DeleteFailed.fmt.log", objectPath));
			    if(returnCode < ERROR){
			        returnCode = ERROR;
			    }
			}
					
		}catch(RemoteException e){
		    // A RemoteException aborts the whole run. terminate still runs from the finally block
		    // in execute.
		    throw new RuntimeException(e);
		}
	}
	
	private int readConfigurationProperties() throws Exception{
		objectPaths = new ArrayList<String>();
		ConfigPropertiesInstaller props = new ConfigPropertiesInstaller(productID, metadataServer, logger);
		return props.loadConfigurationProperties(objectPaths, productKey);
	}
	/**
	 * Gets the object paths in the order they should be deleted:
	 * deeper paths first, and non-folders before folders on the same level.
	 * 
	 * @return PathUrl's sorted in the order they should be deleted
	 * @throws ServiceException 
	 * @throws RemoteException 
	 */
	private List<PathUrl> sortObjectPaths() throws ServiceException, RemoteException{
		List<PathUrl> list = new ArrayList<PathUrl>();
		
		if(objectPaths == null){
			return list;
		}
		
		// Convert to URLs
		for(String path: objectPaths){
			if(path == null || path.length() ==0){
			    continue;
			}
			
			// Make sure it has a path postfix
			if(path.endsWith("/") == false && path.endsWith(")") == false){
				// A path ending in neither '/' nor ')' gets '/' appended, so "/A/B" becomes
				// "/A/B/".
				path += "/";
			}
			
			PathUrl url = PathUrl.newPathUrlFromAbsolutePath(metadataServer, path);
			
			// If type is null, treat it as a folder
			if(url.getType() == null){
				// A path with no type is handled as a folder, including the emptiness checks and
				// the trailing-slash display path.
				url.setType("Folder");
			}
			
			list.add(url);
		}
		
		// short-circuit if short on objects
		if(list.size() > 1){
			// The sort puts deeper paths first, so contents go before the folders that hold them.
			Collections.sort(list, new PathSorter());
		}
		
		return list;
	}

	/**
	 * Create command line options
	 */
	protected Options getCommandLineOptions(boolean forHelpText) {
		Options options = super.getCommandLineOptions(forHelpText);

		Option optDeleteContents = new Option(OPTION_DELETE_CONTENTS, RB.getStringResource("DeleteObjects.Options.DeleteContents.Desc.txt")); 
		options.addOption(optDeleteContents);
	
		// The product options are left out of the help text but are still accepted when parsing.
		if(forHelpText == false){
			options.addOption(ConfigPropertiesInstaller.getProductIDOption());
			options.addOption(ConfigPropertiesInstaller.getProductKeyOption());
		}
		
		return options;
	}

	/**
	 * Parse the command line.
	 */
	protected boolean parse(String[] args) throws ParseException, MissingOptionException {
		if(super.parse(args) == false){
			return false;
		}
		
	
		// See if user entered prod id
		if(commandLine.hasOption(ConfigPropertiesInstaller.OPTION_CONFIG_PRODUCT_ID)){
			productID = commandLine.getOptionValue(ConfigPropertiesInstaller.OPTION_CONFIG_PRODUCT_ID);
		}
		if(commandLine.hasOption(ConfigPropertiesInstaller.OPTION_CONFIG_PRODUCT_KEY)){
			productKey = commandLine.getOptionValue(ConfigPropertiesInstaller.OPTION_CONFIG_PRODUCT_KEY);
		}
		
		// With a product ID, positional paths and deleteContents are ignored, and paths come from
		// the configuration properties.
		if(productID == null){
			setDeleteFolderContents(commandLine.hasOption(OPTION_DELETE_CONTENTS));

			@SuppressWarnings("unchecked")
			List<String> objectPaths = commandLine.getArgList();
			
			// With no product ID and no paths, help is shown and parsing fails.
			if(objectPaths.size() == 0){
				displayHelp();
				return false;
			}
			
			setObjects(objectPaths);
		}
		
		return true;
	}

	/**
	 * Run the adapter.
	 */
	public static void main(String[] args) {
		DeleteObjects utility = new DeleteObjects();
		utility.executeBatch(args);
	}
	
	protected void displayHelp(){
		displayHelp(new String[] {RB.getStringResource("DeleteObjects.HelpUsage.txt")});
	}
	
	/**
	 * Orders paths for deletion: deeper levels first, non-folders before folders on the same
	 * level, then by name ignoring case.
	 */
	private class PathSorter implements Comparator<PathUrl> {
		public int compare(PathUrl path1, PathUrl path2) {
			// short circuit when both are the same instance
			if(path1 == path2) {
				return 0;
			}
	
			// path1 is null, so it is considered smaller
			if (path1 == null) {
				return -1;
			}
	
			// path2 is null, so path1 is considered larger
			if (path2 == null) {
				return 1;
			}

			return runCompare(path1, path2);
		}
		
		private int runCompare(PathUrl path1, PathUrl path2){
			// path1 is null, it is considered to be larger 
			if(path1 == null){
				return 1;
			}
	
			// path2 is null, it is considered to be smaller 
			if(path2 == null){
				return -1;
			}
	
			// path1 has no type, it is considered to be smaller 
			String type1 = path1.getType();
			String type2 = path2.getType();
			
			if(type1 == null){
				return -1;
			}
	
			// path2 has no type, it is considered to be larger 
			if(type2 == null){
				return 1;
			}
	
			int level1 = getLevel(path1.getDisplayPath());
			int level2 = getLevel(path2.getDisplayPath());
	
			if(level1 == level2){
				boolean matchingTypes = type1.equalsIgnoreCase(type2);
				
				// path1 is a folder and paths are on the same level so folder is larger
				if(matchingTypes == false && "Folder".equalsIgnoreCase(type1)){
					return 1;
				}
				
				// path2 is a folder and paths are on the same level so folder is larger
				if(matchingTypes == false && "Folder".equalsIgnoreCase(type2)){
					return -1;
				}
				
				// Otherwise order by name
				String name1 = path1.getName();
				String name2 = path2.getName();
				
				if(name1 == null || name2 == null){
					return 1;
				}
				
				return name1.compareToIgnoreCase(name2);
			}
	
			// The path with more '/' characters sorts first, so children are deleted before their
			// parents.
			if(level1 < level2){
				return 1;
			}
	
			return -1;
		}
	
		/**
		 * Counts the number of '/' within a path and returns that number as the "level"
		 * 
		 * @param path
		 * @return the number of '/' characters in the path
		 */
		private int getLevel(String path){
			int level  = 0;
			
			if(path != null){
				// Check for terminating '/'
				if(path.endsWith("/")){
					// The trailing '/' is dropped so "/A/B/" and "/A/B" both count as level 2.
					path = path.substring(0, path.length() - 1);
				
					// Check for special case of root
					if(path.equalsIgnoreCase("/")){
						return 0;
					}
				}
				
				int length = path.length();	
				for(int x=0; x < length; x++){
					char ch = path.charAt(x);
					if(ch == '/'){
						level++;
					}
				}
			}
	
			return level;
		}
	}

}
