/*
 * Reads a charset-decoded character stream in two kinds of step: a decimal length prefix ended by
 * ':' or '{', then exactly that many characters. readLengthPrefix consumes the separator but keeps
 * it in pendingChar, so the next readChars or readCharsAfter call returns it first and counts it
 * toward the requested length. Only InterruptedIOException is rethrown; other I/O errors just set
 * the failed flag, and end of stream sets closed. Callers must therefore check hasFailed, and the
 * length of what came back, after every read.
 */
package com.lanritec.mobile.offline.clientstore.response;

import com.lanritec.mobileclient.sdk.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.Charset;

public class BufferedChunkReader
{
    private Reader reader;
    private boolean closed = false;
    private boolean failed = false;

    /**
     * At most one character held over from readLengthPrefix; null when nothing is pending.
     */
    private Character pendingChar;

    public BufferedChunkReader(InputStream inputStream, Charset charset){
        this.pendingChar = null;
        this.reader = new InputStreamReader(inputStream, charset.newDecoder());
    }

    public void close(){
        try
        {
            closed = true;
            this.reader.close();
        }
        catch (IOException ioe)
        {
            Logger.warning("BufferedChunkReader", "Failed to close input stream", ioe);
        }
    }

    public boolean hasFailed(){
        return failed;
    }

    public boolean isClosed(){
        return closed;
    }

    public String readChars(int length) throws InterruptedIOException
    {
        return this.readCharsAfter(length, null);
    }

    public String readCharsAfter(int length, String leadingString) throws InterruptedIOException
    {
        // The buffer is capped at 1024 chars, so long reads loop; count includes any leading
        // string and pending char, e.g. length 5 with leading "ab" reads at most 3 more.
        char[] buffer = new char[Math.min(length, 1024)];
        StringBuilder result = new StringBuilder(buffer.length);
        int count = 0;

        if (leadingString != null)
        {
            result.append(leadingString);
            count += leadingString.length();
        }

        if (pendingChar != null)
        {
            result.append(pendingChar.charValue());
            count++;
            pendingChar = null;
        }

        try
        {
            int lastBytesReadCount = 0;
            // Stops once exactly length chars are gathered or read returns 0 or -1, so a result
            // shorter than length means the stream ended or failed.
            while (count != length
                && (lastBytesReadCount = reader.read(buffer, 0, Math.min(length - count, buffer.length))) > 0)
            {
                result.append(buffer, 0, lastBytesReadCount);
                count += lastBytesReadCount;
            }
            // Only a -1 from read marks the stream closed; reaching the target length leaves it
            // open.
            if (lastBytesReadCount < 0)
            {
                closed = true;
            }
        }
        catch (InterruptedIOException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            // The error is recorded rather than thrown, and whatever was read so far is still
            // returned.
            Logger.warning("BufferedChunkReader", "Stream read interrupted ", ex);
            failed = true;
        }

        return result.toString();
    }

    public int readLengthPrefix(boolean isHeader) throws InterruptedIOException
    {
        // Digits accumulate left to right, e.g. "42:" gives 4, then 42, then stops at ':'.
        int result = 0;
        char separator = isHeader ? ':' : '{';

        try
        {
            int chunk;
            while (true)
            {
                chunk = reader.read();
                if (chunk == -1)
                {
                    closed = true;
                    // End of stream before any separator returns -1 even if some digits were
                    // already read.
                    return -1;
                }
                if (chunk == separator)
                {
                    // keep the separator so the next read returns it first
                    pendingChar = (char) chunk;
                    break;
                }

                if (chunk >= '0' && chunk <= '9')
                {
                    char ch = (char) chunk;
                    int digit = ch - '0';
                    // Overflow guard: with result 214748364, digit 7 passes and gives
                    // Integer.MAX_VALUE, while digit 8 fails because (2147483647 - 8) / 10 is
                    // 214748363.
                    if (result > (Integer.MAX_VALUE - digit) / 10)
                    {
                        failed = true;
                        throw new IllegalArgumentException("Length prefix exceeds the maximum supported value.");
                    }
                    result = result * 10 + digit;
                }
                else
                {
                    failed = true;

                    // Up to 32 further characters are read only to enrich the error message; they
                    // are consumed from the stream.
                    char[] errBuff = new char[32];
                    int bytesRead = reader.read(errBuff);
                    String additionalErrorInfo = bytesRead > 0 ? " and then '" + new String(errBuff, 0, bytesRead) + "'" : "";

                    throw new IllegalArgumentException("Unexpected character. Expected number or '" + separator + "', got '"
                        + (char) chunk + "'" + additionalErrorInfo);
                }
            }
        }
        catch (InterruptedIOException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            Logger.warning("BufferedChunkReader", "Stream read interrupted ", ex);
            failed = true;

            // -1 is also returned on end of stream, so callers tell the two apart with hasFailed.
            return -1;
        }

        return result;
    }
}
