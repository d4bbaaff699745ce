/*
 * Stand-in metadata server: reads a seed XML file into objects of the Foundation repository. The seed holds
 * what commands read but no command creates, in the element/attribute shape of metadata XML:
 *   <Seed>
 *     <Person Id="u1" Name="alice"/>
 *     <Tree Name="Data" PublicType="Folder">
 *       <Members><PhysicalTable Name="Sales" PublicType="Table"><Columns><Column Name="ID"/></Columns></PhysicalTable></Members>
 *     </Tree>
 *     <IdentityGroup Name="Sales Group"><MemberIdentities><ObjRef Id="u1"/></MemberIdentities></IdentityGroup>
 *   </Seed>
 * Each element is an object of its type and its XML attributes are the object's attributes; a child element
 * names an association and holds the associated objects, or ObjRef elements naming another object's Id.
 * Top-level folders (PublicType="Folder") go into the root folder.
 */
package com.ralnoro.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads seed XML.
 */
final class SeedReader
{
    private final RepositoryData repository;
    private final List<MdRecord> records = new ArrayList<MdRecord>();
    private final Map<String, MdRecord> byRef = new HashMap<String, MdRecord>();
    private final List<String[]> references = new ArrayList<String[]>();

    SeedReader(RepositoryData repository)
    {
        this.repository = repository;
    }

    /**
     * @param seed the seed file
     * @return the objects it holds, linked to each other and to the root folder
     */
    List<MdRecord> read(File seed) throws Exception
    {
        Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed).getDocumentElement();
        MdRecord root = repository.objects.get(repository.get("RootFolder"));
        for (Element element : children(top))
        {
            MdRecord record = readObject(element);
            if ("Folder".equals(record.get("PublicType")))
            {
                link(root, "SubTrees", record);
            }
        }
        for (String[] reference : references)
        {
            MdRecord target = byRef.get(reference[2]);
            if (target == null)
            {
                throw new IllegalArgumentException("The seed names no object with Id " + reference[2] + ".");
            }
            link(find(reference[0]), reference[1], target);
        }
        return records;
    }

    private MdRecord readObject(Element element)
    {
        MdRecord record = new MdRecord(repository.prefix() + "." + StandInServer.randomId(), element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            if (attribute.getNodeName().equals("Id"))
            {
                byRef.put(attribute.getNodeValue(), record);
            }
            else
            {
                record.set(attribute.getNodeName(), attribute.getNodeValue());
            }
        }
        records.add(record);
        for (Element association : children(element))
        {
            for (Element target : children(association))
            {
                if (target.getTagName().equals("ObjRef"))
                {
                    references.add(new String[] { record.id, association.getTagName(), target.getAttribute("Id") });
                }
                else
                {
                    link(record, association.getTagName(), readObject(target));
                }
            }
        }
        return record;
    }

    private MdRecord find(String id)
    {
        for (MdRecord record : records)
        {
            if (record.id.equals(id))
            {
                return record;
            }
        }
        return null;
    }

    private static void link(MdRecord from, String association, MdRecord to)
    {
        from.assoc(association).add(to.id);
        String inverse = Associations.inverse(from.type, association);
        if (inverse != null)
        {
            to.assoc(inverse).add(from.id);
        }
    }

    private static List<Element> children(Element parent)
    {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element)
            {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
