/*
 * Worker thread that reads framed messages from a ServerConnection's input and turns JSON
 * responses into match notifications. begin starts it once. run loops while state is 1; halt and
 * the finally block set 2, and cancel sets 3, which only changes how a later read failure is
 * reported. A response either carries intermediate result fields or is a final answer. A match is
 * sent to SessionNotifier and counted on SessionCounters, and isIdle reports whether a final match
 * has arrived.
 */
package com.elrario.sdk.session;

import android.text.TextUtils;

import com.elrario.sdk.FailureType;
import com.elrario.sdk.SessionType;
import com.elrario.sdk.config.MatchItem;
import com.elrario.sdk.discovery.SessionNotifier;
import com.elrario.sdk.log.Logger;
import com.elrario.sdk.parser.MatchProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;

import org.json.JSONObject;

public final class SessionReader extends Thread implements WorkerPool.Worker
{
    private static final byte[] STRING_DATA = {};

    /**
     * 0 = not started, 1 = reading, 2 = finished or halted, 3 = cancelled; run reads frames only
     * while it is 1.
     */
    private int state = 0;
    private ServerConnection connection = null;
    private MatchItem config = null;
    private SessionType sessionType = null;
    private SessionCounters listener = null;

    private int resultCode = 0;
    private int matchOffset = 0;
    private long timestamp = 0;
    private int position = 0;
    /**
     * Set by the first final response and never reset within run.
     */
    private boolean responded = false;

    /**
     * True only after a final response with result code 0; isIdle returns it.
     */
    private boolean matched = false;

    public SessionReader(ServerConnection connection, SessionType sessionType, SessionCounters listener)
    {
        super(decode(STRING_DATA[22], STRING_DATA[61], STRING_DATA[12]));
        this.connection = connection;
        this.config = connection.getTarget();
        this.sessionType = sessionType;
        this.listener = listener;
        Logger.debug(decode(STRING_DATA[22], STRING_DATA[61], STRING_DATA[12]), this.describe() + decode(-STRING_DATA[57], STRING_DATA[23], STRING_DATA[89]));
    }

    @Override
    public final void begin()
    {
        // Starting is allowed only from state 0, so a second begin, or one after halt or cancel,
        // does nothing.
        if(this.state == 0)
        {
            this.state = 1;
            start();
        }
    }

