/*
 * Stand-in metadata server, client side: the remote metadata API's query helper. It reads the search of an
 * XMLSelect option, "Type[@Attr='value' and @Other="value"]" or "*[...]", and selects the objects of the
 * working copy that match it (attribute names in any case); it also reads one object by id.
 */
package com.ralnoro.standin;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.MdObjectStore;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Queries over the working copy.
 */
public class RemoteOMIUtil implements MdOMIUtil
{
    private static final Pattern SEARCH = Pattern.compile("\\s*([\\w*]+)\\s*(?:\\[(.*)\\])?\\s*", Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile(
        "\\s*@(\\w+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\")\\s*(?:and\\s|$)", Pattern.CASE_INSENSITIVE);

    private final MetadataServer server;

    public RemoteOMIUtil(MetadataServer server)
    {
        this.server = server;
    }

    public String getFoundationReposID() throws MdException, RemoteException
    {
        RepositoryData foundation = server.getLink().data().foundation();
        if (foundation == null)
        {
            throw new MdException("The metadata server has no Foundation repository.");
        }
        return foundation.id;
    }

    @SuppressWarnings("rawtypes")
    public List getMetadataObjectsSubset(MdObjectStore store, String reposId, String type, int flags, String options)
        throws MdException, RemoteException
    {
        RepositoryData repository = server.getLink().data().repositories.get(reposId);
        if (repository == null)
        {
            throw new MdException("No repository has the id " + reposId + ".");
        }
        String search = search(options);
        Matcher matcher = SEARCH.matcher(search);
        if (!matcher.matches())
        {
            throw new MdException("The XMLSelect search " + search + " is not valid.");
        }
        String selectType = matcher.group(1);
        Map<String, String> conditions = conditions(matcher.group(2));
        List<Object> found = new ArrayList<Object>();
        for (MdRecord record : repository.objects.values())
        {
            if (record.type.equals(type) && (selectType.equals("*") || selectType.equals(record.type))
                && matches(record, conditions))
            {
                found.add(((RemoteStore) store).object(record));
            }
        }
        return found;
    }

    public CMetadata getMetadataAllDepths(MdObjectStore store, String type, String id, String template,
        String templateType, String options, int flags) throws RemoteException
    {
        MdRecord record = server.getLink().find(id);
        return record != null && record.type.equals(type) ? ((RemoteStore) store).object(record) : null;
    }

    /** @return true when the record has each attribute (name in any case) with its value */
    private static boolean matches(MdRecord record, Map<String, String> conditions)
    {
        for (Map.Entry<String, String> condition : conditions.entrySet())
        {
            String value = "";
            for (Map.Entry<String, String> attribute : record.attributes.entrySet())
            {
                if (attribute.getKey().equalsIgnoreCase(condition.getKey()))
                {
                    value = attribute.getValue();
                }
            }
            if (!value.equals(condition.getValue()))
            {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> conditions(String text) throws MdException
    {
        Map<String, String> conditions = new LinkedHashMap<String, String>();
        if (text == null)
        {
            return conditions;
        }
        Matcher matcher = CONDITION.matcher(text);
        int end = 0;
        while (matcher.find() && matcher.start() == end)
        {
            conditions.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            end = matcher.end();
        }
        if (end != text.length())
        {
            throw new MdException("The XMLSelect condition " + text + " is not valid.");
        }
        return conditions;
    }

    /** @return the search attribute of the XMLSelect element of the options, "*" when there is none */
    private static String search(String options) throws MdException
    {
        try
        {
            Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<Options>" + (options == null ? "" : options) + "</Options>")))
                .getDocumentElement();
            NodeList selects = top.getElementsByTagName("XMLSelect");
            return selects.getLength() == 0 ? "*" : ((Element) selects.item(0)).getAttribute("search");
        }
        catch (Exception e)
        {
            throw new MdException("The request options are not valid XML: " + e.getMessage(), e);
        }
    }
}
