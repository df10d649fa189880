/*
 * Wraps one Gson instance, built with HTML escaping off, to turn objects into JSON text and to
 * read JSON from strings, files and input streams into a requested class. The encode and parse
 * methods catch the Gson and I/O failures they expect, print the stack trace and return null
 * instead of throwing, so callers must check for null. The parse overloads return Object, leaving
 * the cast to the caller. getInstance builds a new parser on each call.
 */
package com.zentetix.miacore.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.json.JSONArray;

/**
 * Gson-backed encoder and decoder for JSON strings, files and streams.
 */
public class JSONParser
{
    /**
     * Shared by all methods of one instance and configured once in the constructor.
     */
    private Gson parser;

    /**
     * Holds the parser made by the latest getInstance call.
     */
    private static JSONParser instance;

    private JSONParser()
    {
        final GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();

        parser = builder.create();
    }
    /**
     * Serialize an object in his JSON String representation.
     * @param obj the serializable object
     * @return the JSON representation as a String instance
     */
    public String encode(Object obj)
    {
        try
        {
            // Gson follows the runtime class of obj, and a null obj gives the text null.
            return parser.toJson(obj);

        }
        catch (JsonIOException e)
        {
            e.printStackTrace();
        }
        catch (JsonSyntaxException e)
        {
            e.printStackTrace();
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions, so callers get null rather than an
        // exception.
        return null;
    }

    public <T> Object parse(String jsonString, Class<T> type)
    {
        Object object = null;
        // A null or empty string yields null without calling Gson.
        if (jsonString == null || jsonString.length() == 0)
        {
            return object;
        }
        try
        {
            return parser.fromJson(jsonString, type);
        }
        catch (JsonSyntaxException e)
        {
            // Fall back to splitting a flat array of strings by hand
            JSONArray jsonData = null;
            try
            {
                // The fallback runs only when the requested class's simple name is JSONArray,
                // compared case-insensitively; for any other type a syntax error returns null.
                if (type != null && type.getSimpleName().equalsIgnoreCase("JSONArray"))
                {

                    // Strips every bracket and double quote and then splits on commas, so the text
                    // ["a","b"] becomes a,b and then a two-element array holding a and b.
                    jsonString = jsonString.replace("[", "");
                    jsonString = jsonString.replace("]", "");
                    jsonString = jsonString.replace("\"", "");
                    StringTokenizer st1 = new StringTokenizer(jsonString, ",");
                    jsonData = new JSONArray();
                    while (st1.hasMoreTokens())
                    {
                        jsonData.put(st1.nextToken());
                    }
                    object = jsonData;
                }
            }
            catch (Exception exs)
            {
                Logger.onChannel(Channel.DEBUG, "# ERROR WHEN READING:" + "\n" + " - string: " + jsonString + "\n" + " - class: " + type);
                exs.printStackTrace();
            }
            return object;
        }
        catch (Exception io)
        {
            // Any other exception, including JsonIOException, also yields null.
            io.printStackTrace();
            return object;
        }
    }

    /**
     * Deserialize the JSON content of a File.
     * @param file the File to read
     * @return the deserialized object, or null on failure
     */
    public <T> Object parse(File file, Class<T> type)
    {
        Object o = null;
        // File.length() is 0 for a missing file as well as an empty one, so both return null
        // without opening a reader.
        if (file == null || file.length() == 0)
            return o;
        // try-with-resources closes the reader whether Gson succeeds or throws.
        try (FileReader reader = new FileReader(file))
        {
            return parser.fromJson(reader, type);
        }
        catch (JsonSyntaxException e)
        {
            e.printStackTrace();
        }
        catch (JsonIOException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public <T> Object parse(InputStream is, Class<T> type)
    {
        if (is == null)
            return null;
        Object result = null;
        // Only a non-null type whose simple name is not String, in any case, goes through Gson; a
        // null type or String reads the whole stream as raw text instead.
        if (type != null && type.getSimpleName().compareToIgnoreCase("String") != 0)
        {
            InputStreamReader reader = new InputStreamReader(is);
            JsonReader mJsonReader = new JsonReader(reader);
            try
            {
                // The cast to T is unchecked and erased, so it adds no runtime check; result stays
                // null if Gson throws.
                result = (T) parser.fromJson(mJsonReader, type);
            }
            catch (JsonSyntaxException e)
            {
                e.printStackTrace();
            }
            catch (JsonIOException e)
            {
                e.printStackTrace();
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // The stream is closed here in every outcome, so the caller must not reuse it;
                    // closing the InputStreamReader also closes the underlying stream.
                    reader.close();
                    is.close();
                    mJsonReader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (ClassCastException e)
                {
                    e.printStackTrace();
                    result = null;
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                    result = null;
                }
            }
        }
        else
        {
            try
            {
                // The text is returned as is, with no JSON parsing, and the stream is closed only
                // when reading succeeds.
                String text = Utils.inputStreamToString(is);
                is.close();
                result = text;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static JSONParser getInstance()
    {
        // Each call builds a new JSONParser with its own Gson, so returned instances never share a
        // parser.
        instance = null;
        return (instance = new JSONParser());
    }
}
