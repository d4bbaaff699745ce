package com.ralnoro.batch.deployment.backup;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * JSONDecorator's text layout: one tab per enclosing name, scalars one tab deeper, nulls and "links"
 * arrays left out, string arrays on one line.
 */
public class JSONDecoratorTest
{
    private static String decorate(String json) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try
        {
            new JSONDecorator().decorate(json);
        }
        finally
        {
            System.setOut(out);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void objectsAndNestedObjects() throws Exception
    {
        assertEquals("\tname:\tb1\n\tsize:\t3\n\n", decorate("{\"name\":\"b1\",\"size\":3,\"none\":null}"));
        assertEquals("result\n\t\tname:\tb1\n\tdetail\n\t\t\tok:\ttrue\n\n\n\n\n\n",
            decorate("{\"result\":{\"name\":\"b1\",\"detail\":{\"ok\":true}}}"));
        // Only an object is decorated.
        assertEquals("", decorate("[1,2]"));
    }

    @Test
    public void arraysAndSkippedLinks() throws Exception
    {
        assertEquals("\ttags\n\ttags:\ta, b\n\tname:\tx\n\n",
            decorate("{\"links\":[{\"rel\":\"self\",\"href\":\"/b\"}],\"tags\":[\"a\",\"b\"],\"name\":\"x\"}"));
        assertEquals("\terrors\n\t\tcode:\t1\n\n\t\tcode:\t2\n\n\n",
            decorate("{\"errors\":[{\"code\":1},{\"code\":2}]}"));
        // An empty array leaves the depth of the fields after it as it was.
        assertEquals("\titems\n\titems\n\tname:\tx\n\n", decorate("{\"items\":[],\"name\":\"x\"}"));
    }
}
