/*
 * Reads response parts framed as a decimal header length followed by a JSON object of exactly that
 * many characters, and turns each object into a ResponsePart subtype chosen by its
 * "responsePartType" string. readResponsePart drives the reader: readLengthPrefix(false) stops at
 * '{' and leaves it pending, so readChars(headerLength) returns the whole object including its
 * opening brace. A clean end of stream yields null, while a failed or short read and an
 * interruption become NetworkException. A bad length prefix, unparsable JSON or an unknown part
 * type becomes JsonException.
 */
package com.lanritec.mobile.offline.clientstore.response;

import com.lanritec.mobile.offline.clientstore.transport.http.JsonException;
import com.lanritec.mobile.offline.clientstore.transport.http.NetworkException;
import com.lanritec.mobile.offline.clientstore.sync.replication.CtipItem;
import com.lanritec.mobile.offline.clientstore.sync.replication.CreateTableResponsePart;
import com.lanritec.mobile.offline.clientstore.sync.replication.ErrorMessageResponsePart;
import com.lanritec.mobile.offline.clientstore.sync.replication.ItemResponsePart;
import com.lanritec.mobile.offline.clientstore.sync.replication.QueryResponsePart;
import com.lanritec.mobile.offline.clientstore.sync.replication.ReplicatorItem;
import com.lanritec.mobile.offline.clientstore.sync.replication.ResponsePart;
import com.lanritec.mobile.offline.clientstore.sync.replication.QueuedOperation;
import com.lanritec.mobile.offline.clientstore.sync.replication.TruncateTableOperation;
import com.lanritec.mobile.offline.clientstore.sync.replication.UnknownErrorResponsePart;
import com.lanritec.mobile.offline.clientstore.sync.replication.WaitResponsePart;

import java.io.InterruptedIOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A factory for creating ResponsePart objects from the input stream contents.
 *
 */
public class ResponsePartParser
{
    /**
     * Creates a new response part instance depending on the part type value in
     * the provided JSON object.
     *
     * @param jsonObject
     *            the JSON object used to create the new response part
     * @return the created response part
     * @throws JsonException
     *             when an invalid object type or part type value is contained
     *             in the specified JSON object
     */
    public static ResponsePart createResponsePart(JSONObject jsonObject, final int positionInStream ) throws JsonException
    {
        // Any JSONException thrown by a part constructor while reading the object is caught below
        // and rewrapped.
        try
        {
            final ResponsePart part;

            String partType = getPartType(jsonObject);
            switch (partType)
            {
            // This is the only case that assigns part and leaves the switch; every other case
            // returns directly.
            case "deltaSyncCommand":
                part = new ItemResponsePart(jsonObject);
                break;

            case "fullSyncCommand":
                return new QueryResponsePart(jsonObject);

            case "resetCommand":
                // Built without reading the JSON object.
                return new UnknownErrorResponsePart();

            case "scheduleCommand":
                return new WaitResponsePart(jsonObject);

            case "handleServerFailureCommand":
                return new ErrorMessageResponsePart(jsonObject);

            case "synchronizationItem":
                return new QueuedOperation(jsonObject);

            case "createTable":
                return new CreateTableResponsePart(jsonObject);

            case "batchCUD":
                return new CtipItem(jsonObject);

            case "SearchConfiguration":
                return new ReplicatorItem(jsonObject);

            case "TruncateTable":
                return new TruncateTableOperation(jsonObject);

            default:
                // getPartType is called again only to build the message; it returns the same value
                // as above.
                throw new JsonException("Could not create response part. Unknown type: " + getPartType(jsonObject));
            }

            return part;
        }
        catch (JSONException jsone)
        {
            throw new JsonException("Could not create response part. Failed to parse response part header JSON" + jsonObject.toString(), jsone);
        }
    }

    private static String getPartType(JSONObject jsonObject) throws JsonException
    {
        String partType;
        try
        {
            // A missing key raises JSONException, reported below as "Type not defined"; an empty
            // value is rejected separately.
            partType = jsonObject.getString("responsePartType");
            if (partType == null || partType.length() == 0)
            {
                throw new JsonException("Could not create response part. Empty type.");
            }
            return partType;
        }
        catch (JSONException e)
        {
            throw new JsonException("Could not create response part. Type not defined.", e);
        }
    }

    private static JSONObject parseObject(String headerString) throws JSONException
    {
        JSONTokener tokener = new JSONTokener(headerString);

        // The text must hold exactly one JSON object; any characters left after it are rejected.
        Object nextToken = tokener.nextValue();
        if (nextToken instanceof JSONObject)
        {
            if (tokener.more())
            {
                throw new JSONException("Unexpected extra JSON tokens.");
            }
            return (JSONObject) nextToken;
        }
        else
        {
            // Arrays, strings, numbers and other non-object values end up here.
            throw new JSONException("Value is null.");
        }
    }

    /**
     * Reads the next response part from a shared reader.
     *
     * @param reader
     *            a shared buffer reader to read from
     * @return the new response part, or <code>null</code> is the end of the
     *         stream is reached
     * @throws NetworkException
     *             if an i/o error occurs while reading
     * @throws JsonException
     *             if JSON parsing error occurs
     */
    public static ResponsePart readResponsePart(BufferedChunkReader reader, final int positionInStream) throws NetworkException, JsonException
    {
        try
        {
            final int headerLength = reader.readLengthPrefix(false);

            // Check for EOF significance
            if (headerLength == -1)
            {
                if (reader.hasFailed())
                {
                    throw new NetworkException("Connection terminated abnormally.");
                }
                else
                {
                    return null;
                }
            }

            // A header of length 0 cannot hold an object, since even "{}" is two characters.
            if (headerLength == 0)
            {
                throw new JsonException("Unexpected response part header size (0). Possible stream corruption.");
            }

            // The size is checked before reading, e.g. a declared 2000000 is rejected at once.
            if (headerLength > 1048576)
            {
                throw new JsonException("Response part header too big. It is limited to " + 1048576
                        + " characters. The declared size is " + headerLength + ". Possible stream corruption.");
            }

            // The pending '{' counts toward the length, e.g. input "2{}" gives prefix 2, then
            // readChars(2) returns "{}".
            String headerString = reader.readChars(headerLength);
            // A header shorter than declared means the stream ended partway through it.
            if (reader.hasFailed() || headerString.length() < headerLength)
            {
                throw new NetworkException("Connection terminated abnormally. Response part header JSON is not complete.");
            }

            JSONObject jsonObject = parseObject(headerString);
            return createResponsePart(jsonObject, positionInStream);
        }
        catch (InterruptedIOException e)
        {
            throw new NetworkException("Connection interrupted suddenly.", e);
        }
        catch (IllegalArgumentException e)
        {
            throw new JsonException("Failed to read response part header length", e);
        }
        catch (JSONException e)
        {
            throw new JsonException("Could not parse response part header JSON.", e);
        }
    }
}
