package com.ralnoro.batch.deployment.backup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Prints a JSON object to standard output as indented name/value lines, with one tab per name on
 * keyStack. Parser and stack live in fields, so an instance must finish one decorate call before
 * starting another.
 */
public class JSONDecorator {
    private static final Logger logger = Logger.getLogger(JSONDecorator.class);
    Stack<String> keyStack = new Stack<String>();
    private List<String> filterNode;
    JsonParser jp;

    /**
     * Decorates a JSON string to print object fields.
     * 
     * @param jsonString
     * @throws Exception
     */
    public void decorate(String jsonString) throws Exception {
        filterNode = new ArrayList<String>();
        // Arrays under a field named links are skipped rather than printed.
        filterNode.add("links");

        // Creating parser for parsing JSON string
        JsonFactory f = new MappingJsonFactory();
        jp = f.createJsonParser(jsonString);

        // checking first token in JSON string, it should start with object
        JsonToken startToken = jp.nextToken();
        // Only a JSON object at the root is printed; anything else is logged and ignored.
        if (startToken != JsonToken.START_OBJECT) {
            logger.info(RB.getStringResource("JsonDecorator.root.object.error.txt"));
            return;
        }

        // while there is no end of Object in JSON, continue parsing
        while ((startToken != JsonToken.END_OBJECT) && (startToken != null)) {

            // Nested objects consume their own END_OBJECT in parseObject, so the END_OBJECT
            // that stops this loop is the root's. The loop also stops at end of input.
            PrintOutput(startToken);
            startToken = jp.nextToken();
        }
        jp.close();
    }

    /**
     * print parse output on console
     * 
     * @param token
     * @throws JsonParseException
     * @throws IOException
     */
    private void PrintOutput(JsonToken token) throws JsonParseException, IOException {
        String FieldName = null;
        switch (token) {
            case START_OBJECT:
                FieldName = jp.getCurrentName();
                // check if this is not first Object
                if (FieldName != null) {
                    // this object is child of some array or object
                    // store object name in stack
                    keyStack.push(FieldName);
                    System.out.println(getTabsString() + getKeyFromStack()); // print Object name at current tabs
                }
                // traverse through object
                parseObject();
                if (FieldName != null) {
                    System.out.print("\n");
                    // since object traversing is complete, pop out object name from stack
                    if (!keyStack.isEmpty())
                        keyStack.pop();
                }
                break;

            case START_ARRAY:
                parseArray();
                break;

            case FIELD_NAME: // If token is field name, then print key
                printFieldValue();
                break;

            case END_ARRAY:
                // if end of array found and after adjusting cursor stack is not empty
                if (!keyStack.isEmpty()) {
                    keyStack.pop();
                    jp.skipChildren(); // skipping all child elements form current token
                }
                break;

            default:
                // not implemented token
                break;
        }
    }

    /**
     * Prints the value of the current field; objects and arrays are traversed.
     * 
     * @throws JsonParseException
     * @throws IOException
     */
    private void printFieldValue() throws JsonParseException, IOException {
        String FieldName = jp.getCurrentName();

        String strTab = getTabsString();

        // if field is not null or empty
        if (null != FieldName) {

            // check the JSON data type of this field's value
            JsonToken chkToken = jp.nextToken();
            // A nested object prints its name indented by the stack depth after the push, then its
            // members one tab deeper. The name is popped afterwards.
            if (chkToken == JsonToken.START_OBJECT) {

                // check if this is not first Object
                if (FieldName != null) {

                    // this object is child of some array or object
                    // store object name in stack
                    keyStack.push(FieldName);
                    System.out.println(strTab + getKeyFromStack()); // print Object name at current tabs
                }

                // traverse through object
                parseObject();
                if (FieldName != null) {
                    System.out.print("\n");
                    // since object traversing is complete, pop out object name from stack
                    if (!keyStack.isEmpty())
                        keyStack.pop();
                }
            } else if (chkToken == JsonToken.START_ARRAY) {
                boolean printArray = false;
                if (null == filterNode) printArray = true;
                else {
                    // Only arrays named in filterNode are skipped; every other array name is
                    // pushed and printed. For example, links is skipped and items is printed.
                    if (!filterNode.contains(FieldName)) {
                        printArray = true;
                    }
                }

                if (printArray) {
                    keyStack.push(FieldName);
                    parseArray();
                } else {
                    // Consumes the whole array up to its END_ARRAY.
                    jp.skipChildren();
                }
            } else if (chkToken == JsonToken.VALUE_NULL) {

            } else {

                // Scalars print one tab deeper than the stack; null values print nothing. With
                // stack [errors], "code": 404 prints two tabs, then "code:", a tab and 404.
                String tab = getTabsString() + "\t";
                System.out.println(tab + jp.getCurrentName() + ":\t" + jp.getText());
            }
        }

    }