    @Override
    public final void run()
    {
        DataInputStream istream = this.connection.getInput();

        try
        {
            while(this.state == 1)
            {
                // DataInputStream reads a signed big-endian 2-byte length that includes the type
                // byte, hence the - 1. For example, 10 means one type byte and 9 payload bytes. A
                // zero or negative length gives a negative array size below, which the generic
                // catch reports as SERVER_ERROR.
                int len = ((int)istream.readShort()) - 1;
                int typecode = (int)istream.readByte();
                // Any type other than 3 throws and ends the session as SERVER_ERROR.
                if(typecode == 3)
                {
                    byte[] payload = new byte[len];
                    istream.readFully(payload);

                    // Decodes with the platform default charset.
                    String response = new String(payload);
                    Logger.debug(decode(STRING_DATA[22], STRING_DATA[61], STRING_DATA[12]), this.describe() + decode(56, STRING_DATA[23], STRING_DATA[23] | 0x14) + response);
                    JSONObject obj = new JSONObject(response);

                    // An intermediate response copies its four fields as sent.
                    if(obj.has(decode(96, 67, 30)))
                    {
                        this.resultCode = obj.getInt(decode(96, 67, 30));
                        this.matchOffset = obj.getInt(decode(110, 73, 30));
                        this.timestamp = obj.getLong(decode(110, STRING_DATA[134] + 1, 30));
                        this.position = obj.getInt(decode(96, STRING_DATA[29], 30));
                    }
                    else
                    {
                        this.responded = true;
                        // A final response is a non-match (code 1) when this key is present.
                        // Otherwise it is a match (code 0) with the offset from the payload.
                        // Either way the timestamp is the local clock and the position is 0.
                        if(obj.has(decode(96, 67, STRING_DATA[115])))
                        {
                            this.resultCode = 1;
                            this.matchOffset = 0;
                            this.timestamp = System.currentTimeMillis();
                            this.position = 0;
                        }
                        else
                        {
                            this.resultCode = 0;
                            this.matchOffset = obj.getInt(decode(STRING_DATA[21], 73, 29));
                            this.timestamp = System.currentTimeMillis();
                            this.position = 0;
                        }
                    }



                    // A final match notifies with the raw response. The loop ends only when the
                    // config is enabled. Otherwise reading continues, but the connection is marked
                    // failed and isIdle turns true either way.
                    if(responded && resultCode == 0)
                    {
                        if(this.config.enabled)
                        {
                            this.listener.recordStart();

                            MatchProvider mp = new MatchProvider(response);

                            SessionNotifier.instance.notifyMatch(this.sessionType, mp);
                            this.state = 2;
                            Logger.debug(decode(STRING_DATA[22], STRING_DATA[61], STRING_DATA[12]), this.describe() + decode(99, STRING_DATA[23], STRING_DATA[12]));
                        }

                        this.connection.setFailed();
                        this.matched = true;
                    }
                    else if(resultCode == 0)
                    {
                        // Replace the raw response with one built from the config values
                        if(this.config.repeatable && this.config.description != null && !TextUtils.isEmpty(this.config.description))
                        {
                            ResultNotifier emitter = new ResultNotifier();
                            response = emitter.buildResult(this.config, this.resultCode, this.matchOffset, this.timestamp, this.position, this.sessionType);
                        }

                        if(this.config.enabled)
                        {
                            this.listener.recordStart();

                            MatchProvider mp = new MatchProvider(response);

                            SessionNotifier.instance.notifyMatch(this.sessionType, mp);
                            Logger.debug(decode(STRING_DATA[22], STRING_DATA[61], STRING_DATA[12]), this.describe() + decode(STRING_DATA[89] + 1, STRING_DATA[23], -STRING_DATA[10]) + response);
                        }
                        // The end is recorded for repeatable configs even when the config is
                        // disabled and no start was recorded.
                        if(this.config.repeatable)
                        {
                            this.listener.recordEnd();
                        }
                    }
                }
                else
                {
                    throw new Exception(decode(110, 55, STRING_DATA[17]));
                }
            }
        }
        catch(SocketException e)
        {
            // SocketException must be caught before IOException because it is a subclass. It is
            // reported only while still reading, but the connection is always marked failed.
            if(this.state == 1)
            {
                this.connection.fail(FailureType.NETWORK_ERROR);
            }
            this.connection.setFailed();
        }
        catch(IOException e)
        {
            // After cancel the read failure is reported as a user cancellation. After halt (state
            // 2) nothing is reported here.
            if(this.state == 3)
            {
                this.connection.fail(FailureType.USER_CANCELLED);
            }
            else if(this.state == 1)
            {
                this.connection.fail(FailureType.NETWORK_ERROR);
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                Logger.warn(decode(STRING_DATA[22], STRING_DATA[61], STRING_DATA[12]), this.describe() + decode(66, STRING_DATA[23], STRING_DATA[23]) + sw.toString());
            }
        }
        catch(Exception e)
        {
            // Covers JSON errors, a bad type code and bad lengths, in any state.
            this.connection.fail(FailureType.SERVER_ERROR);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Logger.warn(decode(STRING_DATA[22], STRING_DATA[61], STRING_DATA[12]), this.describe() + decode(STRING_DATA[15], STRING_DATA[23], STRING_DATA[17]) + sw.toString());
        }
        finally
        {
            // Leaves the worker finished whatever the exit path, so begin cannot start it again.
            this.state = 2;
        }
    }

    /**
     * Builds a log prefix from the config name and the session type name; either may be missing,
     * in which case a shorter prefix or an empty type is used.
     */
    private String describe()
    {
        String type = "";
        if(this.sessionType != null)
        {
            type = this.sessionType.name();
        }
        if(this.config != null)
        {
            return(decode(96, 59, 30) + this.config.name + decode(96, STRING_DATA[23], STRING_DATA[23] | 0x1e) + type + decode(56, 61, 30));
        }
        else
        {
            return(decode(135, 59, STRING_DATA[115] + 1) + type + decode(56, 61, 30));
        }
    }


    @Override
    public final void halt()
    {
        // The loop checks state only between frames, so a read that is blocked still has to return
        // or fail before run ends.
        this.state = 2;
        this.connection.setFailed();
    }

    @Override
    public final void cancel()
    {
        // Does not mark the connection failed. It only makes the next read failure report
        // USER_CANCELLED, and the loop stops after the current frame.
        this.state = 3;
    }

    @Override
    public final boolean isIdle()
    {
        return(this.matched);
    }

    // Rebuilds a string from the encoded table
    private static String decode(int offset, int start, int size)
    {
        // Builds 31 - size bytes. The first is start + 32, and each later one adds the next table
        // entry, reading entries from offset + 5 onward.
        int count = 31 - size;
        byte[] data = STRING_DATA;
        int position = offset + 4;
        byte[] out = new byte[count];
        int last = count - 1;
        int value = start + 32;
        int index = 0;
        while(true)
        {
            position++;
            out[index] = (byte)value;
            int next = index + 1;
            if(index == last)
            {
                return(new String(out, 0).intern());
            }
            value = data[position] + value;
            index = next;
        }
    }
}
