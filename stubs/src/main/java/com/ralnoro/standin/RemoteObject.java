/*
 * Stand-in metadata server, client side: serves every remote metadata API object type (the interfaces
 * of com.ralnoro.metadata.remote) over one record of the working copy. A getter or setter of a text,
 * number or flag reads or sets the attribute of that name; a getter of a list reads the association of
 * that name; a getter or setter of one metadata object reads or sets the single object of that
 * association.
 */
package com.ralnoro.standin;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CMetadata;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * The behaviour behind a remote metadata object.
 */
public final class RemoteObject implements InvocationHandler
{
    private static final String PACKAGE = "com.ralnoro.metadata.remote.";

    private final RemoteStore store;
    private final MdRecord record;

    private RemoteObject(RemoteStore store, MdRecord record)
    {
        this.store = store;
        this.record = record;
    }

    /**
     * @param store the store the object belongs to
     * @param record its record
     * @return the remote object of the record's type, or a Root when the API has no such type
     */
    static CMetadata create(RemoteStore store, MdRecord record)
    {
        Class<?> type;
        try
        {
            type = Class.forName(PACKAGE + record.type);
            if (!type.isInterface() || !CMetadata.class.isAssignableFrom(type))
            {
                type = com.ralnoro.metadata.remote.Root.class;
            }
        }
        catch (ClassNotFoundException e)
        {
            type = com.ralnoro.metadata.remote.Root.class;
        }
        return (CMetadata) Proxy.newProxyInstance(RemoteObject.class.getClassLoader(), new Class<?>[] { type },
            new RemoteObject(store, record));
    }

    /**
     * @param object a remote metadata object
     * @return its record
     */
    public static MdRecord recordOf(Object object)
    {
        return ((RemoteObject) Proxy.getInvocationHandler(object)).record;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        Class<?> returnType = method.getReturnType();
        int count = args == null ? 0 : args.length;
        if (name.equals("equals") && count == 1)
        {
            return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                && Proxy.getInvocationHandler(args[0]) instanceof RemoteObject && recordOf(args[0]) == record;
        }
        if (name.equals("hashCode") && count == 0)
        {
            return System.identityHashCode(record);
        }
        if (name.equals("toString") && count == 0)
        {
            return record.toString();
        }
        if (name.equals("getId") && count == 0)
        {
            return record.id;
        }
        if (name.equals("getObjectStore") && count == 0)
        {
            return store;
        }
        if (name.equals("isNewObject") && count == 0)
        {
            return record.isNew();
        }
        if (name.equals("delete") && count == 0)
        {
            store.getChanges().delete(record.id);
            return null;
        }
        if (name.startsWith("get") && count == 0)
        {
            return get(name.substring(3), returnType);
        }
        if (name.startsWith("is") && count == 0 && (returnType == boolean.class || returnType == Boolean.class))
        {
            return get(name.substring(2), returnType);
        }
        if (name.startsWith("set") && count == 1)
        {
            set(name.substring(3), args[0]);
            return null;
        }
        throw new UnsupportedOperationException("The stand-in does not serve " + method);
    }

    private Object get(String property, Class<?> returnType) throws Exception
    {
        if (List.class.isAssignableFrom(returnType))
        {
            return new AssociationList(store, record, property);
        }
        if (CMetadata.class.isAssignableFrom(returnType))
        {
            List<String> ids = record.assoc(property);
            return ids.isEmpty() ? null : store.object(store.getLink().find(ids.get(0)));
        }
        String value = record.get(property);
        if (returnType == int.class || returnType == Integer.class)
        {
            return value.length() == 0 ? 0 : Integer.parseInt(value);
        }
        if (returnType == double.class || returnType == Double.class)
        {
            return value.length() == 0 ? 0.0 : Double.parseDouble(value);
        }
        if (returnType == boolean.class || returnType == Boolean.class)
        {
            return value.equals("1") || value.equalsIgnoreCase("true");
        }
        return value;
    }

    private void set(String property, Object value) throws Exception
    {
        Changes changes = store.getChanges();
        if (value instanceof CMetadata)
        {
            for (String id : new java.util.ArrayList<String>(record.assoc(property)))
            {
                changes.unlink(record, property, store.getLink().find(id));
            }
            changes.link(record, property, recordOf(value));
            return;
        }
        if (value instanceof Boolean)
        {
            value = ((Boolean) value).booleanValue() ? "1" : "0";
        }
        record.set(property, value == null ? null : String.valueOf(value));
        changes.touch(record);
    }
}