    /**
     * this function returns top element from stack of keys
     * 
     * @return
     */
    private String getKeyFromStack() {
        String key = "";
        // if key stack is not empty, then get last key
        if (!keyStack.isEmpty()) {
            // Returns the innermost pushed name, or an empty string at root level.
            key = keyStack.lastElement();
            return key;
        }
        return key;
    }

    /**
     * This function parses Objects from JSON string until END_OBJECT found
     * 
     * @throws JsonParseException
     * @throws IOException
     */
    private void parseObject() throws JsonParseException, IOException {
        // parse JSOn until object parsing is complete
        JsonToken current = jp.nextToken();
        // Nested objects call back into PrintOutput and consume their own END_OBJECT, so this
        // END_OBJECT closes the object this call started in.
        while (current != JsonToken.END_OBJECT) {

            PrintOutput(current);
            current = jp.nextToken();
        }
        System.out.print("\n");
    }

    /**
     * this method parsed array from JSON
     * 
     * @throws JsonParseException
     * @throws IOException
     */
    private void parseArray() throws JsonParseException, IOException {

        String FieldName = null;
        // start of array found
        String strTab = getTabsString();
        System.out.println(strTab + getKeyFromStack());

        // get next token to check its type
        JsonToken token = jp.nextToken();
        // The first element decides the format. An object element is traversed, and a string array
        // prints all its values on one line.
        if (token == JsonToken.START_OBJECT) { // if token is object, check element type
            FieldName = jp.getCurrentName();
            if (FieldName != null) {
                keyStack.push(FieldName);
                System.out.println(strTab + getKeyFromStack());
            }

            // traverse through object
            parseObject();
            if (FieldName != null) {
                System.out.print("\n");
                if (!keyStack.isEmpty())
                    keyStack.pop();
            }

        } else if (token == JsonToken.VALUE_STRING) { // if array holds string values
            System.out.print(strTab + getKeyFromStack() + ":\t" + jp.getText()); // print all array values
            while (jp.nextToken() != JsonToken.END_ARRAY) { // print all array token seperated by comma
                // For example, "tags": ["a","b"] prints "tags:", a tab, then "a, b".
                System.out.print(", " + jp.getText()); // will break loop on end of array
            }
            System.out.print("\n");
            if (!keyStack.isEmpty())
                keyStack.pop();
        } else { // any other element type: print only the key
            System.out.println(strTab + getKeyFromStack());
            // An empty array's END_ARRAY is consumed here, so its name is popped here too.
            if (token == JsonToken.END_ARRAY && !keyStack.isEmpty())
                keyStack.pop();
        }

    }

    /**
     * THis function returns String of tabs depending on depth of parsing
     * 
     * @return
     */
    private String getTabsString() {
        String tab = "";
        if (!keyStack.isEmpty()) {
            // One tab per name on keyStack; two pushed names give two tabs.
            for (int i = 0; i < keyStack.size(); i++) {
                tab = tab + "\t";
            }
        }
        return tab;
    }

}
