package com.ralnoro.batch.metadata.profile;

import com.ralnoro.metadata.remote.Login;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.text.Message;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utilities for maintaining metadata profiles.
 *
 */
class ProfileUtil
{
    private static final String PROFILE_FILENAME = "metaProfile.xml";
    private static final String PROFILE_FILENAME_ALTERNATE = "metadataConfig.xml";

    /**
     * Get the login for the specified user ID.
     */
    static Login getLogin(MdObjectStore store, final String userID)
        throws MdException,
               RemoteException
    {
        if (userID == null)
        {
            return null;
        }

        MdFactory factory = store.getFactory();
        final int flags = 396;
        // Only Login objects whose UserID equals the given value are selected. The template also
        // fetches each Login's Domain. The value is quoted with a quote it does not hold, and
        // entity-escaped inside the double-quoted XML attribute.
        String quote = userID.indexOf('\'') < 0 ? "'" : "\"";
        String search = "<XMLSelect search = \"*[@UserID=" + StringEscapeUtils.escapeXml(quote + userID + quote) + "]\"/>";
        String template = "<Templates><Login><Domain/></Login></Templates>";
        String reposId = factory.getOMIUtil().getFoundationReposID();

        List<Login> logins =
            factory.getOMIUtil().getMetadataObjectsSubset(store, reposId,
                "Login", flags, search + template);

        if (logins == null || logins.isEmpty())
        {
            return null;
        }

        // When several Logins share the user ID, only the first one returned is used.
        return logins.get(0);
    }

    /**
     * Get a list of metadata profile files from a directory that is assumed to contain zero or more
     * profiles (could be in subdirectories, too).
     */
    static List<File> getMetaProfiles(File dir)
    {
        if (!dir.exists())
        {
            throw new IllegalArgumentException(Message.format(RB.getResources(),
                "UpdateMetadataProfile.DirectoryDoesNotExist.fmt.txt", dir.getAbsolutePath()));
        }

        if (!dir.isDirectory())
        {
            throw new IllegalArgumentException(Message.format(RB.getResources(),
                "UpdateMetadataProfile.InvalidDirectory.fmt.txt", dir.getAbsolutePath()));
        }

        List<File> profiles = new ArrayList<File>();

        // filter in only the recognized metadata profile file names
        FilenameFilter nameFilter = new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                // Names are matched case-insensitively, so METAPROFILE.XML is found too.
                return PROFILE_FILENAME.equalsIgnoreCase(name)
                    || PROFILE_FILENAME_ALTERNATE.equalsIgnoreCase(name);
            }
        };

        // filter directories for other passes
        FileFilter dirFilter = new FileFilter()
        {
            public boolean accept(File dir)
            {
                return dir.isDirectory();
            }
        };

        // Only dir and its immediate subdirectories are searched, and deeper levels are never
        // visited. Profiles in dir come first, then those of each subdirectory in listFiles order.
        profiles.addAll(getProfiles(dir, nameFilter));

        // look in the subdirectories
        File[] subdirs = dir.listFiles(dirFilter);

        // listFiles returns null on an I/O error, and that directory is then skipped instead of
        // failing the search.
        if (subdirs != null)
        {
            for (File subdir : subdirs)
            {
                profiles.addAll(getProfiles(subdir, nameFilter));
            }
        }

        return profiles;
    }

    private static List<File> getProfiles(File dir, FilenameFilter nameFilter)
    {
        List<File> profiles = new ArrayList<File>(5);
        File[] files = dir.listFiles(nameFilter);

        if (files != null)
        {
            for (File file : files)
            {
                profiles.add(file);
            }
        }

        return profiles;
    }

    /**
     * Move (or, failing that, copy) the original profile to a backup file. A trailing '.xml' is
     * removed from the original name, then '_old', a count starting with 1 and '.xml' are appended;
     * the count is raised until the name is unused. For example: metaProfile_old1.xml
     */
    static File saveOriginalProfile(File originalProfile)
        throws IOException
    {
        String originalName = originalProfile.getAbsolutePath();
        // The match is case-sensitive and cuts at the last ".xml" anywhere in the absolute path.
        // So "METAPROFILE.XML" keeps its suffix and becomes "METAPROFILE.XML_old1.xml".
        int index = originalName.lastIndexOf(".xml");

        if (index > -1)
        {
            originalName = originalName.substring(0, index);
        }

        File newProfile = null;
        int count = 1;
        boolean uniqueNameFound = false;

        // This takes the lowest unused count. If metaProfile_old1.xml and metaProfile_old2.xml
        // exist, the backup is metaProfile_old3.xml.
        while (!uniqueNameFound)
        {
            String newName = originalName + "_old" + count + ".xml";
            newProfile = new File(newName);

            if (!newProfile.exists())
            {
                uniqueNameFound = true;
            }

            count++;
        }

        // After a failed rename the copy leaves the original in place, so the original file may
        // still exist when this returns.
        if (!originalProfile.renameTo(newProfile))
        {
            // could not rename, so copy instead
            FileUtils.copyFile(originalProfile, newProfile);
        }

        return newProfile;
    }

    /**
     * Write the document contents of the metadata profile using UTF-8 encoding.
     */
    static void writeDocumentContents(File profile, Document doc)
        throws Exception
    {
        writeDocumentContents(profile, doc, "UTF-8");
    }

    /**
     * Write the document contents of the metadata profile using the specific encoding
     * (UTF-8 if none is given).
     */
    @SuppressWarnings("resource")
    static void writeDocumentContents(File profile, Document doc, String encoding)
        throws Exception
    {
        if (encoding == null || encoding.isEmpty())
        {
            encoding = "UTF-8";
        }

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();

        DOMSource source = new DOMSource(doc);
        // FileOutputStream truncates an existing profile before the transform runs.
        Writer writer =
            new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(profile), encoding));

        try
        {
            StreamResult result = new StreamResult(writer);

            // The same encoding is used for the writer and the XML declaration, so the declared
            // encoding matches the bytes written.
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This is the namespaced key the Apache-derived transformer reads for indent width.
            // INDENT alone does not choose the number of spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
            transformer.transform(source, result);
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * Create the child element from the parent node, if it does not already exist.
     */
    static Element createChildElement(String childName, Node parentNode, Document doc)
    {
        Element childElement = getChildElementByName(childName, parentNode);

        // An existing child, matched case-insensitively, is reused, so repeated calls never add a
        // second element of that name.
        if (childElement == null)
        {
            // element does not exist, so create it
            childElement = doc.createElement(childName);
            parentNode.appendChild(childElement);
        }

        return childElement;
    }

    private static Element getChildElementByName(String childName, Node parentNode)
    {
        NodeList nodes = parentNode.getChildNodes();

        if (nodes != null)
        {
            for (int index = 0; index < nodes.getLength(); index++)
            {
                Node child = nodes.item(index);

                // Only direct children are examined and the first match wins. The instanceof check
                // skips nodes that are not elements.
                if (childName.equalsIgnoreCase(child.getNodeName()) && (child instanceof Element))
                {
                    return (Element)child;
                }
            }
        }

        return null;
    }
}
